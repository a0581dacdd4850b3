package seltato;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

/**
 * Keeps pending e-mail validation tickets in memory only. The tickets map goes from secret to
 * ticket, and ticketKeys maps "secSignId orgId" to that secret, so each ID and org has at most one
 * pending ticket. run() drops expired tickets every five minutes.
 */
public class EmailAddressValidationTicketManager extends Thread
{
	/**
	 * Both maps are guarded by the lock on this map. They must always change together so that
	 * every key in ticketKeys names a secret present here.
	 */
	private final Map<String, EmailAddressValidationTicket> tickets;
	private final Map<String, String> ticketKeys;
	private final int ticketTimeoutSeconds;

	private SecPkiService secSignIdService;

	public  EmailAddressValidationTicketManager(RequestContext ctx, SecPkiService secSignIdService)
	{
		this.tickets = new HashMap<String, EmailAddressValidationTicket>();
		this.ticketKeys = new HashMap<String, String>();
		this.setName("EmailAddrVali-"+ThreadIds.idOf(this));
		this.secSignIdService = secSignIdService;

		ticketTimeoutSeconds = ctx.getConfig().getTicketTimeoutSeconds();
	}

	/**
	 * The ID and org are joined with a space, e.g. "alice 7". A null orgId gives "alice null".
	 */
	private static String ticketKey(String secSignId, Long orgId)
	{
		return secSignId + " " + orgId;
	}

	/**
	 * Creates an e-mail address validation ticket, if there isn't already
	 * one and sends it to the e-mail address.
	 *
	 * When the e-mail address is valid, the client is expected to respond
	 * with the received validation ticket.
	 *
	 * @return Status whether the e-mail has been sent successfully
	 */
	final boolean createValidationTicket(String emailAddress, SecSignID secSignIdObj, Connection dbConn) throws ServiceException
	{
		if (secSignIdObj == null)
		{
			throw new ServiceException("Cannot create an email validation ticket because secsign id is null");
		}
		Long orgId = secSignIdObj.getOrgId();
		
		// Lower-cased here, so the key and the stored ticket always carry the lower-case form of
		// the user name.
		String secSignId = secSignIdObj.getUserName().toLowerCase();
		// Checking if the ticket already exists
		synchronized (tickets)
		{
			if (ticketKeys.containsKey(ticketKey(secSignId, orgId)))
			{
				// In this case we can re-send an email, but only if
				// the e-mail address is still the same
				String ticketSecret = ticketKeys.get(ticketKey(secSignId, orgId));
				// This relies on ticketKeys and tickets being kept in step under the same lock.
				EmailAddressValidationTicket emailAddressValidationTicket = tickets.get(ticketSecret);

				// first remove expired e-mail address validation tickets
				if( emailAddressValidationTicket.isExpired() )
				{
					synchronized (tickets)
					{
						tickets.remove(ticketSecret);
						ticketKeys.remove(ticketKey(secSignId, orgId));
					}
					// proceed with the rest of the function so that a
					// new validation ticket is created
				}
				else
				{
					// remove e-mail address validation tickets that are
					// for a different e-mail address
					if( emailAddressValidationTicket.getEmailAddress().equals(emailAddress) )
					{
						Log.info("There already exists a validating ticket to validate the e-mail address '"
									+emailAddress+"' of SecSign ID '"+secSignId+"'.");
						// For an unexpired ticket with the same address, no new mail is sent and
						// true is returned as though it had been.
						return true;
					}

					else
					{
						tickets.remove(ticketSecret);
						ticketKeys.remove(ticketKey(secSignId, orgId));
						// proceed with the rest of the function so that a
						// new validation ticket is created
					}
				}
			}
		}

		// The lock is released from here on, so other ticket lookups are not blocked while the
		// profile is read and the mail is sent.
		Log.info("Creating a secret ticket to validate the e-mail address '"+emailAddress+"' of SecSign ID '"+
					secSignId+"'.");

		String ticketTimeoutStr = null;

		// Whole units, truncated: 1800 s gives "30 minutes", 5400 s gives "1 hour", 10800 s gives
		// "3 hours".
		if( ticketTimeoutSeconds > 60*60 ) {
			String hourStr = Long.toString( TimeUnit.SECONDS.toHours(ticketTimeoutSeconds) );
			if( ticketTimeoutSeconds >= 2*60*60 ) {
				ticketTimeoutStr = hourStr+" hours";
			} else {
				ticketTimeoutStr = hourStr+" hour";
			}
		} else {
			ticketTimeoutStr = TimeUnit.SECONDS.toMinutes(ticketTimeoutSeconds) +" minutes";
		}

		String ticketSecret = null;
		// 33 bytes is a multiple of 3, so Base64 gives exactly 44 characters with no '=' padding.
		// The secret is then made URL-safe so it can sit in the link path as is.
		byte[] secretBytes = JwtConfig.randomBytes(32 + 1);
		ticketSecret = new String( Base64Codec.encode(secretBytes, false), StandardCharsets.UTF_8 );

		ticketSecret = StringUtils.toUrlSafe(ticketSecret);
		
		
		HashMap<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("EMAIL_ADDRESS", emailAddress);
		placeholders.put("SECSIGNID", secSignId);
		
		// The trailing slash is stripped from the org's base URL so the path does not start with a
		// double slash.
		placeholders.put("CONFIRMATION_LINK",
				StringUtils.removeTrailing(OrgConfigService.getBaseUrl(orgId), "/")+"/rest/v1/Ticket"+"/"
						+"EmailConfirmation"+"/"+"V"+"/"
						+ticketSecret );

		placeholders.put("EMAIL_CONFIRMATION_TICKET_TIMEOUT_STR", ticketTimeoutStr);

		Log.info("Sending an e-mail to '"+emailAddress+
				"' in order to have the address confirmed by SecSign ID '"+secSignId+"'.");

		boolean sendSuccessful = false;

		// Get the profile and the user id of the SecSign ID
		IdProfile idProfile = null;
		UserId def = null;
		try {
			idProfile = secSignIdService.getIdProfile(secSignIdObj, dbConn);
			// The org of this user id, not orgId above, is what sendEmail receives.
			def = secSignIdService.getUserId(secSignIdObj, dbConn);
		} catch (SeltaToException e2) {
			Log.error(e2, "Cannot get SecSign ID or IdProfile from SecSign ID server database: "+e2.getMessage());
			throw new ServiceException("Cannot get SecSign ID or IdProfile from SecSign ID server database: "+e2.getMessage());
		}


		if( idProfile!=null )
		{
			try
			{
				sendSuccessful = secSignIdService.sendEmail(emailAddress, null,
																1,
																LanguageHandler.getId(idProfile.getLanguage()), placeholders, def.getOrgId(), dbConn);
			} catch (Exception e) {
				Log.error("Could not sent email with email address confirmation link: "+e.getMessage());
				Log.error(e, "Could not sent email with email address confirmation link: "+e.getMessage());
				// the exception text is human-readable and presentable to the user
				throw new ServiceException(e.getMessage());
			}
		}
		else {
			throw new ServiceException("No profile entry exists for the SecSign ID '"+secSignId+"' so no email address confirmation email can be send.");
			
		}
		
		// A ticket is stored only after a successful send. After a failed send a retry creates a
		// fresh secret. Any old ticket for another address was already removed above.
		if( sendSuccessful==true ) {

			EmailAddressValidationTicket emailAddressValidationTicket = new EmailAddressValidationTicket(
					secSignId, orgId, emailAddress, ticketTimeoutSeconds);

			synchronized (tickets) {
                tickets.put(ticketSecret, emailAddressValidationTicket);
                ticketKeys.put(ticketKey(secSignId, orgId), ticketSecret);
            }
		}
		
		return sendSuccessful;
	}
	
