/*
 * Builds the error body returned for a failed web request: exception class name, details,
 * timestamp, correlation header and request description. The BusinessException constructor uses
 * its Messages list as details, while the general one uses the exception's message text. A short
 * stack trace is captured only when debug logging is enabled.
 */
package it.obmetra.voila2runtime.exception;

import java.time.LocalDateTime;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.WebRequest;

public class ErrorDetails {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ErrorDetails.class);

	private final LocalDateTime timestamp;
	private final String exception;
	private final Object details;
	private final String requestId;
	private final String requestUri;
	/**
	 * Not final: it stays null unless debug logging was on when the object was built.
	 */
	private StackTraceElement[] stackTrace;

	public ErrorDetails(BusinessException exception, WebRequest request) {
		this.timestamp = LocalDateTime.now();

		this.exception = exception.getClass().getSimpleName();
		this.details = exception.getMessages();

		// Null when the request carries no X-Correlation-ID header.
		this.requestId = request.getHeader("X-Correlation-ID");
		// getDescription(false) leaves out client details such as session id and user name,
		// keeping the request URI part.
		this.requestUri = request.getDescription(false);

		if (LOGGER.isDebugEnabled()) {

			// Arrays.copyOf keeps the first five frames and pads shorter traces with nulls. For
			// example, a trace of 3 frames gives 3 frames followed by 2 nulls.
			this.stackTrace = Arrays.copyOf(exception.getStackTrace(), 5);
		}
	}
	
	public ErrorDetails(Exception exception, WebRequest request) {
		this.timestamp = LocalDateTime.now();

		this.exception = exception.getClass().getSimpleName();
		this.details = exception.getMessage();

		this.requestId = request.getHeader("X-Correlation-ID");
		this.requestUri = request.getDescription(false);

		if (LOGGER.isDebugEnabled()) {

			this.stackTrace = Arrays.copyOf(exception.getStackTrace(), 5);
		}
	}

	public LocalDateTime getTimestamp() {
		return timestamp;
	}

	public String getException() {
		return exception;
	}

	public StackTraceElement[] getStackTrace() {
		return stackTrace;
	}

	public String getRequestId() {
		return requestId;
	}

	public Object getDetails() {
		return details;
	}

	public String getRequestUri() {
		return requestUri;
	}

	@Override
	public String toString() {
		return "ErrorDetails[" + "timestamp=" + timestamp + ", exception='" + exception + '\'' + ", details="
				+ details + ", requestId='" + requestId + '\'' + ", requestUri='" + requestUri + '\'' + ", stackTrace="
				+ Arrays.toString(stackTrace) + ']';
	}
}
