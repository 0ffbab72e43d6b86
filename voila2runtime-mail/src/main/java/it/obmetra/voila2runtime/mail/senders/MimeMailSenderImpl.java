/*
 * Adds to Spring's JavaMailSenderImpl the MailConfig and VelocityEngine that MailUtils uses to
 * build a message from a template, plus a test-mode flag, on jakarta.mail types. sendEmails is the
 * path from template, model map and attachment map to either an SMTP send or an info log of the
 * raw message.
 */
package it.obmetra.voila2runtime.mail.senders;

import it.obmetra.voila2runtime.mail.entity.MailConfig;
import it.obmetra.voila2runtime.mail.entity.MailTemplate;
import it.obmetra.voila2runtime.mail.utils.MailUtils;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import jakarta.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.mail.javamail.JavaMailSenderImpl;

/**
 * The mail server of one MailConfig: builds the messages of its templates and sends them,
 * or only logs them in test mode.
 */
public class MimeMailSenderImpl extends JavaMailSenderImpl {

	private static Log logger = LogFactory.getLog(MimeMailSenderImpl.class);

	private MailConfig mailConfig;
	private VelocityEngine velocityEngine;
	/**
	 * False by default, so messages are sent unless setTestMode(true) is called.
	 */
	private boolean testMode = false;
	private boolean useSPA = false;

	public MailConfig getMailConfig() {
		return mailConfig;
	}

	public void setMailConfig(MailConfig mailConfig) {
		this.mailConfig = mailConfig;
	}

	public VelocityEngine getVelocityEngine() {
		return velocityEngine;
	}

	public void setVelocityEngine(VelocityEngine velocityEngine) {
		this.velocityEngine = velocityEngine;
	}

	public boolean isTestMode() {
		return testMode;
	}

	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	public void setUseSPA(boolean useSPA) {
		this.useSPA = useSPA;
	}

	public void sendEmails(MailTemplate template, Map objectMap, Map allegati) {
		// MailUtils receives this sender with the template and both maps; the helper it returns
		// wraps the finished message.
		MimeMessage mimeMessage = MailUtils.createNewMimeMessageHelper(template, this, objectMap, allegati).getMimeMessage();
		if (isTestMode()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				// writeTo emits the full RFC 822 headers and body; its checked IOException or
				// MessagingException is rethrown unchecked.
				mimeMessage.writeTo(out);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// ByteArrayOutputStream.toString decodes with the platform charset; nothing reaches
			// the server in this branch.
			logger.info("Test mode, mail template " + template.getMailTemplateId() + " not sent:\n" + out);
		} else {
			// send uses the host, port and credentials set on this JavaMailSenderImpl; failures
			// surface as Spring MailException subclasses, such as the MailAuthenticationException
			// MailTest expects for a wrong password.
			send(mimeMessage);
		}
	}
}
