package seltato;

import java.sql.Connection;

/**
 * Receives each mail that the SMTP server accepted.
 */
public interface MailHandler
{
	/**
	 * @param from the envelope sender
	 * @param userID the user the mail belongs to, or null
	 * @param to the envelope recipients
	 * @param mailContent the mail as received, header and body
	 * @param conn the database connection to work in
	 */
	void onMailReceived(String from, Long userID, String[] to, byte[] mailContent, Connection conn) throws ServiceException;

	/**
	 * Checks the login that an SMTP client gave with AUTH.
	 * @return the ID of the authenticated user, or null if the login is wrong
	 */
	Long authenticateSmtpUser(String userName, String password, Connection conn) throws ServiceException;
}
