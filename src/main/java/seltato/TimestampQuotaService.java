package seltato;

import java.sql.Connection;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import welroren.bo.EMailPattern;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.TimestampQuota;
import welroren.user.bo.IdProfile;
import welroren.user.bo.Person;
import welroren.user.bo.UserId;

/**
 * DAO for timestamp quotas. It also looks up an expiring quota's owner, person, SecSignID and
 * profile to mail an expiry warning.
 */
public class TimestampQuotaService extends AbstractDao<TimestampQuota> {

   public TimestampQuotaService(final RequestContext context, final DaoSettings settings) {
      super(context, settings);
   }

   @Override
   protected TimestampQuota create() {
      return new TimestampQuota();
   }

   /**
    * Finds all unexpired timestamp quotas with a remaining quota greater than 0
    * of a user and returns the least expiring quota of this user.
    * 
    * @param authenticatedUserId UserId ID of the (timestamp user) to find the valid quota of.  
    * @return Returns the valid timestamp quota of the user or null in case no valid quota.    
    * @throws ServiceException Thrown on error.
    */
   public TimestampQuota findValidQuota(final Long authenticatedUserId, final Connection conn)
         throws ServiceException {
      final List<TimestampQuota> resultList;
      try {
         // Find a valid timestamp quota of the user
         final TimestampQuota qry = new TimestampQuota();
         qry.setOwnerId(authenticatedUserId);
         qry.addSearchCondition("validUntil", Entity.GREATER_EQUAL, new Date());
         qry.addSearchCondition("remainingQuota", Entity.GREATER, Long.valueOf(0));
         // Ascending validUntil puts the soonest-expiring match first, so that is the quota
         // returned below.
         qry.setOrderBy("validUntil ASC");
         resultList = find(qry, conn);
      } catch (final Exception ex) {
         // Any failure of the query, checked or unchecked, becomes a ServiceException. Only the
         // cause's message is kept in the text.
         throw new ServiceException("Could not query the timestamp quotas of the authenticated timestamp user "
               + authenticatedUserId + " from the database: " + ex.getMessage());
      }
      // No matching quota is not an error. It logs a warning and returns null, so callers must
      // handle null.
      if (resultList.size() < 1) {
         Log.warn("The authenticated timestamp user " + authenticatedUserId + " does not have any valid quota.");
         return null;
      }
      return resultList.get(0);
   }

