/*
 * Describes one mail to send: subject, HTML and text bodies, addressing fields and attachments,
 * plus the MailConfig and MailStyle it uses and its recipient selectors. afterPropertiesSet
 * resolves a missing config or style from the bean factory. It then fills a null from, cc, bcc or
 * subject from the config, so it must run after those links are set. Selectors are kept as
 * SelectorPerTemplate links typed TO, CC or BCC, and the get...Selectors methods filter them by
 * that type.
 */
package it.obmetra.voila2runtime.mail.entity;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

public final class MailTemplate extends MailBaseBean {

	private static final long serialVersionUID = 1280718653L;
	private static Log logger = LogFactory.getLog(MailTemplate.class);

	private String mailTemplateId;
	private String mailTemplateDescription;
	private String mailSubject;
	private String mailBodyHtml;
	private String mailBodyText;
	private String mailFrom;
	private String mailTo;
	private String mailCc;
	private String mailBcc;
	private String mailReplyTo;
	/**
	 * skipTitle starts false and enabled starts true; this class only stores them.
	 */
	private boolean skipTitle = false;
	private boolean enabled = true;
	private String attachments;
	private MailConfig theMailConfig;
	private MailStyle theMailStyle;
	/**
	 * Starts empty; addTheSelectorPerTemplate appends to it and sets the link's back-reference.
	 */
	private Collection<SelectorPerTemplate> theSelectorPerTemplate= new ArrayList<SelectorPerTemplate>();

	public String getMailTemplateId() {
		return mailTemplateId;
	}

	public void setMailTemplateId(String mailTemplateId) {
		this.mailTemplateId = mailTemplateId;
	}

	public String getMailTemplateDescription() {
		return mailTemplateDescription;
	}

	public void setMailTemplateDescription(String mailTemplateDescription) {
		this.mailTemplateDescription = mailTemplateDescription;
	}

	public String getMailSubject() {
		return mailSubject;
	}

	public void setMailSubject(String mailSubject) {
		this.mailSubject = mailSubject;
	}

	public String getMailBodyHtml() {
		return mailBodyHtml;
	}

	public void setMailBodyHtml(String mailBodyHtml) {
		this.mailBodyHtml = mailBodyHtml;
	}

	public String getMailBodyText() {
		return mailBodyText;
	}

	public void setMailBodyText(String mailBodyText) {
		this.mailBodyText = mailBodyText;
	}

	public String getMailFrom() {
		return mailFrom;
	}

	public void setMailFrom(String mailFrom) {
		this.mailFrom = mailFrom;
	}

	public String getMailTo() {
		return mailTo;
	}

	public void setMailTo(String mailTo) {
		this.mailTo = mailTo;
	}

	public String getMailCc() {
		return mailCc;
	}

	public void setMailCc(String mailCc) {
		this.mailCc = mailCc;
	}

	public String getMailBcc() {
		return mailBcc;
	}

	public void setMailBcc(String mailBcc) {
		this.mailBcc = mailBcc;
	}

	public String getMailReplyTo() {
		return mailReplyTo;
	}

	public void setMailReplyTo(String mailReplyTo) {
		this.mailReplyTo = mailReplyTo;
	}

	public boolean isSkipTitle() {
		return skipTitle;
	}

	public void setSkipTitle(boolean skipTitle) {
		this.skipTitle = skipTitle;
	}

	public String getAttachments() {
		return attachments;
	}

	public void setAttachments(String attachments) {
		this.attachments = attachments;
	}

	public MailConfig getTheMailConfig() {
		return theMailConfig;
	}

	public void setTheMailConfig(MailConfig theMailConfig) {
		this.theMailConfig = theMailConfig;
	}

	public MailStyle getTheMailStyle() {
		return theMailStyle;
	}

	public void setTheMailStyle(MailStyle theMailStyle) {
		this.theMailStyle = theMailStyle;
	}

	public Collection<SelectorPerTemplate> getTheSelectorPerTemplate() {
		return theSelectorPerTemplate;
	}

