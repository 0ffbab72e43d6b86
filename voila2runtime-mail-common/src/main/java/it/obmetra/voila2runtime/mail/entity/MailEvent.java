/*
 * Describes a named mail event: an enabled flag, a script string and the templates linked to it.
 * afterPropertiesSet fixes the id to the bean name and normalizes the script.
 */
package it.obmetra.voila2runtime.mail.entity;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class MailEvent extends MailBaseBean {

	private static final long serialVersionUID = 1280718653L;
	private static Log logger = LogFactory.getLog(MailEvent.class);

	private String mailEventId;
	private String mailEventDescription;
	private boolean enabled = true;
	private String script;
	private Collection<MailTemplate> theMailTemplate = new ArrayList<MailTemplate>();

	public String getMailEventId() {
		return mailEventId;
	}

	public void setMailEventId(String mailEventId) {
		this.mailEventId = mailEventId;
	}

	public String getMailEventDescription() {
		return mailEventDescription;
	}

	public void setMailEventDescription(String mailEventDescription) {
		this.mailEventDescription = mailEventDescription;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public Collection<MailTemplate> getTheMailTemplate() {
		return theMailTemplate;
	}

	public void setTheMailTemplate(Collection<MailTemplate> theMailTemplate) {
		this.theMailTemplate = theMailTemplate;
	}

	public void afterPropertiesSet() throws Exception {
		// The id comes from the bean name first, overriding any injected id. A null or blank
		// script becomes the empty string, and any other script loses leading and trailing
		// whitespace, so getScript does not return null after this runs.
		setMailEventId(getBeanName());
		setScript(StringUtils.trimToEmpty(getScript()));
		if (logger.isInfoEnabled()) {
			logger.info("Defined mail event: " + this);
		}
	}

	@Override
	public String toString() {
		// Only id and description are printed; the script is left out of the startup log line.
		return "MailEvent [mailEventId=" + mailEventId + ", mailEventDescription=" + mailEventDescription + "]";
	}

}
