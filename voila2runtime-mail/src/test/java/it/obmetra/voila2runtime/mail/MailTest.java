/*
 * Loads applicationContext-Mail.xml into a plain GenericXmlApplicationContext with the two server
 * ports supplied as main.port and auth.port, then drives the MailManagerImpl bean and MailService
 * through sending by template, by event and as raw bytes. The context and both servers are started
 * once and shared; mailboxes are purged before each test. Tests that change a config password, the
 * test mode or the server map restore it in finally and call afterPropertiesSet again, so later
 * tests see the original setup.
 */
package it.obmetra.voila2runtime.mail;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import it.obmetra.voila2runtime.mail.entity.MailConfig;
import it.obmetra.voila2runtime.mail.entity.MailEvent;
import it.obmetra.voila2runtime.mail.entity.MailTemplate;
import it.obmetra.voila2runtime.mail.manager.MailManager;
import it.obmetra.voila2runtime.mail.manager.MailManagerImpl;
import it.obmetra.voila2runtime.mail.rmi.MailService;
import it.obmetra.voila2runtime.mail.rmi.MimeMessageBean;

import jakarta.mail.Message.RecipientType;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.app.VelocityEngine;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.mail.MailAuthenticationException;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Mail sending against two in-process GreenMail SMTP servers; the second one wants a login.
 * voila2runtime-mail-javax runs this test too, on Spring 5.3 and javax.mail.
 */
class MailTest {

	/** Fills the maps from the mail beans of the context, as an application's manager does. */
	public static class TestMailManager extends MailManagerImpl {
		@Override
		protected void initMailVelocityEngine() {
			// getBean by type needs exactly one VelocityEngine bean in the context.
			setVelocityEngine(getApplicationContext().getBean(VelocityEngine.class));
		}

		@Override
		protected void initMailStyle() {
		}

		@Override
		protected void initMailConfigs() {
			// getBeansOfType keys each map by bean name, the names the tests pass, such as
			// mainConfig and orderTemplate.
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

	/**
	 * Free ports for both; main takes mail without login, auth gets the account created in start.
	 */
	static GreenMail main = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
	static GreenMail auth = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
	/**
	 * Created empty so the port properties can be added before the XML is loaded and refreshed.
	 */
	static GenericXmlApplicationContext context = new GenericXmlApplicationContext();
	static MailManagerImpl manager;

	@BeforeAll
	static void start() {
		main.start();
		auth.start();
		// The login authConfig must present; a wrong password gives MailAuthenticationException in
		// the second test.
		auth.setUser("robot@example.org", "robot", "secret");
		// addFirst gives these live ports priority over any other property source the XML resolves
		// against.
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("greenmail",
				Map.of("main.port", main.getSmtp().getPort(), "auth.port", auth.getSmtp().getPort())));
		context.load("classpath:applicationContext-Mail.xml");
		context.refresh();
		// getBean by type needs exactly one MailManagerImpl bean in the context.
		manager = context.getBean(MailManagerImpl.class);
	}

	@AfterAll
	static void stop() {
		context.close();
		main.stop();
		auth.stop();
	}

	@BeforeEach
	void purge() throws Exception {
		// Purging keeps index 0 and hasSize checks counting only the current test's messages.
		main.purgeEmailFromAllMailboxes();
		auth.purgeEmailFromAllMailboxes();
	}

	/**
	 * Built anew on each call because the invoice stream can be read only once.
	 */
	private static Map<String, Object> model() {
		// The same order map sits under order and under shop.lastOrder; the event test passes only
		// shop and still gets Ada and 42 in its mails.
		Map<String, Object> order = Map.of("number", 42, "customer", "Ada", "email", "ada@example.org", "total", 150);
		Map<String, Object> model = new HashMap<>();
		model.put("order", order);
		model.put("shop", Map.of("lastOrder", order));
		model.put("invoice", new ByteArrayInputStream("INV-42".getBytes()));
		return model;
	}

	/** The text of a part: its children's joined, an attachment as name:content. */
	private static String text(Part part) throws Exception {
		// Recursion flattens nested multiparts and ends each child with |; bothTemplate yields
		// Order of Ada|<h1>New order 42</h1>... as checked below.
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			StringBuilder out = new StringBuilder();
			for (int i = 0; i < multipart.getCount(); i++) {
				out.append(text(multipart.getBodyPart(i))).append('|');
			}
			return out.toString();
		}
		// getInputStream gives the body with its transfer encoding undone; the bytes are decoded
		// with the platform charset.
		String content = new String(part.getInputStream().readAllBytes());
		// A part with a file name is an attachment, shown as invoice.txt:INV-42.
		return part.getFileName() == null ? content : part.getFileName() + ":" + content;
	}

