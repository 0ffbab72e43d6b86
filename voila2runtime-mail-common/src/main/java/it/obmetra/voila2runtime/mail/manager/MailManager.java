package it.obmetra.voila2runtime.mail.manager;

import it.obmetra.voila2runtime.mail.entity.MailConfig;
import it.obmetra.voila2runtime.mail.entity.MailEvent;
import it.obmetra.voila2runtime.mail.entity.MailTemplate;

import java.util.Map;

import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 
 * MailManager - Manager per l'unificazione di invio email con template semplice
 * di messaggio
 * 
 */
public interface MailManager extends InitializingBean, ApplicationContextAware {

	/**
	 * Restituisce il velocity engine preconfigurato con i template già
	 * configurati come resource
	 * 
	 * @return
	 */
	VelocityEngine getVelocityEngine();

	/**
	 * Pairs with getVelocityEngine; when Spring wires the bean, it calls this before
	 * afterPropertiesSet.
	 */
	void setVelocityEngine(VelocityEngine velocityEngine);

	/**
	 * Restituisce il base URL di tutti i template di posta elettronica come
	 * da configurazione
	 * 
	 * @return
	 */
	String getBaseUrl();

	void setBaseUrl(String baseUrl);

	boolean isTestMode();

	void setTestMode(boolean testMode);
	
	/**
	 * Utilizzato all'interno della configurazione
	 * 
	 * @param applicationContext
	 */
	void setApplicationContext(ApplicationContext applicationContext);
	
	/**
	 * Utilizzato all'interno della configurazione per gli invii e nei test
	 * 
	 * @return
	 */
	ApplicationContext getApplicationContext();

	/**
	 * Utilizzato all'interno della configurazione
	 * 
	 * @return
	 */
	Map<String, MailConfig> getMailConfigs();

	/**
	 * The configs, templates and events maps are keyed by String; when Spring wires the bean,
	 * these setters run before afterPropertiesSet.
	 */
	void setMailConfigs(Map<String, MailConfig> mailConfigs);

	/**
	 * Utilizzato all'interno della configurazione
	 * 
	 * @return
	 */
	Map<String, MailTemplate> getMailTemplates();

	void setMailTemplates(Map<String, MailTemplate> mailTemplates);

	/**
	 * Utilizzato all'interno della configurazione
	 * 
	 * @return
	 */
	Map<String, MailEvent> getMailEvents();

	void setMailEvents(Map<String, MailEvent> mailEvents);
	
	
	/**
	 * Invio di un template di mail conoscendo il nome utilizzando come model il contesto 
	 * hibernate che lo include come chiave
	 * 
	 * @param templateName
	 */
	void sendEmailByTemplate(String templateName);

	/**
	 * Invio di un template di mail conoscendo il nome utilizzando come model 
	 * passato i dati necessari alla creazione del messaggio e del from
	 * 
	 * @param templateName
	 */
	void sendEmailByTemplate(String templateName, Map model);
	
	/**
	 * Invio di un template di mail conoscendo il nome utilizzando come model 
	 * passato i dati necessari alla creazione del messaggio
	 * 
	 * @param template
	 * @param model
	 */
	void sendEmailByTemplate(String template, Map model, Map options);
	
	/**
	 * Invio di un template di oggetto concreto utilizzando come model 
	 * passato i dati necessari alla creazione del messaggio
	 * 
	 * @param template
	 * @param model
	 */
	void sendEmailByTemplate(MailTemplate template, Map model, Map options);
	
	/**
	 * Invio di un template di un evento conoscendo il nome utilizzando come model il contesto 
	 * hibernate che lo include come chiave
	 * 
	 * @param event
	 */
	void sendEmailByEvent(String event);

	/**
	 * Invio di un template di un evento conoscendo il nome utilizzando come model 
	 * passato i dati necessari alla creazione del messaggio e del from
	 * 
	 * @param event
	 * @param model
	 */
	void sendEmailByEvent(String event, Map model);
	
	/**
	 * Invio di un template di un evento utilizzando come model 
	 * passato i dati necessari tramite le opzioni 
	 * 
	 * @param evento
	 * @param options
	 */
	void sendEmailByEvent(String evento, Map model, Map options);
	
	/**
	 * Invio di un template di un evento utilizzando come model 
	 * passato i dati necessari tramite le opzioni 
	 * 
	 * @param evento
	 * @param options
	 */
	void sendEmailByEvent(MailEvent evento, Map model, Map options);

	/**
	 * Spring calls this only after the bean's properties and setApplicationContext have been
	 * applied, so an implementation can rely on the setters above having run. If it throws, Spring
	 * fails creation of the bean and the context does not start.
	 */
	void afterPropertiesSet() throws Exception;
	
}
