/*
 * Serializable message entry holding a severity, an optional key, a description and optional
 * arguments. It is collected in Messages and carried by BusinessException. Constructors that do
 * not set the severity leave it at INFO, and key, description and args start as null.
 */
package it.obmetra.voila2runtime.response;

import java.io.Serializable;
import java.util.Arrays;

public class Message implements Serializable{

	private static final long serialVersionUID = -4161671762890056588L;

	/**
	 * Severity levels, declared in order from INFO to FATAL.
	 */
	public enum MessageLevelType {
		INFO, WARNING, ERROR, FATAL;
	}


	private MessageLevelType severity =MessageLevelType.INFO; 
	private String messageKey = null;
	private String messageDescription = null;
	private Object[] args = null;


	
	public Message() {
		
	}
	
	public Message(String msg) {
		super();
		this.messageDescription = msg;
	}

	
	public Message(MessageLevelType severity, String msg) {
		super();
		this.messageDescription = msg;
		this.severity = severity;
	}


	public Message(MessageLevelType severity, String messageKey, String messageDescription, Object[] args) {
		super();
		this.severity = severity;
		this.messageKey = messageKey;
		this.messageDescription = messageDescription;
		// The args array is stored as given, not copied, so later changes made by the caller show
		// through.
		this.args = args;
	}

	
	public Message(MessageLevelType severity, String messageKey, String messageDescription) {
		super();
		this.severity = severity;
		this.messageKey = messageKey;
		this.messageDescription = messageDescription;
	}

	public MessageLevelType getSeverity() {
		return severity;
	}


	public void setSeverity(MessageLevelType severity) {
		this.severity = severity;
	}


	public String getMessageKey() {
		return messageKey;
	}


	public void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}


	public String getMessageDescription() {
		return messageDescription;
	}


	public void setMessageDescription(String messageDescription) {
		this.messageDescription = messageDescription;
	}


	public Object[] getArgs() {
		return args;
	}


	public void setArgs(Object[] args) {
		this.args = args;
	}

	@Override
	public String toString() {
		// Arrays.toString prints null for missing args rather than throwing.
		return "Message [severity=" + severity + ", messageKey=" + messageKey + ", messageDescription="
				+ messageDescription + ", args=" + Arrays.toString(args) + "]";
	}
	

	
}