   /**
    * Sends an e-mail to users with a time-stamping quota that is about to expire. 
    * @param timestampQuota The time-stamping quota of the user.   
    * @param orgId The organisation ID.
    * @param conn DB connection to use.
    * @throws ServiceException Thrown on error.  
    */
   public void sendExpiryWarning(final TimestampQuota timestampQuota, final Long orgId, final Connection conn)
         throws ServiceException {
      final DataPermissionChecker dataPermissionChecker = new DataPermissionChecker(context, settings);
      final PersonDao personDao = new PersonDao(context, settings);
      final SecSignIdDao secSignIdDao = new SecSignIdDao(context, settings);
      String personLanguage = null; // Default value.

      // Integer division truncates toward zero. 36 hours left (129600000 ms) gives 1 day, and less
      // than a day left gives 0. A validUntil already in the past gives 0 or a negative count.
      final int daysUntilValidNotAfter = (int) ((timestampQuota.getValidUntil().getTime() - System.currentTimeMillis()) / 86400000); // ms to days

      // Get the UserId of the quota owner.
      final Long ownerId = timestampQuota.getOwnerId();
      final UserId userIdQry = new UserId();
      userIdQry.setId(ownerId);
      final List<UserId> resultList;
      try {
         resultList = dataPermissionChecker.find(userIdQry, conn);
      } catch (Exception ex) {
         Log.error(ex);
         throw new ServiceException("Could not read the UserId + " + ownerId
               + " who has a timestamp quota expiring on " + timestampQuota.getValidUntil() + ": " + ex.getMessage());
      }
      // Each lookup of owner, person and SecSignID must yield exactly one row. Zero or several
      // rows abort with a ServiceException before any mail is built.
      final int size = resultList.size();
      if (size != 1) {
         throw new ServiceException("Found " + size + " UserIds " + ownerId
               + " who has a timestamp quota expiring on "
               + timestampQuota.getValidUntil() + "Hence, cannot warn the user about the expiring timestamp quota.");
      }
      final UserId ownerUserId = resultList.get(0);

      // Get the Person of this user by its personId.
      final Person personQry = new Person();
      personQry.setId(ownerUserId.getPersonId());
      final List<Person> resultList2;
      try {
         resultList2 = personDao.find(personQry, conn);
      } catch (Exception ex) {
         Log.error(ex);
         throw new ServiceException("Could not read the Person of the UserId + " + ownerId
               + " who has a timestamp quota expiring on " + timestampQuota.getValidUntil() + ": " + ex.getMessage());
      }
      final int size2 = resultList2.size();
      if (size2 != 1) {
         throw new ServiceException("Found " + size2 + " Persons of the UserId + " + ownerId
               + " who has a timestamp quota expiring on " + timestampQuota.getValidUntil()
               + " instead of 1. Hence, cannot warn the user about the expiring timestamp quota.");
      }
      final String personEmail = resultList2.get(0).getEmail();
      // Without an address there is nowhere to send the warning, so this aborts too.
      if (null == personEmail) {
         throw new ServiceException("No e-mail address found of the Person of the UserId + " + ownerId
               + " who has a timestamp quota expiring on " + timestampQuota.getValidUntil()
               + ". Hence, cannot warn the user about the expiring timestamp quota.");
      }

      // Query the SecSignID of this user.
      final SecSignID secSignIdQry = new SecSignID();
      secSignIdQry.setUserIdId(ownerId);
      final List<SecSignID> resultList3;
      try {
         resultList3 = secSignIdDao.find(secSignIdQry, conn);
      } catch (Exception ex) {
         Log.error(ex);
         throw new ServiceException("Could not read the SecSignID of the UserId + " + ownerId
               + " who has a timestamp quota expiring on " + timestampQuota.getValidUntil() + ": " + ex.getMessage());
      }
      final int size3 = resultList3.size();
      if (size3 != 1) {
         throw new ServiceException("Found " + size3 + " SecSignIDs of the UserId + " + ownerId
               + " who has a timestamp quota expiring on " + timestampQuota.getValidUntil()
               + " instead of 1. Hence, cannot warn the user about the expiring timestamp quota.");
      }
      final String userName = resultList3.get(0).getUserName();

      // Query the ID profile to look up the personal language setting of the user.
      final IdProfileDao profQryDao = new IdProfileDao(context, settings);
      final List<IdProfile> profiles;
      try {
         final IdProfile profQry = new IdProfile();
         profQry.setUserIdId(ownerUserId.getId());
         profiles = profQryDao.find(profQry, conn);
      } catch (Exception ex) {
         Log.error(ex);
         throw new ServiceException("Could not look up the ID profile of the userIdId " + ownerUserId.getId()
               + " of the from the database to remind about the expiring timestamp quota.");
      }
      final int profCount = profiles.size();
      // Unlike the lookups above, a missing or ambiguous profile is tolerated. personLanguage
      // stays null and the default language is used.
      if (profCount != 1) {
         Log.warn("There are " + profCount + " ID profiles instead of 1 for the userIdId " + ownerUserId.getId()
               + " in the database. Hence, cannot read a user specific language for the reminder about an expiring timestamp quota.");
      } else {
         final IdProfile profile = profiles.get(0);
         personLanguage = profile.getLanguage();
      }

      // This falls back to the request context's default locale when no profile was found or the
      // profile has no language. The same language selects the date format and the mail template
      // language.
      final String language = personLanguage == null ? (RequestContext.getInstance().getLocale()).getLanguage()
            : personLanguage;
      // FULL date and time styles spell out weekday and month in the chosen language for
      // VALID_NOT_AFTER.
      final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale
            .forLanguageTag(language));
      final String idServerURL = OrgConfigService.getBaseUrl(orgId);

      // E-mail fields to replace: %USER_NAME%, %DAYS_TO_EXPIRY%, %VALID_NOT_AFTER%, %REMAINING_QUOTA%, %ID_SERVER_URL%
      final Map<String, String> replacementMap = new HashMap<String, String>();

      replacementMap.put("USER_NAME", userName);
      replacementMap.put("DAYS_TO_EXPIRY", Integer.toString(daysUntilValidNotAfter));
      replacementMap.put("VALID_NOT_AFTER", df.format(timestampQuota.getValidUntil()));
      replacementMap.put("REMAINING_QUOTA", timestampQuota.getRemainingQuota().toString());
      replacementMap.put("ID_SERVER_URL", idServerURL);

      final Integer languageId = Integer.valueOf(LanguageHandler.getId(language));
      final OrgAccessService orgService = (RequestContext.getInstance()).getAuthService();
      // Only a SecPkiService can build and send the mail. Any other auth service aborts before
      // anything is sent.
      if (!(orgService instanceof SecPkiService)) {
         throw new ServiceException(
               "Cannot send e-mails to remind about expiring timestamp quotas because the mobile authentication service is not available.");
      }
      final SecPkiService mobileAuthService = (SecPkiService) orgService;
      try {
         // 50 is the ID of the mail template reminding about an expiring timestamp quota.
         final EMailPattern pattern = mobileAuthService.createMailPattern(50, languageId.intValue(), replacementMap, null, orgId, conn);
         mobileAuthService.sendMail(personEmail, null, pattern.getSubject(), pattern.getBody(), true);
      } catch (final Exception ex) {
         throw new ServiceException("Could not send an e-mail to remind about an expiring timestamp quota: "
               + ex.getMessage());
      }
   }
}
