/*
 * Fills the runtime MailManagerImpl from the application context: each init hook fetches the
 * VelocityEngine bean or all beans of one mail type and passes them to the matching setter, while
 * the style hook sets nothing.
 */
package it.obmetra.example;

import it.obmetra.voila2runtime.mail.entity.MailConfig;
import it.obmetra.voila2runtime.mail.entity.MailEvent;
import it.obmetra.voila2runtime.mail.entity.MailTemplate;
import it.obmetra.voila2runtime.mail.manager.MailManagerImpl;

import org.apache.velocity.app.VelocityEngine;
import org.springframework.stereotype.Component;

/**
 * The application's mail manager: its maps are the mail beans of applicationContext-Mail.xml, keyed by their ids.
 */
@Component
public class ExampleMailManager extends MailManagerImpl {

	@Override
	protected void initMailVelocityEngine() {
		// getBean by type fails if the context holds no VelocityEngine or more than one;
		// ExampleApplication declares one.
		setVelocityEngine(getApplicationContext().getBean(VelocityEngine.class));
	}

	@Override
	protected void initMailStyle() {
	}

	@Override
	protected void initMailConfigs() {
		setMailConfigs(getApplicationContext().getBeansOfType(MailConfig.class));
	}

	@Override
	protected void initMailTemplates() {
		setMailTemplates(getApplicationContext().getBeansOfType(MailTemplate.class));
	}

	@Override
	protected void initMailEvents() {
		setMailEvents(getApplicationContext().getBeansOfType(MailEvent.class));
	}
}
