/*
 * Keeps the mail configs, templates and events, builds one MimeMailSenderImpl per config, and
 * routes sends through those senders. At startup afterPropertiesSet runs the five abstract init
 * hooks and then configMailServers. That method starts each sender from this instance's own
 * JavaMailSenderImpl settings and overlays the config's host, port, credentials, encryption and
 * SPA choice. A template send finds the sender registered under the template's config id and calls
 * its sendEmails. An event send first adds the values named by the event's script to a copy of the
 * data map, then sends each of the event's templates with it. Unknown template or event ids raise
 * IllegalArgumentException, while disabled templates and events only log a warning.
 */
package it.obmetra.voila2runtime.mail.manager;

import it.obmetra.voila2runtime.mail.entity.MailConfig;
import it.obmetra.voila2runtime.mail.entity.MailEvent;
import it.obmetra.voila2runtime.mail.entity.MailTemplate;
import it.obmetra.voila2runtime.mail.senders.MailAuthenticator;
import it.obmetra.voila2runtime.mail.senders.MimeMailSenderImpl;
import it.obmetra.voila2runtime.mail.utils.MailUtils;

import jakarta.mail.Session;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.mail.javamail.JavaMailSenderImpl;

public abstract class MailManagerImpl extends JavaMailSenderImpl implements MailManager {

	private static Log logger = LogFactory.getLog(MailManagerImpl.class);

	private Map<String, MailConfig> mailConfigs = new HashMap<String, MailConfig>();

	/**
	 * Keyed by the template id that sendEmailByTemplate(String, ...) looks up; an id that is not
	 * present raises IllegalArgumentException.
	 */
	private Map<String, MailTemplate> mailTemplates = new HashMap<String, MailTemplate>();

	/**
	 * Keyed by the event id that sendEmailByEvent(String, ...) looks up, with the same
	 * IllegalArgumentException for ids that are not present.
	 */
	private Map<String, MailEvent> mailEvents = new HashMap<String, MailEvent>();
	
	//mailConfig.getMailConfigId() -> mail server associato
	private Map<String, MimeMailSenderImpl> mailServers = new HashMap<String, MimeMailSenderImpl>();

	/**
	 * Copied into each sender when configMailServers runs, like testMode, so a later change
	 * reaches only senders built afterwards.
	 */
	private VelocityEngine velocityEngine;
	
	private boolean testMode = false;
	
	/**
	 * Unlike testMode, this is read on every template send and written into the data map, so a
	 * change takes effect at once; it may be null.
	 */
	private String baseUrl = null;
	
	private ApplicationContext applicationContext;
	

	@Override
	public VelocityEngine getVelocityEngine() {
		return velocityEngine;
	}

	@Override
	public void setVelocityEngine(VelocityEngine velocityEngine) {
		this.velocityEngine = velocityEngine;
	}

	@Override
	public String getBaseUrl() {
		return baseUrl;
	}

	@Override
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	@Override
	public boolean isTestMode() {
		return testMode;
	}

