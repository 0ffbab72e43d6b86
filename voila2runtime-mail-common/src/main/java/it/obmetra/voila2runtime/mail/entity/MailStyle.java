/*
 * Holds a named header and footer pair that MailTemplate takes as its style, along with the
 * templates that use it. afterPropertiesSet takes the id from the bean name and trims both texts.
 */
package it.obmetra.voila2runtime.mail.entity;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class MailStyle extends MailBaseBean {

	private static final long serialVersionUID = 2273641139L;
	private static Log logger = LogFactory.getLog(MailStyle.class);

	private String mailStyleId;
	private String mailStyleDescription;
	private String mailStyleHeader;
	private String mailStyleFooter;
	private Collection<MailTemplate> theMailTemplate = new ArrayList<MailTemplate>();

	public String getMailStyleId() {
		return mailStyleId;
	}

	public void setMailStyleId(String mailStyleId) {
		this.mailStyleId = mailStyleId;
	}

	public String getMailStyleDescription() {
		return mailStyleDescription;
	}

	public void setMailStyleDescription(String mailStyleDescription) {
		this.mailStyleDescription = mailStyleDescription;
	}

	public String getMailStyleHeader() {
		return mailStyleHeader;
	}

	public void setMailStyleHeader(String mailStyleHeader) {
		this.mailStyleHeader = mailStyleHeader;
	}

	public String getMailStyleFooter() {
		return mailStyleFooter;
	}

	public void setMailStyleFooter(String mailStyleFooter) {
		this.mailStyleFooter = mailStyleFooter;
	}

	public Collection<MailTemplate> getTheMailTemplate() {
		return theMailTemplate;
	}

	public void setTheMailTemplate(Collection<MailTemplate> theMailTemplate) {
		this.theMailTemplate = theMailTemplate;
	}

	public void afterPropertiesSet() throws Exception {
		setMailStyleId(getBeanName());
		// A null header or footer becomes the empty string and any other loses its outer
		// whitespace, so both getters return non-null strings after this runs.
		setMailStyleHeader(StringUtils.trimToEmpty(getMailStyleHeader()));
		setMailStyleFooter(StringUtils.trimToEmpty(getMailStyleFooter()));
		if (logger.isInfoEnabled()) {
			logger.info("Defined mail style: " + this);
		}
	}

	@Override
	public String toString() {
		// Header and footer are left out, so the startup log line does not grow with their size.
		return "MailStyle [mailStyleId=" + mailStyleId + ", mailStyleDescription=" + mailStyleDescription
				+ "]";
	}


}
