/*
 * List of Message entries. addMessage is a named alias for add, and the two-argument form builds
 * the Message from a severity and text.
 */
package it.obmetra.voila2runtime.response;

import java.io.Serializable;
import java.util.ArrayList;

public class Messages extends ArrayList<Message> implements Serializable{

	private static final long serialVersionUID = 4267296516645928644L;
	
	public void addMessage(Message message) {
		this.add(message);
	}
	
	public void addMessage(Message.MessageLevelType leveltype, String message) {
		this.add(new Message(leveltype, message));
	}
}
