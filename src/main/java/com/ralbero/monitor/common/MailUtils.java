/*
 * Sends an HTML mail over SMTP. Host, port, sender and recipients must be set through the setters
 * before sendMail, and each send builds a new Session from them. A MessagingException is printed
 * and not rethrown, so sendMail returns normally even when no mail went out.
 */
package com.ralbero.monitor.common;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import java.util.Properties;

/**
 * 通过SMTP发送HTML邮件，收件人可用逗号分隔多个
 */
public class MailUtils {
    private String host;

    /**
     * Stays 25 unless setPort is called.
     */
    private int port = 25;

    private String from;

    private String to;

    public void sendMail(String subject, String content) {
        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", String.valueOf(port));
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            message.setFrom(new InternetAddress(from));
            // InternetAddress.parse splits the comma-separated to string, so
            // "dba@localhost,ops@localhost" gives two recipients.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            // The subject and the body are both declared UTF-8, so Chinese text such as the
            // monitor's subject survives the trip.
            message.setSubject(subject, "UTF-8");
            message.setContent(content, "text/html;charset=UTF-8");
            Transport.send(message);
        } catch (MessagingException e) {
            e.printStackTrace();
        }
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }
}
