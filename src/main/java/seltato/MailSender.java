package seltato;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import welroren.mail.SmtpHostPort;

public class MailSender
{
    /**
     * This method sends an e-mail to the specified SMTP mail host.
     * @param contentHtml the message text to include in the e-mail. It may contain HTML tags. If it contains an
     * "&lt;html" or "&lt;/html&gt;" tag and the mail host does not require plain text only, the e-mail is sent
     * with an HTML part and a plain text alternative. Otherwise it is sent as plain text
     * @param subject the subject of the e-mail
     * @param toAddresses the main recipient mail addresses separated by spaces, semicolons or commas
     * @param ccAddresses the optional mail addresses, which will receive a copy of the mail. These addresses are
     * separated by spaces, semicolons or commas
     * @param fromAddress the sender's e-mail address; it must not be <code>null</code>
     * @param senderName the optional name of the sender, which will appear in the e-mail
     * @param attachments optional list of 0 or more attachments; <code>null</code> entries are skipped. You may
     * specify <code>null</code> if there are no attachments
     * @param sendto the SMTP mail host to send the e-mail to. If it is <code>null</code> no mail is sent
     * @param connectionSettings optional settings to establish the connection to the mail host
     * @param msTimeout the maximum count of milliseconds to wait
     * @param msgTypeCode the message type to send
     * @return <code>true</code> if the mail was handed over to the mail host, or <code>false</code> if there is
     * no mail host, no recipient or the mail could not be sent
     * @throws ServiceException if the 'from' address is missing or the mail transport reports an error
     */
    public static boolean sendMail(
            String contentHtml, String subject,
            String toAddresses, String ccAddresses, String fromAddress, String senderName,
            NamedPayload[] attachments, SmtpHostPort sendto,
            ConnectionSettings connectionSettings, int msTimeout,
            int msgTypeCode) throws ServiceException
    {
        if (null == sendto)
        {
            Log.warn("Cannot send mail: missing secappserver.mail.admin.provider=...");
            return false;
        }

        if (null == fromAddress)
        {
            throw new ServiceException("Cannot send e-mail since the 'from' parameter is null.");
        }

        Log.trace("Preparing the MIME body of the e-mail to send.");

        try
        {
            // 0 = plain text, 1 = HTML
            int mimeType;
            if (Boolean.TRUE.equals(sendto.isSendPlainTextOnly()))
            {
                mimeType = 0;
                contentHtml = HtmlText.toPlainText(contentHtml);
            }
            else if ((contentHtml.contains("<html")) || (contentHtml.contains("</html>")))
            {
                mimeType = 1;
            }
            else
            {
                mimeType = 0;
            }

            MimeBodyPart bodyPart;
            if (mimeType == 1)
            {
                MimeMultipart alternative = new MimeMultipart(null, "alternative");

                byte[] bytes = MailTransport.prepareContent(HtmlText.toPlainText(contentHtml)).getBytes(StandardCharsets.UTF_8);
                MimeBodyPart part = new MimeBodyPart(null, 0, bytes, 1, null);
                part.setParent(alternative);
                alternative.addPart(part);

                bytes = MailTransport.prepareContent(contentHtml).getBytes(StandardCharsets.UTF_8);
                part = new MimeBodyPart(null, 1, bytes, 1, null);
                part.setParent(alternative);
                alternative.addPart(part);

                if ((null != attachments) && (attachments.length > 0))
                {
                    // Attachments follow:
                    bodyPart = alternative;
                }
                else
                {
                    MimeMultipart related = new MimeMultipart(null, "related");
                    related.addPart(alternative);
                    alternative.setParent(related);
                    bodyPart = related;
                }
            }
            else
            {
                byte[] bytes = MailTransport.prepareContent(contentHtml).getBytes(StandardCharsets.UTF_8);
                bodyPart = new MimeBodyPart(null, mimeType, bytes, 1, null);
            }

            if ((null != attachments) && (attachments.length > 0))
            {
                MimeMultipart multiPart = new MimeMultipart(null, "mixed");
                multiPart.addPart(bodyPart);
                bodyPart.setParent(multiPart);

                for (NamedPayload attachment : attachments)
                {
                    if (null != attachment)
                    {
                        byte[] b = attachment.getPayload();
                        String attachmentName = attachment.getName();
                        Log.trace("Attaching the file '" + attachmentName + "' of " +
                                (b == null ? "null" : Integer.toString(b.length)) +
                                " bytes to the e-mail to send.");
                        multiPart.addPart(
                                new MimeBodyPart(null, 4,
                                        b,
                                        2,
                                        attachmentName));
                    }
                }

                bodyPart = multiPart;
            }

            bodyPart = wrapBody(bodyPart);

            MailAddress fromMailAddress = new MailAddress(fromAddress);
            String fromB64Quoted = fromMailAddress.toEncodedString("utf-8");
            String fromMailAddressBracketed = '<' + fromMailAddress.getAddress() + '>';

            StringTokenizer st = new StringTokenizer(toAddresses, "\t\n\r\f ,;");
            List<MailAddress> toMailAddresses = new ArrayList<>();
            while (st.hasMoreTokens())
            {
                toMailAddresses.add(new MailAddress(null, st.nextToken()));
            }
            String[] toB64Quoted = new String[toMailAddresses.size()];
            for (int i = 0; i < toMailAddresses.size(); i++)
            {
                toB64Quoted[i] = toMailAddresses.get(i).toEncodedString("utf-8");
            }

            List<MailAddress> ccMailAddresses = new ArrayList<>();
            if (ccAddresses != null) {
                st = new StringTokenizer(ccAddresses, "\t\n\r\f ,;");
                while (st.hasMoreTokens())
                {
                    ccMailAddresses.add(new MailAddress(null, st.nextToken()));
                }
            }
            String[] ccB64Quoted = new String[ccMailAddresses.size()];
            for (int i = 0; i < ccMailAddresses.size(); i++)
            {
                ccB64Quoted[i] = ccMailAddresses.get(i).toEncodedString("utf-8");
            }

            String recipients[] = new String[toB64Quoted.length + ccB64Quoted.length];

            if (recipients.length < 1)
            {
                Log.error("Email cannot be sent, because it does not have any recipients.");
                return false;
            }

            for (int i = 0; i < toMailAddresses.size(); i++)
                recipients[i] = "<" + toMailAddresses.get(i) + ">";

            for (int i = 0; i < ccMailAddresses.size(); i++) {
                String recipient = "<" + ccMailAddresses.get(i) + ">";
                recipients[toB64Quoted.length+ i] = recipient;
            }

            MailTransport.send(fromMailAddressBracketed, recipients, sendto,
                    new MailMessage(fromB64Quoted, toB64Quoted, ccB64Quoted, senderName, subject, null, bodyPart),
                    connectionSettings, msTimeout, msgTypeCode);

            return true;

        }
        catch (MailException e)
        {
            throw new ServiceException(e.getErrorCode(), e.getMessage(), e);
        }
        catch (Exception e)
        {
            Log.exception(e);
            Log.error("Cannot send mail: " + e.getMessage());
            return false;
        }
    }

    /**
     * This method returns the body to send. It returns the body unchanged.
     * @param body the body to send
     * @return the body to send
     */
    protected static MimeBodyPart wrapBody(MimeBodyPart body)
    {
        return body;
    }
}
