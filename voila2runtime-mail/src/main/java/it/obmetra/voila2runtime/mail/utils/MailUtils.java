/*
 * Static helpers that turn a MailTemplate and a data map into a ready MimeMessageHelper.
 * Addresses, subject and bodies are rendered as Velocity text, recipients may also come from
 * MailSelector objects, and attachments come from the caller's map plus those named in the
 * template's property script. convertTemplate is the shared renderer: it rewrites @ markers to
 * Velocity syntax, fills a context with tools, a fixed user object, the data and the base URL, and
 * evaluates the text. resolvePropertyScript turns name=path lines into values taken from the data
 * map, for attachments and for event data. fetchMailSender picks a sender from the manager, with a
 * fallback.
 */
package it.obmetra.voila2runtime.mail.utils;

import it.obmetra.voila2runtime.mail.entity.MailSelector;
import it.obmetra.voila2runtime.mail.entity.MailTemplate;
import it.obmetra.voila2runtime.mail.manager.MailManagerImpl;
import it.obmetra.voila2runtime.mail.senders.MimeMailSenderImpl;
import it.obmetra.voila2runtime.utils.VelocityContextUtils;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

public class MailUtils {
	
	private static Log logger = LogFactory.getLog(MailUtils.class);
	
	/**
	 * Addresses in a rendered To, Cc or Bcc string are split on this comma.
	 */
	private static String EMAIL_ADDRESS_SEPARATOR = ",";

	/**
	 * One shared mutable instance; sendEmailByEvent copies it before any write.
	 */
	public final static Map<String, Object> EMPTY_MAP = new HashMap<String, Object>();
	
