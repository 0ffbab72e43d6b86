package it.obmetra.voila2runtime.mail.rmi;

/**
 * mailConfigId chooses which sender configuration delivers the message.
 */
public interface MailService {
	
	/**
	 * Unico punto di ingresso per le chiamate RMI di invio email
	 * 
	 * @param msg
	 * @param mailConfigId
	 */
	public void sendMail(MimeMessageBean msg,String mailConfigId);
	
}
