/*
 * Unchecked exception that carries a Messages list alongside the usual message text and cause, so
 * handlers can return structured errors. Constructors that take a single Message wrap it in a new
 * Messages. The String-only constructor also turns the text into a Message, so the same text
 * appears both as the exception message and in the list.
 */
package it.obmetra.voila2runtime.exception;

import it.obmetra.voila2runtime.response.Message;
import it.obmetra.voila2runtime.response.Messages;

public class BusinessException extends RuntimeException {

	private static final long serialVersionUID = 7393816334569964860L;
	
	private Messages messages;
	
	
	public BusinessException(Messages messages) {
		super();
		this.messages = messages;
	}

	public BusinessException(String message, Messages messages) {
		super(message);
		this.messages = messages;
	}
	
	public BusinessException(String message, Throwable cause, Messages messages) {
		super(message, cause);
		this.messages = messages;
	}

	public BusinessException(Throwable cause, Message message) {
		super(cause);
		this.messages = new Messages();
		this.messages.add(message);
	}

	public BusinessException(Message message) {
		super();
		this.messages = new Messages();
		this.messages.add(message);
	}
	
	public BusinessException(String message, Message error) {
		super(message);
		this.messages = new Messages();
		this.messages.add(error);
	}
	
	public BusinessException(String message, Throwable cause, Message error) {
		super(message, cause);
		this.messages = new Messages();
		this.messages.add(error);
	}
	
	public BusinessException(Throwable cause, Messages messages) {
		super(cause);
		this.messages = messages;
	}
	
	public BusinessException(String message) {
		super(message);
		this.messages = new Messages();
		this.messages.add(new Message(message));
	}
	
	/**
	 * The only constructor that leaves messages null. Readers such as ErrorDetails then get null
	 * details unless setMessages is called.
	 */
	public BusinessException(Throwable cause) {
		super(cause);
	}

	public Messages getMessages() {
		return messages;
	}

	public void setMessages(Messages messages) {
		this.messages = messages;
	}
}
