/*
 * Turns the runtime library's BusinessException and NotFoundException, when they escape a REST
 * controller, into JSON ErrorDetails bodies with status 400 and 404 respectively.
 */
package it.obmetra.example;

import it.obmetra.voila2runtime.exception.BusinessException;
import it.obmetra.voila2runtime.exception.ErrorDetails;
import it.obmetra.voila2runtime.exception.NotFoundException;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.WebRequest;

@RestControllerAdvice
public class ErrorAdvice {

	@ExceptionHandler(BusinessException.class)
	public ResponseEntity<ErrorDetails> business(BusinessException exception, WebRequest request) {
		// ErrorDetails is built from the exception and the request; the tests read its exception
		// name, details, the X-Correlation-ID header and a uri= prefixed path from it.
		return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(new ErrorDetails(exception, request));
	}

	@ExceptionHandler(NotFoundException.class)
	public ResponseEntity<ErrorDetails> notFound(NotFoundException exception, WebRequest request) {
		return ResponseEntity.status(HttpStatus.NOT_FOUND).body(new ErrorDetails(exception, request));
	}
}
