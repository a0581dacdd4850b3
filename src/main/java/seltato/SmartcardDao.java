package seltato;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailPattern;
import welroren.ca.certmanage.bo.Smartcard;
import welroren.ca.certmanage.bo.SmartcardUserCrt;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserCertificate;

/**
 * Data access for Smartcard records, built on AbstractDao's template-based find and update.
 */
public class SmartcardDao extends AbstractDao<Smartcard>
{
	
	public SmartcardDao( RequestContext context, DaoSettings settings)
	{
		super( context, settings);
	}
	
	@Override
	protected Smartcard create()
	{
		return new Smartcard();
	}
	
	
	/**
	 * Sends the owner of one smartcard an e-mail inviting them to renew its certificates. The
	 * steps run in a fixed order: load the card, the owner's SecSign ID and ID profile, require a
	 * verified e-mail, find the earliest certificate expiry, check the owner in LDAP, store a new
	 * ticket, send the mail, then write history. Every check runs before the ticket is stored, so
	 * a rejected owner gets no ticket. Any failed step throws RestException.
	 */
	public void sendRenewalInvitation( Long smartcardId, RequestContext requestContext, Long orgId, Connection connection) throws RestException, ServiceException
	{
		Log.info( "Sending a renewal invitation e-mail to the owner of the smartcard with ID " + smartcardId +".");
		
		Smartcard smartcard = new Smartcard();
		smartcard.setId( smartcardId);
		List<Smartcard> smartcardList;
		
		try
		{
			smartcardList = find( smartcard, connection);
		}
		catch( Exception e)
		{
			throw new RestException( "Cannot look up the smartcard with ID '" + smartcardId + "' from the database to send a renewal invitation: " + e.getMessage(), 500);
		}

		int smartcardCount = smartcardList.size();
		// Zero matches and duplicate rows are both rejected with 404.
		if( smartcardCount != 1)
		{
			throw new RestException( "Found " + smartcardCount + " instances of the smartcard with ID '" + smartcardId + "' in the database to send a renewal invitation.", 404);
		}
		
		Smartcard smartcard2 = smartcardList.get( 0);
		
		
		SecSignIdDao secSignIdDao = new SecSignIdDao( requestContext, null);
		SecSignID secsignId = null;
		try
		{
			secsignId = secSignIdDao.findByUserIdId( smartcard2.getUserIdId(), connection);
		}
		catch( Exception e)
		{
			Log.error( e);
			throw new RestException( "Could not look up the SecSign ID of the smartcard with ID '" + smartcardId + "' from the database to send a renewal invitation: " + e.getMessage(), 500);
		}
		
		IdProfileDao idProfileDao = new IdProfileDao( requestContext, null);
		
		List<IdProfile> profileList;
		try
		{
			IdProfile idProfile = new IdProfile();
			idProfile.setUserIdId( smartcard2.getUserIdId());
			profileList = idProfileDao.find( idProfile, connection);
		}
		catch( Exception e)
		{
			Log.error( e);
			throw new RestException( "Could not look up the ID profile of the smartcard owner's userIdId " + smartcard2.getUserIdId() + " from the database to send a renewal invitation.", 500);
		}
		
		int profileCount = profileList.size();
		// The e-mail address comes from this single profile, so zero or several profiles are an
		// error.
		if( profileCount != 1)
		{
			throw new RestException( "There are " + profileCount + " ID profiles instead of 1 for the userIdId " + smartcard2.getUserIdId() + " in the database. Hence, cannot look-up the user's e-mail address for the smartcard renewal invitation.", 500);
		}
		IdProfile idProfile = profileList.get( 0);
		
		String language = idProfile.getLanguage();
		String emailAddress = idProfile.getEmailAddress();
		boolean emailAddressVerifd = idProfile.getEmailAddressVerifd();
		// Only a verified address receives the invitation.
		if( !emailAddressVerifd)
		{
			throw new RestException( "The e-mail address of the userIdId " + smartcard2.getUserIdId() + " in the database has not been verified yet. Hence, cannot send the smartcard renewal invitation.", 500);
		}
		
		// A profile without a language falls back to the globally configured language.
		String effectiveLanguage = ( null != language) ? language : RequestContext.getServices().getSettings().getLanguage();
		
		
		List<UserCertificate> userCertificateList = findCertificates( smartcardId, requestContext, connection);
		
		// Keeps the earliest expiry across all certificates on the card, which feeds
		// DAYS_TO_EXPIRY. A certificate that fails to parse aborts the invitation.
		Date earliestExpiryDate = null;
		for( UserCertificate userCertificate : userCertificateList)
		{
			CertificateParser certificateParser;
			try
			{
				certificateParser = new CertificateParser( userCertificate.getCertificate());
			}
			catch( Exception e)
			{
				Log.error( e);
				throw new RestException( "Cannot parse the certificate " + userCertificate.getHashCertificate()
											+ " belonging to the smartcard with ID " + smartcard2.getUserIdId()
											+ " in the database. Hence, cannot send the smartcard renewal invitation.", 500);
			}
			
			Date certificateExpiryDate = certificateParser.getExpiryDate();
			
			if( null == earliestExpiryDate)
			{
				earliestExpiryDate = certificateExpiryDate;
			}
			else
			{
				boolean certificateExpiresEarlier = certificateExpiryDate.before( earliestExpiryDate);
				if( certificateExpiresEarlier)
				{
					earliestExpiryDate = certificateExpiryDate;
				}
			}
		}
		
		
		Long extLdapDirId = idProfile.getExtLdapDirId();
		// The profile's LDAP directory decides where the owner's account state is looked up.
		// Without it the request is rejected with 400.
		if( null == extLdapDirId)
		{
			throw new RestException( "Cannot generate a smarcard renewal invitation for the smartcard owner '" + secsignId.getUserName() + "'"
										+ " since the current user has not been logged in via LDAP. Hence, it is unknown at which LDAP server"
										+ " the smartcard owner should be looked up.", 400);
		}
		
		
		ExtLdapDirDao ldapConnectionFactory = new ExtLdapDirDao( RequestContext.getServices(), null);
		LdapProfileChecker ldapProfileChecker = new LdapProfileChecker( RequestContext.getServices(), null);
		LdapConnector ldapConnector;
		boolean ldapProfileValid;
		
		try
		{
			boolean allowImplicitDirId = true;
			ldapConnector = ldapConnectionFactory.createConnector( extLdapDirId, orgId, allowImplicitDirId, connection);
			ldapProfileValid = ldapProfileChecker.checkProfile( ldapConnector.getExtLdapDirId(), 5, connection);
		}
		catch( Exception e)
		{
			Log.error( e);
			throw new RestException( "Cannot generate a smarcard renewal invitation for the smartcard owner '" + secsignId.getUserName() + "'"
										+ " since no LDAP connectors could be established to get profile data: " + e.getMessage(), 500, e);
		}
		
		if( !ldapProfileValid)
		{
			throw new RestException( "Cannot generate a smarcard renewal invitation for the smartcard owner '" + secsignId.getUserName() + "'"
										+ " since the LDAP connector is not configured to read user profile data.");
		}
		
		// Runs before the ticket is stored, so a disabled account never gets a new renewal ticket.
		boolean isUserDisabled = ldapConnector.isAccountDisabled( secsignId.getUserName());
		if( isUserDisabled)
		{
			throw new RestException( "The smartcard owner cannot be invited to renew the certificates on his smartcard"
										+ " since the owner username '" + secsignId.getUserName() + "' is disabled in the Active Directory.", 500);
		}
		Log.info( "The smartcard owner's username '" + secsignId.getUserName() + "' is not disabled in the Active Directory."
					+ " So an e-mail invitation for a certificate renewal can be sent.");
		
		
		if( null == earliestExpiryDate)
		{
			throw new RestException( "The smartcard with ID '" + smartcardId + "' has no certificates in the database. Hence, cannot send the smartcard renewal invitation.", 500);
		}
		// Converts milliseconds to whole days, truncated toward zero: 36 hours left gives 1 and 20
		// hours gives 0. An expiry up to a day in the past also gives 0, and older ones go
		// negative.
		int daysToExpiry = (int) ((earliestExpiryDate.getTime() - System.currentTimeMillis()) / 86400000);
		
		// The ticket's hash is stored on the smartcard record with the current time and carried by
		// the history entry, while only the e-mail carries the plain ticket.
		String renewalTicket = RandomTokenGenerator.generateToken();
		String renewalTicketHash = StringUtils.hash( renewalTicket);
		
		Smartcard smartcardComponent = new Smartcard();
		smartcardComponent.setTicketDate( new Date());
		smartcardComponent.setTicket( renewalTicketHash);
		
		Smartcard whereClause = new Smartcard();
		whereClause.setId( smartcardId);
		
		long recordCount;
		try
		{
			recordCount = update( smartcardComponent, whereClause, connection);
		}
		catch( Exception e)
		{
			throw new RestException( "Could not save the renewal ticket of the smartcard with ID '" + smartcardId + "' in the database to send a renewal invitation: " + e.getMessage(), 500);
		}
		
		// Anything but exactly one changed row aborts before the e-mail is sent.
		if( recordCount != 1)
		{
			throw new RestException( "Changed " + recordCount + " instances of the smartcard with ID '" + smartcardId + "' in the database instead of 1. Cannot send a renewal invitation.", 500);
		}
		
		// The macro names are the placeholders filled into the e-mail pattern looked up below.
		String idServerUrl = OrgConfigService.getBaseUrl( orgId);
		Map<String,String> macros = new HashMap<String,String>();
		macros.put("USER_NAME", secsignId.getUserName());
		macros.put("DAYS_TO_EXPIRY", Integer.toString( daysToExpiry));
		macros.put("SMARTCARD_SERIAL_NUMBER", smartcard2.getSerialNumber());
		macros.put("RENEWAL_AUTH_CODE", renewalTicket);
		macros.put("ID_SERVER_URL", idServerUrl);
		
		int languageId = LanguageHandler.getId( effectiveLanguage);

		OrgAccessService accessService = RequestContext.getServices().getMobileAuthService();
		// Only a SecPkiService is used to look up patterns and send mail. Any other service, and
		// null, is rejected.
		if( !(accessService instanceof SecPkiService))
		{
			throw new RestException( "Cannot send e-mail invitations to renew smartcard certificates"
										+ " because the mobile authentication service is not available.", 500);
		}
		SecPkiService secPkiService = (SecPkiService) accessService;
		
		try
		{
			// This runs after the ticket is stored. If sending fails, the stored ticket remains
			// unless the caller rolls back the connection.
			EMailPattern eMailPattern = secPkiService.createMailPattern( 55,
																			languageId,
																			macros,
																			null,
																			orgId,
																			connection);
			
			secPkiService.sendMail( emailAddress, null, eMailPattern.getSubject(), eMailPattern.getBody(), true);
		}
		catch( Exception e)
		{
			throw new RestException( "Could not send an e-mail invitation to renew smartcard certificates: " + e.getMessage(), 500);
		}
		
		SmartcardHistoryDao smartcardHistoryDao = new SmartcardHistoryDao( RequestContext.getServices(), null);
		try
		{
			// History records the ticket hash and the acting user. A failure here is reported as
			// an error even though the e-mail has already been sent.
			smartcardHistoryDao.saveHistory( smartcardId, 3, smartcard2.getUserIdId(), getCurrentUser().getId(), null, "Renewal ticket " + renewalTicketHash, connection);
		}
		catch( Exception e)
		{
			throw new RestException( "Could not store the renewal e-mail link in the smartcard event history: " + e.getMessage(), 500);
		}
	}
	
	
	/**
	 * Finds the certificates stored on an existing smartcard from the database.
	 * 
	 * @param smartcardId Determines the smartcard.
	 * @param requestContext Used to access the certificate DAO.
	 * @param connection The database connection for the certificate database lookup.
	 * @return Returns the list of certificate records stored on the smartcard.
	 * @throws RestException Signals that the certificates could not be read.
	 */
	public static @NotNull List<UserCertificate> findCertificates( Long smartcardId, RequestContext requestContext, Connection connection) throws RestException
	{
		// Create a sub-query which selects the foreign entity's key value for the primary key value:
		SmartcardUserCrt smartcardCertSubquery = new SmartcardUserCrt();
		smartcardCertSubquery.setColumnId( Long.valueOf( 1L));
		
		// Create the condition which is used to select the foreign entity key value via sub-query from the primary key value:
		SmartcardUserCrt smartcardCertCondition = new SmartcardUserCrt();
		smartcardCertCondition.setSmartcardId( smartcardId);
		smartcardCertCondition.setTableName( "SmartcardUserCrt");
		smartcardCertCondition.setSubquery( smartcardCertSubquery);
		
		// Add this sub-query to the lookup entity:
		UserCertificate certificateTemplate = new UserCertificate();
		try
		{
			// Adds an IN condition so that only certificates whose HASHCERTIFICATE matches the
			// SmartcardUserCrt sub-query for this smartcard are found.
			certificateTemplate.addPatternCondition( "HASHCERTIFICATE", Entity.IN, smartcardCertCondition);
		}
		catch( Exception e)
		{
			throw new RestException( "Cannot add IN condition to read the certificates of the smartcard with ID '"
										+ smartcardId + "' from the database: " + e.getMessage(), 500);
		}
		
		// Finally, search the certificates in the database which are assigned to the smartcard with the given ID:
		CertificateDao certificateDao = new CertificateDao( requestContext, null);
		try
		{
			return certificateDao.find( certificateTemplate, connection);
		}
		catch( Exception e)
		{
			throw new RestException( "Cannot read the certificates of the smartcard with ID '" + smartcardId + "' from the database: " + e.getMessage(), 500);
		}
	}
	
	
	/**
	 * Opens the sign unit of a soft sign unit: its private key with its certificate.
	 * 
	 * @return the sign unit, or null if the soft sign unit holds no private key or no certificate.
	 * @throws ServiceException Signals that the key or the certificate cannot be read.
	 */
	public SignUnit findSignUnit( SoftSignUnit softSignUnit, Connection connection) throws ServiceException
	{
		if( null == softSignUnit.getPrivateKey() || null == softSignUnit.getCertificate())
			return null;
		try
		{
			return new SignUnit( softSignUnit.getPrivateKey().toPrivateKey(),
									new CertificateParser[] { new CertificateParser( softSignUnit.getCertificate()) });
		}
		catch( Exception e)
		{
			throw new ServiceException( "Cannot open the sign unit of the soft sign unit with ID " + softSignUnit.getId() + ": " + e.getMessage());
		}
	}
	
	
	/**
	 * Looks for all smartcards and converts all their UTF-8 serial numbers to hex serial numbers.
	 * 
	 * @param connection The database connection for the update.
	 * @throws SQLException Signals a low-level database error.
	 * @throws ServiceException Signals an error to update exactly 1 record.
	 */
	public void convertSerialNumbersToHex( Connection connection) throws SQLException, ServiceException, DatabaseException
	{
		// Create a component to find smartcards:
		Smartcard smartcardTemplate = new Smartcard();
		smartcardTemplate.setRequestedFields( new String[] { "scmodel"});
		
		List<Smartcard> smartcardList = find( smartcardTemplate, connection);
		
		if( smartcardList.isEmpty())
		{
			// There are no smartcards. So we have nothing to do in the following.
		}
		else
		{
			for( Smartcard smartcard : smartcardList)
			{
				// Check if the smartcard has a serial number:
				String smartcardSerialnumber = smartcard.getSerialNumber();
				
				// Only 16-character values are converted. Sixteen ASCII characters encode to 32
				// hex characters, so rows converted on an earlier run are skipped. For example,
				// "ABCDEFGH12345678" becomes "41424344454647483132333435363738". Non-ASCII
				// characters take several UTF-8 bytes and give longer output.
				if( (null == smartcardSerialnumber) || (smartcardSerialnumber.length() != 16))
				{
					// The smartcard has a serial number having the wrong length. So we keep the smartcard unchanged.
				}
				else
				{
					// The smartcard has a serial number whose length is 16 characters. So we assume a UTF-8 serial number which must be converted to a hex serial number.
					Log.info( "Will convert the smartcard ID " + smartcard.getId() + ", serial number " + smartcardSerialnumber + " to hex.");
					
					// Convert the UTF-8 serial number to a hex serial number and update it in the database:
					String newSerialnumber = HexEncoder.encode( smartcardSerialnumber.getBytes( StandardCharsets.UTF_8));
					
					Log.info( "Converting the smartcard ID " + smartcard.getId() + ", serial number " + smartcardSerialnumber + " to hex " + newSerialnumber + ".");
					
					Smartcard whereClause = new Smartcard();
					whereClause.setId( smartcard.getId());
					
					Smartcard smartcardComponent = new Smartcard();
					smartcardComponent.setSerialNumber( newSerialnumber);
					
					long updateCount = update( smartcardComponent, whereClause, connection);
					
					// Rows converted before a failing row stay updated, and the exception stops
					// the remaining rows.
					if( 1 != updateCount)
					{
						throw new ServiceException( "The replacement of the smartcard ID " + smartcard.getId() + ", serial number " + smartcardSerialnumber + " to hex " + newSerialnumber + " has updated " + updateCount + " rows instead of 1.");
					}
				}
			}
			Log.info( "Finished the replacement of all UTF-8 smartcard serial numbers to hex encoding.");
		}
	}
}
