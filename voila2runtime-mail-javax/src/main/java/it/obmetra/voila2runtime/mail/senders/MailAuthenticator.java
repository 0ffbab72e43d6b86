package it.obmetra.voila2runtime.mail.senders;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Answers the mail session with the username and password of a mail config.
 */
public class MailAuthenticator extends Authenticator {

	private String username;
	private String password;

	public MailAuthenticator(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * Called by the session when the server asks for a login. It always returns the pair given at
	 * construction.
	 */
	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(username, password);
	}
}
