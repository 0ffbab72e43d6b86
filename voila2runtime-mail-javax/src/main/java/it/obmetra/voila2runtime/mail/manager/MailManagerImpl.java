/*
 * Loads named mail configurations, templates and events through subclass hooks, then builds one
 * MimeMailSenderImpl per configuration and routes every send through those senders.
 * afterPropertiesSet calls the hooks in a fixed order (velocity engine, style, configs, templates,
 * events) and builds the senders last, so the sender map stays empty until it has run. Sending by
 * event runs the event's script over a copy of the caller's map and sends each of the event's
 * templates. Sending by template adds baseUrl to the map and hands it to the sender registered
 * under the template's config id. Host, port, credentials and properties inherited from
 * JavaMailSenderImpl act as defaults that every sender copies.
 */
package it.obmetra.voila2runtime.mail.manager;

import it.obmetra.voila2runtime.mail.entity.MailConfig;
import it.obmetra.voila2runtime.mail.entity.MailEvent;
import it.obmetra.voila2runtime.mail.entity.MailTemplate;
import it.obmetra.voila2runtime.mail.senders.MailAuthenticator;
import it.obmetra.voila2runtime.mail.senders.MimeMailSenderImpl;
import it.obmetra.voila2runtime.mail.utils.MailUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.mail.javamail.JavaMailSenderImpl;

public abstract class MailManagerImpl extends JavaMailSenderImpl implements MailManager{

	private static Log logger = LogFactory.getLog(MailManagerImpl.class);
	private Map<String, MailConfig> mailConfigs = new HashMap<String, MailConfig>();
	private Map<String, MailTemplate> mailTemplates = new HashMap<String, MailTemplate>();
	private Map<String, MailEvent> mailEvents = new HashMap<String, MailEvent>();
	/**
	 * Senders keyed by MailConfig id; configMailServers replaces the whole map at once.
	 */
	private Map<String, MimeMailSenderImpl> mailServers = new HashMap<String, MimeMailSenderImpl>();
		
	private VelocityEngine velocityEngine;
	/**
	 * Copied into each sender only while the senders are built, so a later change does not reach
	 * senders that already exist.
	 */
	private boolean testMode = false;
	private String baseUrl = null;
	private ApplicationContext applicationContext;
	
	/**
	 * Velocity engine for mail style header/footer parsing
	 * @return
	 */
	public VelocityEngine getVelocityEngine() {
		return velocityEngine;
	}

	/**
	 * Velocity engine for mail style header/footer parsing
	 * @param velocityEngine
	 */
	public void setVelocityEngine(VelocityEngine velocityEngine) {
		this.velocityEngine = velocityEngine;
	}

