package it.obmetra.voila2runtime.mail.utils;

import it.obmetra.voila2runtime.mail.entity.MailSelector;
import it.obmetra.voila2runtime.mail.entity.MailTemplate;
import it.obmetra.voila2runtime.mail.manager.MailManagerImpl;
import it.obmetra.voila2runtime.mail.senders.MimeMailSenderImpl;
import it.obmetra.voila2runtime.utils.VelocityContextUtils;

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

import javax.mail.internet.MimeMessage;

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

/**
 * Utility class for send message and create mime message.
 */
public class MailUtils {

	private static Log logger = LogFactory.getLog(MailUtils.class);

	private static String EMAIL_ADDRESS_SEPARATOR = ",";

	public static final Map<String, Object> EMPTY_MAP = new HashMap<String, Object>();

	/**
	 * Calls a public static method that takes no arguments, found by class and method name.
	 * invoke(null) works only for a static method. Any failure in the lookup or the call is
	 * rethrown as a RuntimeException, including an exception thrown by the method itself.
	 */
	@SuppressWarnings("rawtypes")
	public static Object getStaticMethodValue(String fqName, String methodName) {
		try {

			Class utils = Class.forName(fqName);
			Method getMethod = utils.getMethod(methodName);

			// invoke the static method
			return getMethod.invoke(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Object getCurrentUserDetail() {
		return new UserDetails() {

			@Override
			public boolean isEnabled() {
				// At the moment return false
				return false;
			}

			@Override
			public boolean isCredentialsNonExpired() {
				// At the moment return false
				return false;
			}

			@Override
			public boolean isAccountNonLocked() {
				// At the moment return false
				return false;
			}

			@Override
			public boolean isAccountNonExpired() {
				// At the moment return false
				return false;
			}

			@Override
			public String getUsername() {
				// At the moment return empty string
				return "";
			}

			@Override
			public String getPassword() {
				// At the moment return empty string
				return "";
			}

			@Override
			public Collection<? extends GrantedAuthority> getAuthorities() {
				// At the moment return null
				return null;
			}
		};
	}

	/**
	 * The message is built but not sent. Writes mailSubject and skipTitle into objectMap, so the
	 * caller's map is changed and must be mutable. Every failure comes back wrapped in a
	 * RuntimeException.
	 */
	@SuppressWarnings("rawtypes")
	public static MimeMessageHelper createNewMimeMessageHelper(MailTemplate mailTemplate, MimeMailSenderImpl mailSender, Map objectMap, Map allegati) {

		MimeMessage mimeMessage = mailSender.createMimeMessage();

		MimeMessageHelper messageHelper = null;

		// The multipart flag is also what lets addAttachment below work, since the helper refuses
		// attachments on a non-multipart message.
		try {
			// use the true flag to indicate you need a multipart message
			messageHelper = new MimeMessageHelper(mimeMessage, true, "UTF-8");
			// A sender on the template is itself a template and takes precedence. Otherwise the
			// config's fixed from address is used.
			if (!StringUtils.isBlank(mailTemplate.getMailFrom())){
				messageHelper.setFrom(convertTemplate(mailTemplate.getMailFrom(), objectMap, mailSender.getVelocityEngine()));
			} else {
				messageHelper.setFrom(mailSender.getMailConfig().getMailFromAddress());
			}
			String[] to = extractEmails(mailTemplate.getMailTo(), mailTemplate.getMailToSelectors(), objectMap, mailSender.getVelocityEngine());
			// An empty list leaves the header unset.
			if (to.length > 0){
				messageHelper.setTo(to);
			}
			String[] cc = extractEmails(mailTemplate.getMailCc(), mailTemplate.getMailCcSelectors(), objectMap, mailSender.getVelocityEngine());
			if (cc.length > 0){
				messageHelper.setCc(cc);
			}
			String[] bcc = extractEmails(mailTemplate.getMailBcc(), mailTemplate.getMailBccSelectors(), objectMap, mailSender.getVelocityEngine());
			if (bcc.length > 0){
				messageHelper.setBcc(bcc);
			}
			
			if (!StringUtils.isBlank(mailTemplate.getMailReplyTo())){
				messageHelper.setReplyTo(convertTemplate(mailTemplate.getMailReplyTo(), objectMap, mailSender.getVelocityEngine()));
			}

			String subject = "";
			if (mailTemplate.getMailSubject() != null){
				subject = convertTemplate(mailTemplate.getMailSubject(), objectMap, mailSender.getVelocityEngine());
			}
			messageHelper.setSubject(subject);
			// These are put into the map before the bodies are converted, so body and style
			// templates can use $mailSubject and $skipTitle.
			objectMap.put("mailSubject", subject);

			// indico se devo omettere il titolo
			objectMap.put("skipTitle", mailTemplate.isSkipTitle());

			// Resolve HTML body
			String htmlText = null;
			String plainText = null;
			if(!StringUtils.isBlank(mailTemplate.getMailBodyHtml())){
				StringBuffer html = new StringBuffer();
				// Header and footer are joined to the body before conversion, so they may hold
				// template variables too.
				if(mailTemplate.getTheMailStyle() != null){
					html.append(mailTemplate.getTheMailStyle().getMailStyleHeader())
						.append(mailTemplate.getMailBodyHtml()).append(mailTemplate.getTheMailStyle().getMailStyleFooter());
				}else{
					html.append(mailTemplate.getMailBodyHtml());
				}
				
				htmlText = convertTemplate(html.toString(), objectMap, mailSender.getVelocityEngine());
			}

			//resolve plain text
			if(!StringUtils.isBlank(mailTemplate.getMailBodyText())){
				plainText = convertTemplate(mailTemplate.getMailBodyText(), objectMap, mailSender.getVelocityEngine());
			}

			// With both bodies the message gets a plain-text alternative and an HTML alternative.
			// With neither body no text is set.
			if (htmlText != null && plainText != null) {
				messageHelper.setText(plainText, htmlText);
			}
			if (htmlText != null && plainText == null) {
				messageHelper.setText(htmlText, true);
			}
			if (htmlText == null && plainText != null) {
				messageHelper.setText(plainText, false);
			}

			// Resolve all allegati from template. Taking care of duplicates!
			Map attachments = new HashMap();
			if (allegati != null) {
				attachments.putAll(allegati);
			}
			// This runs after the caller's attachments are copied in, so a template attachment
			// with the same file name replaces the caller's one.
			resolveTemplateAttachments(mailTemplate, objectMap, attachments);

			if(attachments != null){
				Iterator k = attachments.keySet().iterator();
				while(k.hasNext()){
					String filename = (String)k.next();
					// Each value is read fully into memory. Any other type fails the whole
					// message, and so does a null from a script entry that resolved to nothing.
					if(attachments.get(filename) instanceof ByteArrayOutputStream){
						ByteArrayOutputStream baos = (ByteArrayOutputStream) attachments.get(filename);
						messageHelper.addAttachment(filename, new ByteArrayResource(baos.toByteArray()));
					}else if(attachments.get(filename) instanceof InputStream){
						InputStream is = (InputStream) attachments.get(filename);
						messageHelper.addAttachment(filename, new ByteArrayResource(IOUtils.toByteArray(is)));
					}else{
						throw new RuntimeException("At the moment only ByteArrayOutputStream or any InputStream are allowed as attachments");
					}
				}
			}

			return messageHelper;

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Extracts the email addresses from a pure address field, separated by commas,
	 * and adds the addresses chosen by the given selectors.
	 * 
	 * @param dataObject
	 * @param velocityEngine
	 * 
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public static String[] extractEmails(String mail, Collection<MailSelector> userSelector, Object dataObject, VelocityEngine velocityEngine) {
		// The set drops only exact duplicates, and the returned order is not the input order.
		Set<String> emails = new HashSet<String>();
		if(!StringUtils.isBlank(mail)){
			//resolve fixed Mail adresses
			String mailConverted = convertTemplate(mail, dataObject, velocityEngine);

			// put all the email addresses inside a set for duplication handling
			for (String singleEmail : mailConverted.split(EMAIL_ADDRESS_SEPARATOR)) {
				if (singleEmail == null || StringUtils.isEmpty(singleEmail.trim())) {
					// empty input
					continue;
				}
				emails.add(singleEmail);
			}
		}
		
		// Selectors run only when there is data and an engine, and userSelector must then not be
		// null.
		if (dataObject != null && velocityEngine != null) {
			Iterator<MailSelector> i = userSelector.iterator();
			while(i.hasNext()){
				MailSelector mailSelector = i.next();
				// put all the email addresses inside a set for duplication handling
				emails.addAll(mailSelector.getSelectedEmails(dataObject, velocityEngine));
			}
		}
		
		// convert to array, this will be use by JavaMail
		return emails.toArray(new String[emails.size()]);
	}

	/**
	 * Create a template by passing in an input string, where all occurrences of '@{' will be replaced by '${'
	 * 
	 * @param input
	 * @param dataObject
	 * @param velocityEngine
	 */
	public static String convertTemplate(String input, Object dataObject, VelocityEngine velocityEngine) {
		// Without data or an engine the input comes back unchanged, and "@{" is not replaced.
		if (dataObject != null && velocityEngine != null) {
			String messageText = null;
			try {
				Reader messageReader = null;
				if (input != null) {
					// Example: "Hi @{name}" becomes "Hi ${name}", and "@!{x}" becomes "$!{x}", the
					// quiet form that prints nothing for an undefined value. The second replace
					// cannot clash with the first, because "@!{" does not contain "@{".
					messageText = StringUtils.replace(input, "@{", "${");
					messageText = StringUtils.replace(messageText, "@!{", "$!{");
				}

				// create and populate a VelocityContext with the tools
				VelocityContext context = new VelocityContext(VelocityContextUtils.getVelocityContextToolsMap());
				// Try to retrive current user
				try {
					context.put("currentUser", MailUtils.getCurrentUserDetail());
				} catch (Exception ignored) {
				}
				context.put("dataObject", dataObject);
				// prepare message for baseUrl
				prepareBaseUrl(context);
				// iterate through the entries in map and add properties variables to velocity context
				if (dataObject instanceof Map) {
					// Map entries are added last, so a key such as baseUrl or dataObject in the
					// map replaces the value set above.
					Iterator iterator = ((Map) dataObject).entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String, Object> entry = (Map.Entry<String, Object>) iterator.next();
						context.put(entry.getKey(), entry.getValue());
					}
				}

				// Parse the Velocity template
				String logString = "";
				// the StringWriter for buffering output
				StringWriter sw = new StringWriter();
				// evaluate reports a failed render by returning false, and that is turned into an
				// exception here.
				if (!parseVelocityTemplate(context, sw, logString, messageText, messageReader, velocityEngine)) {
					String errMsg = "Failed to parse Velocity content for mail template text:" + input + ". Check content into applicationContext-Mail.xml file..Error description:" + logString;
					if (logger.isWarnEnabled()) {
						logger.warn("Failed to process mail template. Error template dump is:\n" + messageText + "\n");
					}
					// This throw is caught by the catch below, which logs the template again and
					// wraps the exception once more.
					throw new RuntimeException(errMsg);
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Template text:\n" + messageText + "\nWas converted to:" + sw.toString());
				}
				return sw.toString();

			} catch (Exception e) {
				if (logger.isWarnEnabled()) {
					logger.warn("Failed to process mail template. Error template dump is:\n" + messageText + "\n");
				}
				throw new RuntimeException(e);
			}
		} else {
			// Take the input template and dont do nothing
			return input;
		}
	}

	@SuppressWarnings("rawtypes")
	private static void resolveTemplateAttachments(MailTemplate template, Map objectMap, Map attachments){
		// The attachments field of the template is a property script, read by
		// resolvePropertyScript.
		if(!StringUtils.isBlank(template.getAttachments())){
			attachments.putAll(resolvePropertyScript(template.getAttachments(), objectMap));
		}
	}

	/**
	 * Reads one "fileName = property" entry per line and maps each file name to that nested
	 * property of objectMap. For example, "report.pdf = data.pdfStream" maps "report.pdf" to the
	 * pdfStream property of the "data" entry. Lines without "=" are skipped, and anything after a
	 * second "=" is ignored. trim also removes a trailing \r. When a file name repeats, the later
	 * line wins, and any lookup failure is rethrown.
	 */
	@SuppressWarnings("rawtypes")
	public static Map resolvePropertyScript(String script, Map objectMap){
		Map result = new HashMap();
		if(!StringUtils.isBlank(script)){
			//read line from properties
			String lines[] = script.split("\n");
			for(int i = 0; i < lines.length; i++){
				String lineParts[] = lines[i].split("=");
				if(lineParts.length < 2){
					continue;
				}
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
	 * When the id is null or unknown, this falls back to the first server in HashMap iteration
	 * order, which is not defined. It throws only when there is no server at all.
	 */
	public static MimeMailSenderImpl fetchMailSender(
			MailManagerImpl mailSenderManager, String mailConfigId) {
		MimeMailSenderImpl mailSender = null;
		if (mailConfigId != null){
			mailSender = mailSenderManager.getMailServers().get(mailConfigId);
		}
		if (mailSender == null) {
			// try to fetch at least one mail sender
			Iterator<MimeMailSenderImpl> servers = mailSenderManager.getMailServers().values().iterator();
			if (servers.hasNext()) {
				mailSender = servers.next();
			}
		}

		if (mailSender == null) {
			throw new IllegalArgumentException("At least one mailConfig must be provided in order to use mail server.");
		}
		return mailSender;
	}

	/**
	 * Put base VMS variable to velocity context
	 * 
	 * @param context
	 */
	private static void prepareBaseUrl(VelocityContext context) {
		String baseUrl = getBaseUrl();
		if (baseUrl != null) {
			context.put("baseUrl", baseUrl);
		}
	}

	/**
	 * Retrieves the base url for application
	 * @return
	 */
	protected static String getBaseUrl() {
		// The class is looked up by reflection, so it is needed only at run time. Any failure
		// falls back to the base.url system property. A null returned by the method is kept, with
		// no fallback.
		String baseUrl = null;
		//to get the baseUrl I delegate to the SpringMvcUtil in http module
		try {
			Class utils = Class.forName("it.obmetra.voila.runtime.springmvc.util.SpringMvcUtil");
			Method getBaseUrlMethod = utils.getMethod("getBaseUrl");
			baseUrl = (String)getBaseUrlMethod.invoke(null);
		} catch (Exception e) {
			baseUrl = System.getProperty("base.url");
		}
		return baseUrl;
	}

	/**
	 * Take care of the template conversion using velocity by user string template writer
	 * 
	 * @param context
	 * @param out
	 * @param logTag
	 * @param stringTemplate
	 * @param velocityEngine
	 */
	@SuppressWarnings("deprecation")
	private static boolean parseVelocityTemplate(Context context, Writer out, String logTag, String stringTemplate, Reader streamTemplate, VelocityEngine velocityEngine) throws ParseErrorException,
			MethodInvocationException, ResourceNotFoundException, IOException {
		if (stringTemplate != null) {
			return velocityEngine.evaluate(context, out, logTag, stringTemplate);
		} else {
			return velocityEngine.evaluate(context, out, logTag, streamTemplate);
		}
	}

}
