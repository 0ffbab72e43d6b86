/*
 * Links one MailSelector to one MailTemplate and tags the link with a recipient type, TO, CC or
 * BCC, plus a checked flag that is only stored.
 */
package it.obmetra.voila2runtime.mail.entity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class SelectorPerTemplate extends MailBaseBean  {

	private static final long serialVersionUID = 2938628599L;
	private static Log logger = LogFactory.getLog(SelectorPerTemplate.class);

	public static final String SELECTOR_TO = "TO";
	public static final String SELECTOR_CC = "CC";
	public static final String SELECTOR_BCC = "BCC";

	private String tipoSelector;
	private MailSelector theMailSelector;
	private MailTemplate theMailTemplate;

	private boolean checked = false;

	public String getTipoSelector() {
		return tipoSelector;
	}

	public void setTipoSelector(String tipoSelector) {
		this.tipoSelector = tipoSelector;
	}

	public MailSelector getTheMailSelector() {
		return theMailSelector;
	}

	public void setTheMailSelector(MailSelector theMailSelector) {
		this.theMailSelector = theMailSelector;
	}

	public MailTemplate getTheMailTemplate() {
		return theMailTemplate;
	}

	public void setTheMailTemplate(MailTemplate theMailTemplate) {
		this.theMailTemplate = theMailTemplate;
	}

	/**
	 * These checks compare case-sensitively, unlike MailTemplate's type filters, so only the exact
	 * upper-case constants count.
	 */
	public boolean isToSelector() {
		return SELECTOR_TO.equals(getTipoSelector());
	}
	public boolean isCcSelector() {
		return SELECTOR_CC.equals( getTipoSelector());
	}
	public boolean isBccSelector() {
		return SELECTOR_BCC.equals(getTipoSelector());
	}

	/**
	 * Does nothing: unlike the other entities, a link takes no id from getBeanName.
	 */
	public void afterPropertiesSet() throws Exception {
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isChecked() {
		return checked;
	}


}
