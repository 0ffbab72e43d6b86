/*
 * Turns a Velocity script into a set of recipient addresses. Both getSelectedEmails overloads
 * build a VelocityContext seeded with the shared tools map and put the data object into it; one
 * overload also adds the current user. They then evaluate the script that afterPropertiesSet
 * trimmed and split the rendered text into distinct, trimmed entries. The script decides the
 * recipients; this class only parses what it prints.
 */
package it.obmetra.voila2runtime.mail.entity;

import it.obmetra.voila2runtime.utils.VelocityContextUtils;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.security.core.userdetails.UserDetails;

public final class MailSelector extends MailBaseBean {

	private static final long serialVersionUID = 835688545L;
	private static Log logger = LogFactory.getLog(MailSelector.class);

	private String mailSelectorId;
	private String mailSelectorDescription;
	private String mailSelectorScript;
	/**
	 * Links back to the templates that use this selector; it is also exposed to the script as the
	 * variable theSelectorPerTemplate.
	 */
	private Collection<SelectorPerTemplate> theSelectorPerTemplate= new ArrayList<SelectorPerTemplate>();

	public String getMailSelectorId() {
		return mailSelectorId;
	}

	public void setMailSelectorId(String mailSelectorId) {
		this.mailSelectorId = mailSelectorId;
	}

	public String getMailSelectorDescription() {
		return mailSelectorDescription;
	}

	public void setMailSelectorDescription(String mailSelectorDescription) {
		this.mailSelectorDescription = mailSelectorDescription;
	}

	public String getMailSelectorScript() {
		return mailSelectorScript;
	}

	public void setMailSelectorScript(String mailSelectorScript) {
		this.mailSelectorScript = mailSelectorScript;
	}

	public Collection<SelectorPerTemplate> getTheSelectorPerTemplate() {
		return theSelectorPerTemplate;
	}

	public void setTheSelectorPerTemplate(
			Collection<SelectorPerTemplate> theSelectorPerTemplate) {
		this.theSelectorPerTemplate = theSelectorPerTemplate;
	}

	public void afterPropertiesSet() throws Exception {
		setMailSelectorId(getBeanName());
		// A null script becomes empty, so evaluation then renders nothing and getSelectedEmails
		// returns an empty set.
		setMailSelectorScript(StringUtils.trimToEmpty(getMailSelectorScript()));
		if (logger.isInfoEnabled()) {
			logger.info("Defined mail selector: " + this);
		}
	}

	@Override
	public String toString() {
		return "MailSelector [mailSelectorId=" + mailSelectorId + ", mailSelectorDescription=" + mailSelectorDescription
				+ ", mailSelectorScript=" + mailSelectorScript
				+"]";
	}

	public Set<String> getSelectedEmails(Object dataObject, VelocityEngine velocityEngine) {
		VelocityContext context = new VelocityContext(VelocityContextUtils.getVelocityContextToolsMap());
		context.put("dataObject", dataObject);
		context.put("theSelectorPerTemplate", this.theSelectorPerTemplate);
		// When the data object is a Map, each entry also becomes a top-level script variable.
		// These puts come last, so a key named dataObject or theSelectorPerTemplate replaces the
		// value set above.
		if (dataObject instanceof Map) {
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) dataObject).entrySet()) {
				context.put(entry.getKey(), entry.getValue());
			}
		}
		String logString = "";
		StringWriter output = new StringWriter();
		try {
			// The log tag passed to evaluate is empty. Any exception from evaluation is rethrown
			// as a RuntimeException whose message holds this selector's toString and the original
			// message.
			velocityEngine.evaluate(context, output, logString, getMailSelectorScript());
		} catch (Exception e) {
			throw new RuntimeException("Errore durante la valutazione dello script del selector " + this + ". L'errore \ufffd il seguente: " + e.getLocalizedMessage());
		}
		String out = StringUtils.trimToEmpty(output.toString());
		String resultString [] = StringUtils.split(out, "\n;,");
		Set<String> result = new HashSet<String>();
		for (int i = 0; i < resultString.length; i++) {
			resultString[i] = StringUtils.trimToNull(resultString[i]);
			if ( resultString[i] != null ) {
				result.add(resultString[i]);
			}
		}
		return result;
	}

	/**
	 * Same steps as the other overload, plus the current user as the variable currentUser. That
	 * put comes first, so a Map data object with a currentUser key replaces it.
	 */
	public Set<String> getSelectedEmails(Object dataObject, UserDetails userCurrent, VelocityEngine velocityEngine) {
		VelocityContext context = new VelocityContext(VelocityContextUtils.getVelocityContextToolsMap());
		try {
			context.put("currentUser", userCurrent);
		} catch (Exception e) {
		}
		context.put("dataObject", dataObject);
		context.put("theSelectorPerTemplate", this.theSelectorPerTemplate);
		if (dataObject instanceof Map) {
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) dataObject).entrySet()) {
				context.put(entry.getKey(), entry.getValue());
			}
		}
		String logString = "";
		StringWriter output = new StringWriter();
		try {
			velocityEngine.evaluate(context, output, logString, getMailSelectorScript());
		} catch (Exception e) {
			throw new RuntimeException("Errore durante la valutazione dello script del selector " + this + ". L'errore \ufffd il seguente: " + e.getLocalizedMessage());
		}
		String out = StringUtils.trimToEmpty(output.toString());
		String resultString [] = StringUtils.split(out, "\n;,");
		Set<String> result = new HashSet<String>();
		for (int i = 0; i < resultString.length; i++) {
			resultString[i] = StringUtils.trimToNull(resultString[i]);
			if ( resultString[i] != null ) {
				result.add(resultString[i]);
			}
		}
		return result;
	}

}