	public void setTheSelectorPerTemplate(
			Collection<SelectorPerTemplate> theSelectorPerTemplate) {
		this.theSelectorPerTemplate = theSelectorPerTemplate;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void afterPropertiesSet() throws Exception {
		setMailTemplateId(getBeanName());
		// The config is resolved before the defaults further down because those defaults read from
		// it. With no config injected, the factory must hold exactly one MailConfig bean. If the
		// lookup throws NoSuchBeanDefinitionException, a fatal message is logged and the exception
		// is rethrown, so initialization stops here.
		if (this.getTheMailConfig() == null) {
			try {
				setTheMailConfig(this.getBeanFactory().getBean(MailConfig.class));
			} catch (NoSuchBeanDefinitionException e) {
				logger.fatal("No mail config defined or more than only one mail config found. " +
						"If more mail config are defined please ensure that each "
								+ "mailTemplate have corresponding mail config defined thru the property theMailConfig.");
				throw e;
			}
		}
		// The style is resolved the same way, from a single MailStyle bean, when none was
		// injected.
		if (this.getTheMailStyle() == null) {
			try {
				setTheMailStyle(this.getBeanFactory().getBean(MailStyle.class));
			} catch (NoSuchBeanDefinitionException e) {
				logger.fatal("No mail style defined or more than only one mail style found. " +
						"If more mail style are defined please ensure that each "
								+ "mailTemplate have corresponding mail style defined thru the property theMailStyle.");
				throw e;
			}
		}
		// Bodies and attachments become non-null trimmed strings; the subject and the address
		// fields are not trimmed.
		setMailBodyHtml(StringUtils.trimToEmpty(getMailBodyHtml()));
		setMailBodyText(StringUtils.trimToEmpty(getMailBodyText()));
		setAttachments(StringUtils.trimToEmpty(getAttachments()));
		// Defaults apply only when a field is null, so an empty string set on the template stays
		// empty and does not take the config value. mailTo and mailReplyTo get no default.
		if ( getMailFrom() == null ) {
			setMailFrom(getTheMailConfig().getMailFromAddress());
		}
		if ( getMailCc() == null ) {
			setMailCc(getTheMailConfig().getMailCcAddress());
		}
		if ( getMailBcc() == null ) {
			setMailBcc(getTheMailConfig().getMailBccAddress());
		}
		if ( getMailSubject() == null ) {
			setMailSubject(getTheMailConfig().getMailDefaultSubject());
		}
		if (logger.isInfoEnabled()) {
			logger.info("Defined mail template: " + this);
		}
	}

	public Collection<MailSelector> getMailToSelectors() {
		return getMailSelectorFor(SelectorPerTemplate.SELECTOR_TO);
	}
	public Collection<MailSelector> getMailCcSelectors() {
		return getMailSelectorFor(SelectorPerTemplate.SELECTOR_CC);
	}
	public Collection<MailSelector> getMailBccSelectors() {
		return getMailSelectorFor(SelectorPerTemplate.SELECTOR_BCC);
	}

	/**
	 * Matching ignores case, so a link typed 'to' is returned for SELECTOR_TO even though its
	 * isToSelector is false. Order follows the link collection. A link with a null type is
	 * skipped, and a link without a selector adds null to the result.
	 */
	public Collection<MailSelector> getMailSelectorFor(String type) {
		Collection<MailSelector> result = new ArrayList<MailSelector>();
		for (SelectorPerTemplate selector: this.getTheSelectorPerTemplate()) {
			if ( type.equalsIgnoreCase(selector.getTipoSelector())) {
				result.add(selector.getTheMailSelector());
			}
		}
		return result;
	}

	/**
	 * Uses the same case-insensitive filter as getMailSelectorFor but returns the links
	 * themselves, keeping access to their checked flag and template.
	 */
	public Collection<SelectorPerTemplate> getSelectorPerTemplateFor(String type) {
		Collection<SelectorPerTemplate> result = new ArrayList<SelectorPerTemplate>();
		for (SelectorPerTemplate selector: this.getTheSelectorPerTemplate()) {
			if ( type.equalsIgnoreCase(selector.getTipoSelector())) {
				result.add(selector);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "MailTemplate [mailTemplateId=" + mailTemplateId
				+ ", mailTemplateDescription=" + mailTemplateDescription
				+ ", mailSubject=" + mailSubject + "]";
	}

	public void addTheSelectorPerTemplate(SelectorPerTemplate selectorPerTemplate) {
		// The back-reference is set before the add, so the link points to this template whenever
		// it is in the collection.
		selectorPerTemplate.setTheMailTemplate(this);
		getTheSelectorPerTemplate().add(selectorPerTemplate);
	}

}