	/**
	 * This is a utility variable which contain the base path used in mail
	 * template for absolute path resolution
	 * @return
	 */
	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * This is a utility variable which contain the base path used in mail
	 * template for absolute path resolution
	 * @param baseUrl
	 */
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}
	
	/**
	 * Return true if test mode emails are enabled
	 */
	public boolean isTestMode() {
		return testMode;
	}

	/**
	 * Sets the test mode
	 * @param testMode
	 */
	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}

	public Map<String, MimeMailSenderImpl> getMailServers() {
		return mailServers;
	}

	public void setMailServers(Map<String, MimeMailSenderImpl> mailServers) {
		this.mailServers = mailServers;
	}
	
	public Map<String, MailConfig> getMailConfigs() {
		return mailConfigs;
	}

	public void setMailConfigs(Map<String, MailConfig> mailConfigs) {
		this.mailConfigs = mailConfigs;
	}

	public Map<String, MailTemplate> getMailTemplates() {
		return mailTemplates;
	}

	public void setMailTemplates(Map<String, MailTemplate> mailTemplates) {
		this.mailTemplates = mailTemplates;
	}

	public Map<String, MailEvent> getMailEvents() {
		return mailEvents;
	}

	public void setMailEvents(Map<String, MailEvent> mailEvents) {
		this.mailEvents = mailEvents;
	}

	public void sendEmailByTemplate(String templateId) {
		// a fresh map, since the template sending writes into it
		this.sendEmailByTemplate(templateId, new HashMap(), null);
	}

	public void sendEmailByTemplate(String templateId, Map objectMap) {
		this.sendEmailByTemplate(templateId, objectMap, null);
	}

	public void sendEmailByTemplate(String templateId, Map objectMap,
			Map allegati) {
		MailTemplate mailTemplate = this.getMailTemplates().get(templateId);
		if(mailTemplate == null) {
			throw new IllegalArgumentException("Template " + templateId + " does not exist in the mail configuration.");
		}
		this.sendEmailByTemplate(mailTemplate, objectMap, allegati);
	}

	/**
	 * The caller's map gets a "baseUrl" entry written into it, so it must be mutable.
	 */
	public void sendEmailByTemplate(MailTemplate template, Map objectMap,
			Map allegati) {
		//manage the base context path
		objectMap.put("baseUrl", this.getBaseUrl());
		if (template.isEnabled()){
			// The sender is looked up by the id of the template's own config, so that config must
			// have been in mailConfigs when the senders were built.
			this.mailServers.get(template.getTheMailConfig().getMailConfigId()).sendEmails(template, objectMap, allegati);
		} else {
			logger.warn("Mail template " + template.getMailTemplateId() + " is not enabled. No mail will be sent!");
		}
		
	}

	public void sendEmailByEvent(String eventId) {
		// Passing the shared EMPTY_MAP works here because the event overload copies it before
		// anything is written.
		this.sendEmailByEvent(eventId, MailUtils.EMPTY_MAP, null);
	}

	public void sendEmailByEvent(String eventId, Map objectMap) {
		this.sendEmailByEvent(eventId, objectMap, null);
	}

	public void sendEmailByEvent(String eventId, Map objectMap,
			Map allegati) {
		MailEvent mailEvent = this.getMailEvents().get(eventId);
		if(mailEvent == null) {
			throw new IllegalArgumentException("Event " + eventId + " does not exist in the mail configuration.");
		}
		this.sendEmailByEvent(mailEvent, objectMap, allegati);
	}

	public void sendEmailByEvent(MailEvent event, Map objectMap, Map allegati) {
		if (event.isEnabled()){
			// Script results and baseUrl go into this copy, not the caller's map. All templates of
			// the event share the one copy, so whatever sending one template writes is visible to
			// the next.
			Map copyMap = new HashMap();
			copyMap.putAll(objectMap);
			// Each script line "key=path" stores the nested property read at path under key,
			// replacing any caller entry with the same key.
			copyMap.putAll(MailUtils.resolvePropertyScript(event.getScript(), copyMap));
			Iterator<MailTemplate> iterator = event.getTheMailTemplate().iterator();
			while(iterator.hasNext()){
				MailTemplate template = iterator.next();
				this.sendEmailByTemplate(template, copyMap, allegati);
			}
		} else {
			logger.warn("Mail event " + event.getMailEventId() + " is not enabled. No mail will be sent!");
		}
		
	}	
	
	public void afterPropertiesSet() throws Exception {
		logger.info("Start loading mail configuration...");
		this.initMailVelocityEngine();
		this.initMailStyle();
		this.initMailConfigs();
		this.initMailTemplates();
		this.initMailEvents();
		// Runs last because it reads the configs loaded by initMailConfigs and the engine set up
		// by initMailVelocityEngine.
		this.configMailServers();
		logger.info("Mail configuration success!");
	}

	/**
	 * configure all the mail server present in the package 
	 */
	private void configMailServers() {
		Iterator<MailConfig> mailConfigs = this.getMailConfigs().values().iterator();
		// Built in a local map so the field is never partly filled.
		Map<String, MimeMailSenderImpl> mailServers = new HashMap<String, MimeMailSenderImpl>();
		while (mailConfigs.hasNext()){
			MailConfig mailConfig = mailConfigs.next();
			MimeMailSenderImpl sender = new MimeMailSenderImpl();
			
			sender.setDefaultEncoding(this.getDefaultEncoding());			
			sender.setDefaultFileTypeMap(this.getDefaultFileTypeMap());			
			// Cloned so the per-config auth, TLS and timeout entries below stay out of the shared
			// defaults and out of other senders.
			sender.setJavaMailProperties((Properties) this.getJavaMailProperties().clone());
			sender.setTestMode(this.isTestMode());
			sender.setVelocityEngine(this.getVelocityEngine());
			sender.setProtocol(this.getProtocol());
			sender.setHost(this.getHost());
			sender.setPassword(this.getPassword());
			sender.setPort(this.getPort());
			sender.setUsername(this.getUsername());
			
			sender.setMailConfig(mailConfig);
			// When a config names a host, its port is used, or 25 if it has none. Without a host,
			// the inherited host and port stay.
			if (mailConfig.getMailNomeHost() != null){
				sender.setHost(mailConfig.getMailNomeHost());
				if (mailConfig.getMailPort() != null){
					sender.setPort(mailConfig.getMailPort());	
				} else {
					sender.setPort(25);
				}
			}

			// Auth is turned on only when both username and password are configured; a username
			// alone leaves it false.
			if (mailConfig.getMailUsername() != null && mailConfig.getMailPassword() != null){
				sender.getJavaMailProperties().put("mail.smtp.auth", "true");
				sender.getJavaMailProperties().put("mail.smtps.auth", "true");
			} else {
				sender.getJavaMailProperties().put("mail.smtp.auth", "false");
				sender.getJavaMailProperties().put("mail.smtps.auth", "false");
			}
			
			// "SSL" means smtps without STARTTLS, "TLS" means smtp with STARTTLS, and "TLS/SSL"
			// means smtps with STARTTLS plus an SSL socket factory. Any other value, null
			// included, means plain smtp.
			if ("SSL".equals(mailConfig.getMailCrypto())){
				sender.setProtocol("smtps");
				sender.getJavaMailProperties().put("mail.smtp.starttls.enable", "false");
			} else if  ("TLS".equals(mailConfig.getMailCrypto())){
				sender.setProtocol("smtp");
				sender.getJavaMailProperties().put("mail.smtp.starttls.enable", "true");				
			} else if ("TLS/SSL".equals(mailConfig.getMailCrypto())){
				sender.setProtocol("smtps");
				sender.getJavaMailProperties().put("mail.smtp.starttls.enable", "true");				
				// Reads the port already resolved above, so it must stay after the host/port
				// override. For example, port 465 sets mail.smtps.socketFactory.port to 465.
				sender.getJavaMailProperties().put("mail." + sender.getProtocol() + ".socketFactory.port", sender.getPort());				
				sender.getJavaMailProperties().put("mail." + sender.getProtocol() + ".socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			} else {
				sender.setProtocol("smtp");
				sender.getJavaMailProperties().put("mail.smtp.starttls.enable", "false");				
			}
			
			// put standard timeout configuration
			sender.getJavaMailProperties().put("mail.smtp.connectiontimeout", 20000);
			// 20000 ms connection and read timeouts are set for both protocols, whatever the
			// crypto choice.
			sender.getJavaMailProperties().put("mail.smtp.timeout", 20000);
			sender.getJavaMailProperties().put("mail.smtps.connectiontimeout", 20000);
			sender.getJavaMailProperties().put("mail.smtps.timeout", 20000);
			
			// Only non-null config credentials replace the inherited ones.
			if (mailConfig.getMailUsername() != null){
				sender.setUsername(mailConfig.getMailUsername());
			} 

			if (mailConfig.getMailPassword() != null){
				sender.setPassword(mailConfig.getMailPassword());
			}
			
			//configuro il Secure Password Authentication
			if ("S".equals(mailConfig.getMailSPA())){
				// The authenticator takes the credentials resolved just above, config or
				// inherited, so this step must follow them.
				sender.setUseSPA(true);
				sender.setSession(Session.getInstance(sender.getJavaMailProperties(), new MailAuthenticator(sender.getUsername(),sender.getPassword())));
			} else {
				sender.setSession(Session.getInstance(sender.getJavaMailProperties()));
			}
			
			// A second config with the same id replaces the earlier sender.
			mailServers.put(mailConfig.getMailConfigId(), sender);
		}
		//the field is replaced with the new map only once it is completely built
		this.mailServers = mailServers;
	}
	
	
	//custom mail configuration used by inherited class
	protected abstract void initMailConfigs();

	/**
	 * Each template's config id must match a key in mailConfigs for sending to find a sender.
	 */
	protected abstract void initMailTemplates();

	protected abstract void initMailEvents();

	protected abstract void initMailVelocityEngine();
	
	protected abstract void initMailStyle();

}