	/**
	 * Loads the class by name and invokes its public no-argument method with a null target, so the
	 * method must be static. Any failure, including a missing class or method, comes back wrapped
	 * in RuntimeException.
	 */
	public static Object getStaticMethodValue(String fqName, String methodName) {
		try {
			Class utils = Class.forName(fqName);
			Method getMethod = utils.getMethod(methodName);
			return getMethod.invoke(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}		
	}
	
	/**
	 * Builds a fixed UserDetails on each call instead of reading one from a security context. All
	 * four status checks return false and getAuthorities returns null. convertTemplate exposes
	 * this object to templates as currentUser.
	 */
	public static Object getCurrentUserDetail() {
		return new UserDetails() {
			
			public boolean isEnabled() {
				return false;
			}
			
			public boolean isCredentialsNonExpired() {
				return false;
			}
			
			public boolean isAccountNonLocked() {
				return false;
			}
			
			public boolean isAccountNonExpired() {
				return false;
			}
			
			public String getUsername() {
				return "";			
			}
			
			public String getPassword() {
				return "";
			}
			
			public Collection<? extends GrantedAuthority> getAuthorities() {
				return null;
			}
		};
	}	
	
	/**
	 * Genera un mime message basato sul template specificato. Non invia il messaggio, che dovrà essere spedito con il metodo
	 * send con object java mail sender con cui è stato creato.
	 */
	public static MimeMessageHelper createNewMimeMessageHelper(MailTemplate mailTemplate, MimeMailSenderImpl mailSender, Map objectMap, Map allegati) {
    	MimeMessage mimeMessage = mailSender.createMimeMessage();
    	MimeMessageHelper messageHelper = null;
    	try {
	    	// Multipart mode is needed for attachments and for the plain plus HTML alternative;
	    	// text parts are encoded as UTF-8.
	    	messageHelper = new MimeMessageHelper(mimeMessage, true, "UTF-8");
	    	
	    	//setting from
	    	if (!StringUtils.isBlank(mailTemplate.getMailFrom()))
	    		messageHelper.setFrom(convertTemplate(mailTemplate.getMailFrom(), objectMap, mailSender.getVelocityEngine()));
	    	else
	    		messageHelper.setFrom(mailSender.getMailConfig().getMailFromAddress());
	    	
	    	//setting to
	    	String[] to = extractEmails(mailTemplate.getMailTo(), mailTemplate.getMailToSelectors(), objectMap, mailSender.getVelocityEngine());
	    	// Each recipient list is set only when it holds at least one address, so a template
	    	// may fill any subset of To, Cc and Bcc.
	    	if (to.length > 0) {
	    		messageHelper.setTo(to);
	    	}
	    	
	    	//setting cc (if specified)
	    	String[] cc = extractEmails(mailTemplate.getMailCc(), mailTemplate.getMailCcSelectors(), objectMap, mailSender.getVelocityEngine());
    		if (cc.length > 0) {
	    		messageHelper.setCc(cc);
	    	}			    		
    		
    		//setting bcc (if specified)
	    	String[] bcc = extractEmails(mailTemplate.getMailBcc(), mailTemplate.getMailBccSelectors(), objectMap, mailSender.getVelocityEngine());
    		if (bcc.length > 0) {
	    		messageHelper.setBcc(bcc);
    		}	    			    		
			    	
	    	//setting replyTo
	    	if (!StringUtils.isBlank(mailTemplate.getMailReplyTo())) {
	    		messageHelper.setReplyTo(convertTemplate(mailTemplate.getMailReplyTo(), objectMap, mailSender.getVelocityEngine()));
			}
	    		    
	    	//setting subject
	    	String subject = "";
	    	// A null subject becomes an empty string rather than leaving the subject unset.
	    	if (mailTemplate.getMailSubject() != null)
	    		subject = convertTemplate(mailTemplate.getMailSubject(), objectMap, mailSender.getVelocityEngine());
	    	messageHelper.setSubject(subject);
	    	// These go into objectMap after the subject is rendered and before the bodies, so body
	    	// templates can read mailSubject and skipTitle; the caller's map keeps them
	    	// afterwards.
	    	objectMap.put("mailSubject", subject);
	    	objectMap.put("skipTitle", mailTemplate.isSkipTitle());
	    	
	    	//setting message body (html and/or plain text, whichever exists)
	    	String htmlText = null;
	    	String plainText = null;
	    	if (!StringUtils.isBlank(mailTemplate.getMailBodyHtml())) {
	    		StringBuffer html = new StringBuffer();
	    		// Header, body and footer are joined before rendering, so the style header and
	    		// footer may hold Velocity references too.
	    		if (mailTemplate.getTheMailStyle() != null) {
	    			html.append(mailTemplate.getTheMailStyle().getMailStyleHeader()).
	    			append(mailTemplate.getMailBodyHtml()).
	    			append(mailTemplate.getTheMailStyle().getMailStyleFooter());
	    		} else {
	    			html.append(mailTemplate.getMailBodyHtml());
	    		}
    			htmlText = convertTemplate(html.toString(), objectMap, mailSender.getVelocityEngine());
	    	}
	    	if (!StringUtils.isBlank(mailTemplate.getMailBodyText()))
	    		plainText = convertTemplate(mailTemplate.getMailBodyText(), objectMap, mailSender.getVelocityEngine());
	    	// With both bodies the message gets a plain and HTML alternative, with one body just
	    	// that part, and with neither no text is set.
	    	if (htmlText != null && plainText != null) {
	    		messageHelper.setText(plainText, htmlText);
	    	}
			if (htmlText != null && plainText == null) {
			    messageHelper.setText(htmlText, true);
			}
			if (htmlText == null && plainText != null){
				messageHelper.setText(plainText, false);
			}
	    	
	    	//adding ad hoc attachment (if any)
	    	Map attachments = new HashMap();
	    	if (allegati != null) {
	    		attachments.putAll(allegati);
	    	}
	    	resolveTemplateAttachments(mailTemplate, objectMap, attachments);
	    	if (attachments != null) {
	    		Iterator k = attachments.keySet().iterator();
	    		while (k.hasNext()) {
	    			String filename = (String)k.next();
					// Values are read fully into memory: a ByteArrayOutputStream through its
					// buffer, any InputStream through IOUtils.toByteArray, which leaves the stream
					// open. Any other type aborts the whole message.
					if (attachments.get(filename) instanceof ByteArrayOutputStream) { 
						ByteArrayOutputStream baos = (ByteArrayOutputStream)attachments.get(filename);
						messageHelper.addAttachment(filename, new ByteArrayResource(baos.toByteArray()));
					} else if (attachments.get(filename) instanceof InputStream) {
	    				InputStream is = (InputStream)attachments.get(filename);
	    				messageHelper.addAttachment(filename, new ByteArrayResource(IOUtils.toByteArray(is)));
	    			} else
	    				throw new RuntimeException("At the moment only ByteArrayOutputStream or any InputStream are allowed as attachments");
	    		}
	    	}
    	} catch (Exception e) {
    		// Every failure, including the RuntimeException for an unsupported attachment type,
    		// leaves here wrapped once more in RuntimeException.
    		throw new RuntimeException(e);
    	}
		return messageHelper;
	}
	
	/**
	 * Estrae i diversi emails ricercando anche i dati nei dataObjects della mail template velocity
	 */
	public static String[] extractEmails(String mail, Collection<MailSelector> userSelector, Object dataObject, VelocityEngine velocityEngine) {
		// A HashSet drops duplicate addresses and keeps no order. Example: the rendered text 'a,
		// b,,a' splits into 'a', ' b', '' and 'a'. The empty piece is skipped, the repeated 'a'
		// collapses, and ' b' keeps its space because trim is used only for the check.
		Set<String> emails = new HashSet<String>();
		
		//clean addresses get from template resolving
		if (!StringUtils.isBlank(mail)) {
			String mailConverted = convertTemplate(mail, dataObject, velocityEngine);
			for (String singleEmail : mailConverted.split(EMAIL_ADDRESS_SEPARATOR)) {
				if (singleEmail != null && !StringUtils.isEmpty(singleEmail.trim())) {
					emails.add(singleEmail);
				}
			}
		}
		
		//pick up addresses from context
		if (dataObject != null && velocityEngine != null) {
			Iterator<MailSelector> i = userSelector.iterator();
			while (i.hasNext()) {
				MailSelector mailSelector = i.next();
				emails.addAll(mailSelector.getSelectedEmails(dataObject, velocityEngine));
			}
		}
		return emails.toArray(new String[emails.size()]);		
	}
	
	public static String convertTemplate(String input, Object dataObject, VelocityEngine velocityEngine) {
		// Without data or an engine nothing is rendered and input is returned unchanged.
		if (dataObject != null && velocityEngine != null) {
			String messageText = null;
			try {
				Reader messageReader = null;
				if (input != null) {
					// Rewrites the @ markers to Velocity syntax: 'Dear @{name}' becomes 'Dear
					// ${name}' and '@!{x}' becomes '$!{x}'. The two patterns do not overlap, so
					// the order of the two replacements does not matter.
					messageText = StringUtils.replace(input, "@{", "${");
					messageText = StringUtils.replace(messageText, "@!{", "$!{");
				}
	
				VelocityContext context = new VelocityContext(VelocityContextUtils.getVelocityContextToolsMap());
				
				//expose the current user to the template
				try {
					context.put("currentUser", MailUtils.getCurrentUserDetail());
				} catch (Exception e) {
					//ignored: a mail can be built without a current user
				}
				// Entries go in this order: tools, currentUser, dataObject, baseUrl, then each
				// entry of a map data object. A map key with one of those names therefore replaces
				// the earlier value.
				context.put("dataObject", dataObject);
				prepareBaseUrl(context);
				
				if (dataObject instanceof Map) {
					Iterator iterator = ((Map)dataObject).entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, Object> entry = (Map.Entry<String, Object>)iterator.next();
						context.put(entry.getKey(), entry.getValue());
					}
				}
				/*
				 * Fake log tag for the parseVelocityTemplate
				 */
				String logString = "";
	
				StringWriter sw = new StringWriter();
				// evaluate returns false when rendering fails without throwing; that case builds
				// errMsg below.
				if (parseVelocityTemplate(context, sw, logString, messageText, messageReader, velocityEngine))
				{
					if (logger.isDebugEnabled()) {
						logger.debug("Template text:\n" +
								messageText + "\n" +
								"Was converted to:" +
								sw.toString());
					}
					return sw.toString();
				}
	
				String errMsg = "Failed to parse Velocity content for mail template text:" + input + ". " +
						"Check content into applicationContext-Mail.xml file.." +
						"Error description:" + logString;
	
				if (logger.isWarnEnabled())
				{
					logger.warn("Failed to process mail template. " +
							"Error template dump is:\n" +
							messageText +
							"\n");
				}
				// This RuntimeException is itself caught by the handler below, logged again and
				// wrapped once more.
				throw new RuntimeException(errMsg);
			} catch (Exception e) {
				if (logger.isWarnEnabled()) {
					logger.warn("Failed to process mail template. " +
							"Error template dump is:\n" +
							messageText +
							"\n");
				}
				throw new RuntimeException(e);
			}
		}
		return input;
	}	
	
