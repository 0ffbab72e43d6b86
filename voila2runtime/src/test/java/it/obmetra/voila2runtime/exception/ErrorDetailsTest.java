/*
 * Tests that ErrorDetails reports an exception's simple class name, the request's X-Correlation-ID
 * header as request id and the request path prefixed with uri=. The details are a
 * BusinessException's own Messages object or, for any other exception, its message text.
 */
package it.obmetra.voila2runtime.exception;

import static org.assertj.core.api.Assertions.assertThat;

import it.obmetra.voila2runtime.response.Message;
import it.obmetra.voila2runtime.response.Message.MessageLevelType;
import it.obmetra.voila2runtime.response.Messages;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.context.request.WebRequest;

class ErrorDetailsTest {

	/**
	 * Each test gets a fresh GET request to /items/7 with correlation id abc-123, which the
	 * assertions below expect.
	 */
	private WebRequest request() {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/items/7");
		request.addHeader("X-Correlation-ID", "abc-123");
		return new ServletWebRequest(request);
	}

	@Test
	void businessExceptionGivesItsMessagesAsDetails() {
		Messages messages = new Messages();
		messages.addMessage(MessageLevelType.ERROR, "price must be positive");
		// A Message built from text alone gets INFO severity, as the severity check below
		// confirms.
		messages.addMessage(new Message("name is missing"));

		ErrorDetails details = new ErrorDetails(new BusinessException("invalid item", messages), request());

		assertThat(details.getException()).isEqualTo("BusinessException");
		// isSameAs demands the very Messages instance passed to the exception, not a copy.
		assertThat(details.getDetails()).isSameAs(messages);
		assertThat(messages).extracting(Message::getSeverity).containsExactly(MessageLevelType.ERROR, MessageLevelType.INFO);
		assertThat(details.getRequestId()).isEqualTo("abc-123");
		assertThat(details.getRequestUri()).isEqualTo("uri=/items/7");
	}

	@Test
	void otherExceptionsGiveTheirMessage() {
		ErrorDetails notFound = new ErrorDetails(new NotFoundException("Item 7 not found"), request());
		ErrorDetails other = new ErrorDetails(new IllegalStateException("boom"), request());

		assertThat(notFound.getException()).isEqualTo("NotFoundException");
		assertThat(notFound.getDetails()).isEqualTo("Item 7 not found");
		assertThat(other.getException()).isEqualTo("IllegalStateException");
		assertThat(other.getDetails()).isEqualTo("boom");
		assertThat(other.getRequestId()).isEqualTo("abc-123");
	}
}
