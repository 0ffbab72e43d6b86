/*
 * Runs the whole sample application through MockMvc against a GreenMail SMTP server on a free
 * port, checking listings per account, the CSV export and its quoting, ErrorAdvice bodies and the
 * item mail. The server starts inside the DynamicPropertySource method and stops after all tests.
 * Expected names and prices depend on the item rows present when the context starts.
 */
package it.obmetra.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import jakarta.mail.internet.MimeMessage;

import java.math.BigDecimal;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

@SpringBootTest
@AutoConfigureMockMvc
class ExampleApplicationTest {

	/**
	 * dynamicPort picks a free port, read back through getSmtp().getPort().
	 */
	static GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());

	@DynamicPropertySource
	static void mailServer(DynamicPropertyRegistry registry) {
		// Started here so the server is already running when the context resolves the two
		// properties below.
		smtp.start();
		registry.add("example.mail.host", () -> "127.0.0.1");
		registry.add("example.mail.port", () -> smtp.getSmtp().getPort());
	}

	@AfterAll
	static void stop() {
		smtp.stop();
	}

	@Autowired
	MockMvc mvc;

	@Autowired
	ItemRepository repository;

	@Test
	void listAsEachUser() throws Exception {
		// The first USER account sees only the two pens.
		mvc.perform(get("/items").with(httpBasic("alice", "alice")))
				.andExpect(jsonPath("$[*].name", containsInAnyOrder("Red pen", "Blue pen")));
		// Name matching ignores case: NOTE finds Notebook.
		mvc.perform(get("/items").param("name", "NOTE").with(httpBasic("bob", "bob")))
				.andExpect(jsonPath("$[*].name", contains("Notebook")));
		// Both price bounds are inclusive: 2 keeps Blue pen at 2.00 and 4.75 keeps Notebook.
		mvc.perform(get("/items").param("minPrice", "2").param("maxPrice", "4.75").with(httpBasic("admin", "admin")))
				.andExpect(jsonPath("$[*].name", containsInAnyOrder("Blue pen", "Notebook")));
		// No credentials means 401 from the security filter chain.
		mvc.perform(get("/items")).andExpect(status().isUnauthorized());
	}

	@Test
	void exportIsACsvAttachment() throws Exception {
		// maxPrice 2 keeps the two pens; prices print with their stored scale, as 1.50 and 2.00.
		mvc.perform(get("/items/export").param("maxPrice", "2").with(httpBasic("admin", "admin")))
				.andExpect(header().string("Content-Disposition", "attachment;filename=items.csv"))
				.andExpect(content().contentType("text/csv"))
				.andExpect(content().string("id,name,price,owner\n1,Red pen,1.50,alice\n2,Blue pen,2.00,alice\n"));

		Item pens = new Item();
		pens.setId(5L);
		pens.setName("Pens, \"fine\"");
		pens.setPrice(new BigDecimal("0.50"));
		pens.setOwner("alice");
		// Id 5 at 0.50 is the only row under maxPrice 1, so the export holds just this quoted
		// line.
		repository.save(pens);
		try {
			// The name holds a comma and quotes, so csvField wraps it and doubles each inner
			// quote.
			mvc.perform(get("/items/export").param("maxPrice", "1").with(httpBasic("admin", "admin")))
					.andExpect(content().string("id,name,price,owner\n5,\"Pens, \"\"fine\"\"\",0.50,alice\n"));
		} finally {
			// Deleted in finally so the other tests still see the starting rows.
			repository.delete(pens);
		}
	}

	/**
	 * An item hidden by the ACL answers 404 like a missing one, and requestId echoes the
	 * X-Correlation-ID header.
	 */
	@Test
	void errorsAnswerWithErrorDetails() throws Exception {
		// bob's item is not visible to alice
		mvc.perform(get("/items/3").header("X-Correlation-ID", "req-1").with(httpBasic("alice", "alice")))
				.andExpect(status().isNotFound())
				.andExpect(jsonPath("$.exception").value("NotFoundException"))
				.andExpect(jsonPath("$.details").value("Item 3 not found"))
				.andExpect(jsonPath("$.requestId").value("req-1"))
				.andExpect(jsonPath("$.requestUri").value("uri=/items/3"));
		// An inverted range is rejected before querying; BusinessException details is a list of
		// messages.
		mvc.perform(get("/items").param("minPrice", "5").param("maxPrice", "1").with(httpBasic("bob", "bob")))
				.andExpect(status().isBadRequest())
				.andExpect(jsonPath("$.exception").value("BusinessException"))
				.andExpect(jsonPath("$.details[0].messageDescription").value("minPrice is greater than maxPrice"));
	}

	@Test
	void mailOfAnItemArrives() throws Exception {
		// 202 comes from @ResponseStatus on the mail endpoint; the recipient, subject and HTML
		// below are the itemTemplate rendering of item 3.
		mvc.perform(post("/items/3/mail").with(httpBasic("bob", "bob"))).andExpect(status().isAccepted());

		// Index 0 works because this is the only test here that sends mail.
		MimeMessage message = smtp.getReceivedMessages()[0];
		assertThat(message.getSubject()).isEqualTo("Item Notebook");
		assertThat(message.getAllRecipients()[0]).hasToString("bob@example.org");
		assertThat(GreenMailUtil.getWholeMessage(message)).contains("<h1>Item Notebook</h1><p>Notebook costs 4.75</p>");
	}
}
