/*
 * Sends a message that arrives as raw MIME bytes in a MimeMessageBean, using the sender that
 * fetchMailSender picks for the given config id.
 */
package it.obmetra.voila2runtime.mail.rmi;

import it.obmetra.voila2runtime.mail.manager.MailManagerImpl;
import it.obmetra.voila2runtime.mail.senders.MimeMailSenderImpl;
import it.obmetra.voila2runtime.mail.utils.MailUtils;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MailServiceImpl implements MailService {

    private static Log logger = LogFactory.getLog(MailServiceImpl.class);

    /**
     * The manager whose sender map fetchMailSender reads.
     */
    @Autowired
    private MailManagerImpl mailSenderManager;

    @Override
    public void sendMail(MimeMessageBean mimeMessageBean, String mailConfigId) {
        MimeMailSenderImpl mailSender = MailUtils.fetchMailSender(mailSenderManager, mailConfigId);
        MimeMessage mimeMessage;
        try {
            // Parsing against the chosen sender's own Session lets its properties apply to the
            // message; a parse failure is rethrown unchecked.
            mimeMessage = new MimeMessage(mailSender.getSession(), new ByteArrayInputStream(mimeMessageBean.getMimeMessage()));
        } catch (MessagingException e) {
            throw new RuntimeException(e);
        }
        mailSender.send(mimeMessage);
    }

}
