package it.obmetra.voila2runtime.mail.rmi;

import java.io.Serializable;

/**
 * A raw RFC 822 message, as handed to {@link MailService#sendMail(MimeMessageBean, String)}.
 */
public class MimeMessageBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The array is stored and returned as given, with no copy.
	 */
	private byte[] mimeMessage;

	public byte[] getMimeMessage() {
		return mimeMessage;
	}

	public void setMimeMessage(byte[] mimeMessage) {
		this.mimeMessage = mimeMessage;
	}
}