	@Override
	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	@Override
	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}		
	
	public Map<String, MimeMailSenderImpl> getMailServers() {
		return mailServers;
	}

	/**
	 * Whatever is set here is replaced by afterPropertiesSet, which installs the map built by
	 * configMailServers.
	 */
	public void setMailServers(Map<String, MimeMailSenderImpl> mailServers) {
		this.mailServers = mailServers;
	}

	@Override
	public Map<String, MailConfig> getMailConfigs() {
		return mailConfigs;
	}

	@Override
	public void setMailConfigs(Map<String, MailConfig> mailConfigs) {
		this.mailConfigs = mailConfigs;
	}

	@Override
	public Map<String, MailTemplate> getMailTemplates() {
		return mailTemplates;
	}

	@Override
	public void setMailTemplates(Map<String, MailTemplate> mailTemplates) {
		this.mailTemplates = mailTemplates;
	}

	@Override
	public Map<String, MailEvent> getMailEvents() {
		return mailEvents;
	}

	@Override
	public void setMailEvents(Map<String, MailEvent> mailEvents) {
		this.mailEvents = mailEvents;
	}

	@Override
	public void sendEmailByTemplate(String templateId) {
		// a fresh map, since the template data gets written into it
		sendEmailByTemplate(templateId, new HashMap<String, Object>(), null);
	}

	@Override
	public void sendEmailByTemplate(String templateId, Map objectMap) {
		sendEmailByTemplate(templateId, objectMap, null);
	}

	@Override
	public void sendEmailByTemplate(String templateId, Map objectMap, Map allegati) {
		MailTemplate mailTemplate = getMailTemplates().get(templateId);
		if (mailTemplate == null)
			throw new IllegalArgumentException(
					"Template " + templateId + " does not exist in the mail configuration.");
		sendEmailByTemplate(mailTemplate, objectMap, allegati);
	}

	@Override
	public void sendEmailByTemplate(MailTemplate template, Map objectMap, Map allegati) {
		// Writes into the caller's map, so that map must accept put, and any baseUrl entry already
		// in it is overwritten.
		objectMap.put("baseUrl", getBaseUrl());
		
		if (template.isEnabled()) {
			// The sender is the one configMailServers registered under the id of the template's
			// mail config; a disabled template logs a warning and returns normally.
			mailServers.get(template.getTheMailConfig().getMailConfigId()).sendEmails(template, objectMap, allegati);
		} else
			logger.warn("Mail template " + template.getMailTemplateId()
					+ " is not enabled. No mail will be sent!");
	}

	@Override
	public void sendEmailByEvent(String eventId) {
		// The shared EMPTY_MAP is never written here, because the event path copies it into a new
		// map before any put.
		sendEmailByEvent(eventId, MailUtils.EMPTY_MAP, null);
	}

	@Override
	public void sendEmailByEvent(String eventId, Map objectMap) {
		sendEmailByEvent(eventId, objectMap, null);
	}

	@Override
	public void sendEmailByEvent(String eventId, Map objectMap, Map allegati) {
		MailEvent mailEvent = getMailEvents().get(eventId);
		if (mailEvent == null)
			throw new IllegalArgumentException(
					"Event " + eventId + " does not exist in the mail configuration.");
		sendEmailByEvent(mailEvent, objectMap, allegati);
	}

	@Override
	public void sendEmailByEvent(MailEvent event, Map objectMap, Map allegati) {
		if (event.isEnabled()) {
			// The copy leaves the caller's map unchanged. Script results go in after the caller's
			// entries, so they replace entries with the same key. For a script line
			// doc=order.file, the copy gains doc, mapped to property file of the entry order.
			Map copyMap = new HashMap();
			copyMap.putAll(objectMap);
			copyMap.putAll(MailUtils.resolvePropertyScript(event.getScript(), copyMap));
			Iterator<MailTemplate> iterator = event.getTheMailTemplate().iterator();
			while (iterator.hasNext()) {
				MailTemplate template = iterator.next();
				// Every template receives the same copyMap, so entries written during one send,
				// such as baseUrl, are present for the next.
				sendEmailByTemplate(template, copyMap, allegati);
			}
		} else
			logger.warn("Mail event " + event.getMailEventId()
					+ " is not enabled. No mail will be sent!");
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		logger.info("Start loading mail configuration...");
		// configMailServers runs last because it reads the config map and copies the current
		// velocity engine into each sender; values set by the hooks after it would not reach the
		// senders.
		initMailVelocityEngine();
		initMailStyle();
		initMailConfigs();
		initMailTemplates();
		initMailEvents();
		configMailServers();
		logger.info("Mail configuration success!");
	}


	private void configMailServers() {
		Iterator<MailConfig> mailConfigs = getMailConfigs().values().iterator();
		Map<String, MimeMailSenderImpl> mailServersTmp = new HashMap<String, MimeMailSenderImpl>();
		while (mailConfigs.hasNext()) {
			MailConfig mailConfig = mailConfigs.next();
			MimeMailSenderImpl sender = new MimeMailSenderImpl();
			sender.setDefaultEncoding(getDefaultEncoding());
			sender.setDefaultFileTypeMap(getDefaultFileTypeMap());
			// Each sender gets its own clone of the properties, so the auth, TLS and timeout keys
			// put below stay per config and do not reach this instance's properties.
			sender.setJavaMailProperties((Properties)getJavaMailProperties().clone());
			sender.setTestMode(isTestMode());
			sender.setVelocityEngine(getVelocityEngine());
			sender.setProtocol(getProtocol());			
			sender.setHost(getHost());
			sender.setPassword(getPassword());
			sender.setPort(getPort());
			sender.setUsername(getUsername());
			sender.setMailConfig(mailConfig);
			// The port follows the host. With a config host, the port is the config port, or 25
			// when that is null. Without a config host, the inherited host and port stay and the
			// config port is ignored.
			if (mailConfig.getMailNomeHost() != null) {
				sender.setHost(mailConfig.getMailNomeHost());
				if (mailConfig.getMailPort() != null) {
					sender.setPort(mailConfig.getMailPort());
				} else
					sender.setPort(25);
			}
			// Authentication is flagged only when the config has both username and password;
			// either one alone still replaces the inherited credential further down.
			if (mailConfig.getMailUsername() != null && mailConfig.getMailPassword() != null) {
				sender.getJavaMailProperties().put("mail.smtp.auth", "true");
				sender.getJavaMailProperties().put("mail.smtps.auth", "true");
			} else {
				sender.getJavaMailProperties().put("mail.smtp.auth", "false");
				sender.getJavaMailProperties().put("mail.smtps.auth", "false");
			}
			
			// SSL means smtps without STARTTLS, and TLS means smtp with STARTTLS. TLS/SSL means
			// smtps with STARTTLS and an explicit SSL socket factory. Null or any other value
			// gives plain smtp.
			if ("SSL".equals(mailConfig.getMailCrypto())) {
				sender.setProtocol("smtps");
				sender.getJavaMailProperties().put("mail.smtp.starttls.enable", "false");
			} else if ("TLS".equals(mailConfig.getMailCrypto())) {
				sender.setProtocol("smtp");
				sender.getJavaMailProperties().put("mail.smtp.starttls.enable", "true");
			} else if ("TLS/SSL".equals(mailConfig.getMailCrypto())) {
				sender.setProtocol("smtps");
				sender.getJavaMailProperties().put("mail.smtp.starttls.enable", "true");
				// The protocol was just set to smtps, so these keys are
				// mail.smtps.socketFactory.port and .class, using the port settled above.
				sender.getJavaMailProperties().put("mail." + sender.getProtocol() + ".socketFactory.port", sender.getPort());
				sender.getJavaMailProperties().put("mail." + sender.getProtocol() + ".socketFactory.class", "javax.net.ssl.SSLSocketFactory");				
			} else {
				sender.setProtocol("smtp");
				sender.getJavaMailProperties().put("mail.smtp.starttls.enable", "false");
			}
			// JavaMail reads these values as milliseconds, so connect and read each wait at most
			// 20 seconds; both prefixes are set because the protocol may be either one.
			sender.getJavaMailProperties().put("mail.smtp.connectiontimeout", 20000);
			sender.getJavaMailProperties().put("mail.smtp.timeout", 20000);
			sender.getJavaMailProperties().put("mail.smtps.connectiontimeout", 20000);
			sender.getJavaMailProperties().put("mail.smtps.timeout", 20000);
			if (mailConfig.getMailUsername() != null) {
				sender.setUsername(mailConfig.getMailUsername());
			}
			if (mailConfig.getMailPassword() != null) {
				sender.setPassword(mailConfig.getMailPassword());
			}
			// Only the value S enables SPA and gives the session an authenticator with the final
			// username and password; otherwise the session has no authenticator.
			if ("S".equals(mailConfig.getMailSPA())) {
				sender.setUseSPA(true);
				sender.setSession(Session.getInstance(sender.getJavaMailProperties(), new MailAuthenticator(
						sender.getUsername(), sender.getPassword())));
			} else
				sender.setSession(Session.getInstance(sender.getJavaMailProperties()));
			mailServersTmp.put(mailConfig.getMailConfigId(), sender);
		}
		// The field is replaced in one assignment after all senders are built, so an exception
		// partway through leaves the previous map in place.
		this.mailServers = mailServersTmp;
	}

	/**
	 * Hooks for the subclass, called by afterPropertiesSet in this order: velocity engine, style,
	 * configs, templates, events.
	 */
	protected abstract void initMailConfigs();

	protected abstract void initMailTemplates();

	protected abstract void initMailEvents();

	protected abstract void initMailVelocityEngine();

	protected abstract void initMailStyle();
}