	/**
	 * Checks the e-mail address validation ticket of the server request.
	 *
	 * If the ticket is valid and not expired, the client's e-mail
	 * address is regarded as validated.
	 */
	final void checkValidationTicket(final String ticketSecret, Long orgId, InetAddress callerAddress,
		String callerHost, InetAddress serverLocalAdress, boolean isAdmin, Connection dbConn)
		throws ServiceException, SeltaToException
	{
		// Both arguments are required. A null throws NullPointerException, not ServiceException.
		Objects.requireNonNull(ticketSecret, "Cannot check email confirmation ticket. Email confirmation ticket is null.");
		Objects.requireNonNull(orgId, "Cannot check email confirmation ticket. OrgId is null.");
		
		final String secSignId;
		final EmailAddressValidationTicket emailAddrValiTicket;
		{
			// With this flag false, the ticket is only looked up, never removed here. It stays
			// until the cleanup thread drops it after expiry. A repeated check returns early
			// through isConfirmed.
			boolean deleteTicketFromList = false;

			synchronized( tickets )
			{
				if( deleteTicketFromList==true )
					emailAddrValiTicket = tickets.remove(ticketSecret);
				else
					emailAddrValiTicket = tickets.get(ticketSecret);
			}

			if( null==emailAddrValiTicket )
				throw new ServiceException(
						"There is no e-mail-address validation ticket with the secret "+ticketSecret);

			secSignId = emailAddrValiTicket.getSecSignId();

			if( deleteTicketFromList==true )
			{
				synchronized( tickets )
				{
					ticketKeys.remove(ticketKey(secSignId, emailAddrValiTicket.getOrgId()));
				}
			} else if (emailAddrValiTicket.isConfirmed()) {
				// email address already confirmed (given the ticket is still present), nothing else to do
				return;
			}
		}

		SecSignID secSignIdObj;
		IdProfile profile;
		try {
			secSignIdObj = secSignIdService.findSecSignId(secSignId, orgId, true, dbConn);
			profile = secSignIdService.getIdProfile(secSignIdObj, dbConn);
		} catch (SeltaToException | java.sql.SQLException e2) {
			Log.error(e2, "Cannot get SecSign ID or IdProfile from SecSign ID server database: "+e2.getMessage());
			throw new ServiceException("Cannot get SecSign ID or IdProfile from SecSign ID server database: "+e2.getMessage());
		}

		if( null==profile ) {
			throw new ServiceException(
					"No profile entry exists for the SecSign ID '"+secSignId+"' "+
					"whereas the received validation ticket tries to confirm the e-mail-address '"+
					emailAddrValiTicket.getEmailAddress()+"'.");
		}
		
		// check if the e-mail address is still the same
		String emailAddr = profile.getEmailAddress();
		// Compared against the profile's current address, so a ticket for an address that has
		// since been changed is refused.
		if( !emailAddrValiTicket.getEmailAddress().equals(emailAddr) )
		{
			throw new ServiceException(
					"The current e-mail address of the SecSign ID '"+secSignId+"' "+
					"is '"+emailAddr+"' whereas the received validation ticket tries to confirm the "+
					"e-mail-address '"+emailAddrValiTicket.getEmailAddress()+"'.");
		}

		Log.notice("Received a confirmation ticket for the e-mail address '"+emailAddr+"' of SecSign ID '"+secSignId+"'.");
		
		// The cleanup thread runs only every five minutes, so an expired ticket can still be
		// found. It is rejected here.
		if( emailAddrValiTicket.isExpired() )
		{
			throw new ServiceException(
					"The confirmation ticket for the e-mail address '"+
					emailAddr+"' of SecSign ID '"+secSignId+"' has expired already.");
		}

		secSignIdService.confirmEmailAddress(secSignIdObj, true, callerAddress, callerHost, serverLocalAdress, isAdmin, dbConn); 
		// Set only after confirmEmailAddress returns. If that call throws, the ticket stays
		// unconfirmed and can be used again until it expires.
		emailAddrValiTicket.markConfirmed();
	}

