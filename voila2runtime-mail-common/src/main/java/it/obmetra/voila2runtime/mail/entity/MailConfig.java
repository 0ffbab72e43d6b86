/*
 * Holds the settings for one mail account: host, port, crypto and SPA settings, credentials, and
 * the default subject and sender, cc and bcc addresses. MailTemplate copies these defaults into
 * any template whose own values are null. Values arrive through the setters; afterPropertiesSet
 * then overwrites the id with the bean name and logs the result through toString. The templates
 * collection is only stored here and nothing in this class reads it.
 */
package it.obmetra.voila2runtime.mail.entity;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MailConfig extends MailBaseBean {

	private static final long serialVersionUID = 2798621741L;
	private static Log logger = LogFactory.getLog(MailConfig.class);

	private String mailConfigId;
	private String mailConfigDescription;
	/**
	 * Starts true, so a config counts as enabled unless set to false; nothing in this class reads
	 * the flag.
	 */
	private boolean enabled = true;
	private String mailNomeHost;
	private Integer mailPort;
	private String mailCrypto;
	private String mailSPA;
	private String mailUsername;
	private String mailPassword;
	private String mailDefaultSubject;
	private String mailFromAddress;
	private String mailCcAddress;
	private String mailBccAddress;
	/**
	 * Starts as an empty ArrayList, so the getter returns a non-null collection unless the setter
	 * is given null. The getter hands out this same instance, so a caller that adds to it changes
	 * this config.
	 */
	private Collection<MailTemplate> theMailTemplate = new ArrayList<MailTemplate>();

	public String getMailConfigId() {
		return mailConfigId;
	}

	public void setMailConfigId(String mailConfigId) {
		this.mailConfigId = mailConfigId;
	}

	public String getMailConfigDescription() {
		return mailConfigDescription;
	}

	public void setMailConfigDescription(String mailConfigDescription) {
		this.mailConfigDescription = mailConfigDescription;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getMailNomeHost() {
		return mailNomeHost;
	}

	public void setMailNomeHost(String mailNomeHost) {
		this.mailNomeHost = mailNomeHost;
	}

	public Integer getMailPort() {
		return mailPort;
	}

	public void setMailPort(Integer mailPort) {
		this.mailPort = mailPort;
	}

	public String getMailCrypto() {
		return mailCrypto;
	}

	public void setMailCrypto(String mailCrypto) {
		this.mailCrypto = mailCrypto;
	}

	public String getMailSPA() {
		return mailSPA;
	}

	public void setMailSPA(String mailSPA) {
		this.mailSPA = mailSPA;
	}

	public String getMailUsername() {
		return mailUsername;
	}

	public void setMailUsername(String mailUsername) {
		this.mailUsername = mailUsername;
	}

	public String getMailPassword() {
		return mailPassword;
	}

	public void setMailPassword(String mailPassword) {
		this.mailPassword = mailPassword;
	}

	public String getMailDefaultSubject() {
		return mailDefaultSubject;
	}

	public void setMailDefaultSubject(String mailDefaultSubject) {
		this.mailDefaultSubject = mailDefaultSubject;
	}

	public String getMailFromAddress() {
		return mailFromAddress;
	}

	public void setMailFromAddress(String mailFromAddress) {
		this.mailFromAddress = mailFromAddress;
	}

	public String getMailCcAddress() {
		return mailCcAddress;
	}

	public void setMailCcAddress(String mailCcAddress) {
		this.mailCcAddress = mailCcAddress;
	}

	public String getMailBccAddress() {
		return mailBccAddress;
	}

	public void setMailBccAddress(String mailBccAddress) {
		this.mailBccAddress = mailBccAddress;
	}

	public Collection<MailTemplate> getTheMailTemplate() {
		return theMailTemplate;
	}

	public void setTheMailTemplate(Collection<MailTemplate> theMailTemplate) {
		this.theMailTemplate = theMailTemplate;
	}

	/**
	 * Any id given through setMailConfigId is replaced by getBeanName(), so the bean name is the
	 * effective id. The info log is built from toString, so the password is never written there in
	 * clear text.
	 */
	public void afterPropertiesSet() throws Exception {
		setMailConfigId(getBeanName());
		if (logger.isInfoEnabled()) {
			logger.info("Defined mail config: " + this);
		}
	}

	@Override
	public String toString() {
		// The password is written as a fixed row of asterisks whatever its value, null included;
		// every other field is printed as is, with null printed as the word null.
		return "MailConfig [mailConfigId=" + mailConfigId + ", mailConfigDescription=" + mailConfigDescription + ", enabled=" + enabled + ", mailNomeHost=" + mailNomeHost
				+ ", mailPort=" + mailPort + ", mailCrypto=" + mailCrypto + ", mailSPA=" + mailSPA + ", mailUsername=" + mailUsername + ", mailPassword=********"
				+ ", mailDefaultSubject=" + mailDefaultSubject + ", mailFromAddress=" + mailFromAddress + ", mailCcAddress=" + mailCcAddress + ", mailBccAddress=" + mailBccAddress
				+ "]";
	}

}