	@Test
	void templateRendersStyleSelectorsReplyToAndAttachments() throws Exception {
		// Sent through the MailManager interface bean rather than the field.
		context.getBean(MailManager.class).sendEmailByTemplate("orderTemplate", model());

		MimeMessage[] received = main.getReceivedMessages();
		// One send yields two received messages, one for the To and one for the Cc recipient.
		assertThat(received).hasSize(2);
		MimeMessage message = received[0];
		assertThat(message.getSubject()).isEqualTo("Order 42");
		assertThat(message.getFrom()[0]).hasToString("shop@example.org");
		assertThat(message.getRecipients(RecipientType.TO)[0]).hasToString("ada@example.org");
		assertThat(message.getRecipients(RecipientType.CC)[0]).hasToString("boss@example.org");
		assertThat(message.getReplyTo()[0]).hasToString("help@example.org");
		// Checks the HTML body, including the style's <small>Shop</small> footer, and the invoice
		// attachment together.
		assertThat(text(message)).contains("<h1>Order 42</h1><p>Hello Ada</p><small>Shop</small>", "invoice.txt:INV-42");
		// The order template's config routes its mail only through main.
		assertThat(auth.getReceivedMessages()).isEmpty();
	}

	@Test
	void eachConfigSendsThroughItsOwnServerWithItsLogin() throws Exception {
		// textTemplate's config points at the auth server with the robot login; its body is
		// multipart yet holds no HTML.
		manager.sendEmailByTemplate("textTemplate", model());

		MimeMessage message = auth.getReceivedMessages()[0];
		assertThat(message.getFrom()[0]).hasToString("robot@example.org");
		assertThat(message.isMimeType("multipart/*")).isTrue();
		assertThat(text(message)).contains("Dear Ada").doesNotContain("<");
		assertThat(main.getReceivedMessages()).isEmpty();

		MailConfig config = context.getBean("authConfig", MailConfig.class);
		config.setMailPassword("wrong");
		// afterPropertiesSet after each change makes the manager pick up the edited config, and
		// again in finally to restore the right password.
		manager.afterPropertiesSet();
		try {
			assertThatThrownBy(() -> manager.sendEmailByTemplate("textTemplate", model()))
					.isInstanceOf(MailAuthenticationException.class);
		} finally {
			config.setMailPassword("secret");
			manager.afterPropertiesSet();
		}
	}

	@Test
	void templateRules() throws Exception {
		// bothTemplate puts a plain part and an HTML part in one message.
		manager.sendEmailByTemplate("bothTemplate", model());
		assertThat(text(main.getReceivedMessages()[0])).contains("Order of Ada|<h1>New order 42</h1><b>Ada</b><small>Shop</small>");

		// A disabled template neither sends nor throws, an unknown id throws
		// IllegalArgumentException, and a test-mode send is only logged, so hasSize(1) counts just
		// the first send.
		manager.sendEmailByTemplate("disabledTemplate", model());
		assertThatThrownBy(() -> manager.sendEmailByTemplate("missing", model()))
				.isInstanceOf(IllegalArgumentException.class);
		// Test mode is set on the manager and applied by re-running afterPropertiesSet, then
		// undone the same way.
		manager.setTestMode(true);
		manager.afterPropertiesSet();
		try {
			manager.sendEmailByTemplate("bothTemplate", model());
		} finally {
			manager.setTestMode(false);
			manager.afterPropertiesSet();
		}
		assertThat(main.getReceivedMessages()).hasSize(1);
	}

	@Test
	void eventMapsItsScriptIntoTheModelAndSendsEachTemplate() throws Exception {
		// A HashMap copy holding only shop, because Map.of is immutable and the event writes its
		// script results into the model.
		Map<String, Object> model = new HashMap<>(Map.of("shop", model().get("shop")));

		// orderEvent sends the text mail on auth and the New order 42 mail on main.
		manager.sendEmailByEvent("orderEvent", model);
		manager.sendEmailByEvent("quietEvent", model);

		assertThat(text(auth.getReceivedMessages()[0])).contains("Dear Ada");
		// quietEvent adds nothing, so main still holds one message.
		assertThat(main.getReceivedMessages()).hasSize(1);
		assertThat(main.getReceivedMessages()[0].getSubject()).isEqualTo("New order 42");
	}

	@Test
	void mailServiceRelaysRawMessages() throws Exception {
		MimeMessageBean raw = new MimeMessageBean();
		// CRLF-separated headers, a blank line, then the body: a minimal RFC 822 message.
		raw.setMimeMessage("From: app@example.org\r\nTo: raw@example.org\r\nSubject: Raw\r\n\r\nrelayed\r\n".getBytes());
		MailService service = context.getBean(MailService.class);
		// first is the server behind the first entry of the manager's server map, where a send to
		// an unknown config name is expected to go.
		GreenMail first = manager.getMailServers().values().iterator().next().getPort() == main.getSmtp().getPort() ? main : auth;

		service.sendMail(raw, "mainConfig");
		assertThat(main.getReceivedMessages()[0].getSubject()).isEqualTo("Raw");
		service.sendMail(raw, "unknown");
		// If first is main it now holds both raw sends, 2 messages; otherwise auth holds the
		// single unknown-name send.
		assertThat(first.getReceivedMessagesForDomain("raw@example.org")).hasSize(first == main ? 2 : 1);

		// With an empty server map even a known config name throws IllegalArgumentException;
		// afterPropertiesSet in finally refills the map.
		manager.setMailServers(Map.of());
		try {
			assertThatThrownBy(() -> service.sendMail(raw, "mainConfig")).isInstanceOf(IllegalArgumentException.class);
		} finally {
			manager.afterPropertiesSet();
		}
	}
}