	/**
	 * A blank attachment script adds nothing; otherwise each named file is mapped to a value read
	 * from objectMap.
	 */
	private static void resolveTemplateAttachments(MailTemplate template, Map objectMap, Map attachments) {
		if (StringUtils.isBlank(template.getAttachments()))
			return;
		attachments.putAll(resolvePropertyScript(template.getAttachments(), objectMap));
	}	
	
	/**
	 * Each script line has the form name=path. The path is resolved against objectMap by
	 * PropertyUtils.getNestedProperty, so its first segment is a map key and later segments are
	 * read from the value found.
	 */
	public static Map resolvePropertyScript(String script, Map objectMap) {
		Map result = new HashMap();
		if (!StringUtils.isBlank(script)) {
			String[] lines = script.split("\n");
			for (int i=0; i<lines.length; i++) {
				// Lines without '=' are skipped and only the first two parts are used. 'report.pdf
				// = order.file' gives key report.pdf and path order.file, while 'a=b=c' uses b. A
				// failed lookup aborts the whole script with RuntimeException.
				String[] lineParts = lines[i].split("=");
				if (lineParts.length < 2)
					continue;
				String fileName = lineParts[0].trim();
				String propName = lineParts[1].trim();
				try {
					result.put(fileName, PropertyUtils.getNestedProperty(objectMap, propName));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		return result;
	}	
	
	/**
	 * A null or unknown id falls back to the first sender the map's iterator yields, so the choice
	 * depends on the map's ordering; only an empty map raises IllegalArgumentException.
	 */
	public static MimeMailSenderImpl fetchMailSender(MailManagerImpl mailSenderManager, String mailConfigId) {
		MimeMailSenderImpl mailSender = null;
		if (mailConfigId != null)
			mailSender = mailSenderManager.getMailServers().get(mailConfigId);
		if (mailSender == null && !mailSenderManager.getMailServers().isEmpty())
		//getting the first mail server
			mailSender = mailSenderManager.getMailServers().values().iterator().next();
		if (mailSender == null)
			throw new IllegalArgumentException("At least one mailConfig must be provided in order to use mail server.");	
		return mailSender;		
	}
	
	/**
	 * Do a fast lookup against current base url
	 */
	private static void prepareBaseUrl(VelocityContext context) {
		String baseUrl = getBaseUrl();
		if (baseUrl != null)
			context.put("baseUrl", baseUrl);
	}
	
	/**
	 * Looks up the base URL through a static getBaseUrl method loaded by reflection. Any failure,
	 * such as the class being absent, falls back to the base.url system property, and the result
	 * may be null.
	 */
	protected static String getBaseUrl() {
		String baseUrl = null;
		try {
			Class utils = Class.forName("it.obmetra.voila.runtime.springmvc.util.SpringMvcUtil");
			Method getBaseUrlMethod = utils.getMethod("getBaseUrl");
			baseUrl = (String)getBaseUrlMethod.invoke(null);
    	} catch (Exception e) {
    		baseUrl = System.getProperty("base.url");
    	}
    	return baseUrl;		
	}	
	
	private static boolean parseVelocityTemplate(Context context,
			Writer out,
			String logTag,
			String stringTemplate,
			Reader streamTemplate,
			VelocityEngine velocityEngine) throws ParseErrorException,
			MethodInvocationException,
			ResourceNotFoundException,
			IOException {

		// The string template is used whenever it is present; the reader is used only when the
		// string is null.
		if (stringTemplate != null) {
			return velocityEngine.evaluate(context, out, logTag, stringTemplate);
		} else {
			return velocityEngine.evaluate(context, out, logTag, streamTemplate);
		}
	}	
	
}