	/**
	 * Loops for the life of the process. An interrupt is only logged and the loop continues.
	 * Expired tickets can linger up to 300000 ms (5 minutes) past expiry.
	 */
	@Override
	public void run()
	{
		// remove all expired tickets here

		while(true)
		{
			try { Thread.sleep(5*60*1000); } catch (InterruptedException e)
			{
				Log.error("EmailAddressValidationTicketManager cleanup thread interrupted during sleep: "+e.getMessage());
			}

			int numRemovedTickets = 0;
			synchronized( tickets )
			{
				Iterator<Map.Entry<String, EmailAddressValidationTicket>> it = tickets.entrySet().iterator();
				while( it.hasNext() )
				{
					Map.Entry<String, EmailAddressValidationTicket> pair = it.next();
					if( pair.getValue().isExpired() )
					{
						it.remove();
						numRemovedTickets++;
						// The entry's value is still readable after it.remove(), so the matching
						// key is dropped and both maps stay in step.
						ticketKeys.remove(ticketKey(pair.getValue().getSecSignId(), pair.getValue().getOrgId()));
					}
				}
			}

			if( numRemovedTickets>0 )
				Log.debug("Removed "+numRemovedTickets+" expired e-mail address validation tickets from the map.");
		}
	}


	/**
	 * This subclass is a data hull that represents an ongoing
	 * e-mail address validation of a SecSign ID.
	 */
	private class EmailAddressValidationTicket
	{
		private Date expiryDate;
		private String secSignId;
		private String emailAddress;
		private boolean confirmed;
		private Long orgId;

		/**
		 * The constructor and initializes the different parameters and
		 * calculates the expiry date based on parameter expires_in
		 */
		public EmailAddressValidationTicket(String secSignId, Long orgId, String emailAddress, int expires_in)
		{
			Objects.requireNonNull(secSignId, "secSignId in EmailAddressValidationTicket constructor is null.");
			Objects.requireNonNull(emailAddress, "emailAddress in EmailAddressValidationTicket constructor is null.");
			Objects.requireNonNull(orgId, "orgId in EmailAddressValidationTicket constructor is null.");
			this.secSignId = secSignId;
			this.emailAddress = emailAddress;
			this.orgId = orgId;
			// The expiry counts from construction, which happens after the mail has been sent.
			expiryDate = DateParser.addSeconds(expires_in);
		}


		/**
		 * A ticket is still valid at the exact expiry instant and expired only after it.
		 */
		public boolean isExpired() { return new Date().after(expiryDate); }

		public String getSecSignId() { return secSignId; }

		public String getEmailAddress() { return emailAddress; }

		public void markConfirmed() { confirmed = true; }

		public boolean isConfirmed() { return confirmed; }

		public Long getOrgId() {
			return orgId;
		}
	}
}
