/*
 * Manages users' signature entries, which hold either image data or text depending on their type,
 * and emails reminders to users who still lack a fixed one. Lookups, counts and deletes build a
 * SigImg pattern with the user, type, ID or fixed flag set and pass it to the AbstractDao query
 * methods. Each public method that takes a key rejects a null one with ServiceException first. The
 * reminder run checks the organisation's workflow settings, finds long-active users without a
 * fixed entry, filters them by their reminder history, then mails and records each one.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.bo.Schedule;
import welroren.bo.SigImg;
import welroren.user.bo.ActiveUser;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserReminder;
import welroren.workflow.bo.WorkflowConf;

public class SignatureImageService extends AbstractDao<SigImg> {

    public SignatureImageService(RequestContext requestContext, DaoSettings daoSettings) {
        super(requestContext, daoSettings);
    }

    @Override
    protected SigImg create() {
        return new SigImg();
    }


    /**
     * Returns every entry of the user, of any type.
     */
    public List<SigImg> getUserSignatureImages(Long userId, Connection con)
            throws ServiceException, SQLException {

        if (userId == null) {
            throw new ServiceException("Cannot get signature images for user. UserIdId is null.");
        }

        SigImg sigImagePattern = new SigImg();
        sigImagePattern.setUserIdId(userId);

        return findByPattern(sigImagePattern, con);
    }


    /**
     * Same query narrowed to one type; both IDs are required.
     */
    public List<SigImg> getUserSignatureImages(Long userId, Integer typeId, Connection con)
            throws ServiceException, SQLException {

        if (userId == null) {
            throw new ServiceException("Cannot get signature images for user of type. UserIdId is null.");
        }

        if (typeId == null) {
            throw new ServiceException("Cannot get signature images for user of type. SigImgTypeId is null.");
        }

        SigImg sigImagePattern = new SigImg();
        sigImagePattern.setUserIdId(userId);
        sigImagePattern.setSigImgTypeId(typeId);

        return findByPattern(sigImagePattern, con);
    }


    /**
     * Counts the user's entries that have the fixed flag set, of any type; one or more gives true.
     */
    public boolean hasFixedSignatureImage(Long userId, Connection con)
            throws ServiceException, SQLException {

        if (userId == null) {
            throw new ServiceException("Cannot check if the user has a set fixed signature image. UserIdId is null.");
        }

        SigImg sigImagePattern = new SigImg();
        sigImagePattern.setUserIdId(userId);
        sigImagePattern.setFixed(Boolean.TRUE);
        return count(sigImagePattern, con) > 0;
    }


    /**
     * Only type 1 entries are considered. Sorting by dateCreated descending puts the newest first,
     * and an empty result gives null instead of an exception.
     */
    public SigImg getNewestSignatureImage(Long userId, Connection con)
            throws ServiceException, SQLException {

        if (userId == null) {
            throw new ServiceException("Cannot get newest signature image for user. UserIdId is null.");
        }

        SigImg sigImagePattern = new SigImg();
        sigImagePattern.setUserIdId(userId);
        sigImagePattern.setSigImgTypeId(Integer.valueOf(1));
        sigImagePattern.setOrderBy("dateCreated DESC");
        List<SigImg> sigImages = findByPattern(sigImagePattern, con);
        if (sigImages.isEmpty()) {
            return null;
        }

        return sigImages.get(0);
    }


    /**
     * The null check turns a missing ID into ServiceException before getById runs.
     */
    public SigImg getSignatureImage(Long sigImgId, Connection con)
            throws ServiceException, SQLException {

        if (sigImgId == null) {
            throw new ServiceException("Cannot get signature image. SigImgId is null.");
        }

        return getById(sigImgId, con);
    }


    /**
     * Deletes by ID and insists that exactly one row was removed. Zero throws not found, and more
     * than one also throws, but only after the delete statement has already run.
     */
    public void deleteSignatureImage(Long sigImgId, Connection con)
            throws ServiceException, SQLException {

        if (sigImgId == null) {
            throw new ServiceException("Cannot delete signature image. SigImgId is null.");
        }

        SigImg sigImgPattern = new SigImg();
        sigImgPattern.setSigImgId(sigImgId);

        long count = deleteByPattern(sigImgPattern, con);
        if (count == 0) {
            throw new ServiceException("Signature image with ID '" + sigImgId + "' not found.");
        }
        if (count > 1) {
            throw new ServiceException("Deleted " + count + " signature images with ID '" + sigImgId + "'. Must be exactly 1!");
        }
    }


    /**
     * Removes all entries of the user regardless of type or fixed flag, and returns how many were
     * deleted.
     */
    public long deleteUserSignatureImages(Long userId, Connection con)
            throws ServiceException, SQLException {

        if (userId == null) {
            throw new ServiceException("Cannot delete signature images of a user. UserIdId is null.");
        }

        SigImg sigImgPattern = new SigImg();
        sigImgPattern.setUserIdId(userId);
        long count = deleteByPattern(sigImgPattern, con);
        Log.debug("Deleted " + count + " signature images of user with ID '" + userId + "'.");
        return count;
    }


    /**
     * Removes only the user's entries of the given type; the deleted count is logged, not
     * returned.
     */
    public void deleteUserSignatureImagesOfType(Long userId, Integer typeId, Connection con)
            throws ServiceException, SQLException {

        if (userId == null) {
            throw new ServiceException("Cannot delete signature images of a user with a certain type. " +
                            "UserIdId is null.");
        }

        if (typeId == null) {
            throw new ServiceException("Cannot delete signature images of a user with a certain type. " +
                            "SigImgTypeId is null.");
        }

        SigImg sigImgPattern = new SigImg();
        sigImgPattern.setUserIdId(userId);
        sigImgPattern.setSigImgTypeId(typeId);

        long count = deleteByPattern(sigImgPattern, con);
        Log.debug("Deleted " + count + " signature images with type '" + typeId + "' of user with ID '" +
                userId + "'.");
    }


    /**
     * Shortcut for a non-fixed type 1 entry without text.
     */
    public SigImg addSignatureImage(
            Long userId,
            byte[] image,
            Long orgId,
            Connection con) throws ServiceException, SQLException {

        return addSignatureImage(userId, image, null,
                1, false, orgId, con);
    }



    /**
     * Validates the input against the type, then inserts a new row dated now and returns the same
     * object that was inserted.
     */
    public SigImg addSignatureImage(
            Long userId,
            byte[] image,
            String text,
            int typeId,
            boolean fixed,
            Long orgId,
            Connection con) throws ServiceException, SQLException {

        if (userId == null) {
            throw new ServiceException("Cannot add signature for user. Useridid is null.");
        }
        // Types 1 and 3 need image data, and types 2 and 4 need non-empty text; for example, type
        // 2 with empty text throws. A type in neither group passes both checks.
        if (SignatureImageTypeService.isImageType(typeId) && image == null) {
            throw new ServiceException("Cannot add signature for user. Signature image data is null.");
        }
        if (SignatureImageTypeService.isTextType(typeId) && StringUtils.isEmpty(text)) {
            throw new ServiceException("Cannot add signature for user. Signature text is null.");
        }

        SigImg sigImgPattern = new SigImg();
        sigImgPattern.setUserIdId(userId);
        sigImgPattern.setSigImgTypeId(typeId);
        sigImgPattern.setDateCreated(new Date());
        sigImgPattern.setFixed(fixed);
        sigImgPattern.setOrgId(orgId);
        // Only one payload is stored: image types keep the bytes and drop the text, while every
        // other type keeps the text and drops the image.
        if (SignatureImageTypeService.isImageType(typeId)) {
            sigImgPattern.setImageData(image);
        } else {
            sigImgPattern.setText(text);
        }

        try {
            insert(sigImgPattern, con);
            return sigImgPattern;
        } catch (DatabaseException ex) {
            throw new ServiceException("Cannot add signature image for user: " + ex.getMessage(), ex);
        }
    }


    /**
     * Reads the licence flag for the reminder feature; when it is off, the fact that the reminder
     * thread is disabled is logged at info level.
     */
    public boolean isFixedSignatureReminderEnabled() {

        boolean enabled = requestContext.getLicence().isFixedSignatureReminderLicensed();
        if (!enabled) {
            Log.info(
                    "Missing users fixed signature image reminder thread not started, because it " +
                            "is disabled in the licence.");
        }
        return enabled;
    }


    /**
     * Reminds users of the schedule's organisation who lack a fixed entry. Each early return below
     * ends the run quietly when the workflow settings are missing or switch the feature off.
     */
    public void sendMissingFixedSignatureReminders(Schedule schedule, Connection con)
            throws ServiceException, SQLException, DatabaseException {

        Long orgId = schedule.getOrgId();
        WorkflowConf workflowConfig =
                new WorkflowConfLoader(requestContext, daoSettings).loadByOrgId(orgId, con);
        if (workflowConfig == null) {
            Log.debug("Cannot check for missing users fixed signatures images is disabled. " +
                            "WorkflowConfig is null.");
            return;
        }
        if (!workflowConfig.getBoolean("fixed_signature_image_enabled")) {
            Log.debug(
                    "Checking for missing users fixed signatures images is disabled in the workflow " +
                            "settings.");
            return;
        }
        // The activation age and the reminder limit must both be at least 1; zero or a negative
        // value skips the whole run.
        if (workflowConfig.getInt("fixed_signature_images_activated_from_days") < 1) {
            Log.debug("The users shall not be checked on missing users fixed signatures images.");
            return;
        }
        if (workflowConfig.getInt("fixed_signature_images_activated_from_days_reminder") < 1) {
            Log.debug("The users shall not be reminded on missing users fixed signatures images.");
            return;
        }

        // Users qualify once their status changed at least this many days ago; with 14 configured,
        // a user whose status changed 10 days ago is not selected yet.
        Date minActivationDate = DateParser.addDaysToNow(-1 *
                workflowConfig.getInt("fixed_signature_images_activated_from_days"));

        ActiveUserLoader activeUserLoader = new ActiveUserLoader(requestContext, daoSettings);
        ActiveUser activeUser = new ActiveUser();
        activeUser.setOrgId(orgId);
        activeUser.addPatternCondition("statusChangeDate", Entity.LESS_EQUAL,
                minActivationDate);

        SigImg sigImageSubPattern = new SigImg();
        sigImageSubPattern.setUserIdId(Long.valueOf(1L));

        // users that have no fixed signature image
        SigImg sigImagePattern = new SigImg();
        sigImagePattern.setFieldSelection(sigImageSubPattern);
        sigImagePattern.setTableName(
                "SigImg");
        sigImagePattern.setTableNames(new String[]{"SigImg"});
        sigImagePattern.setFixed(true);
        // NOT IN compares userIdId against the sub-pattern query over the SigImg table limited to
        // fixed rows, combined with the organisation and status date conditions.
        activeUser.addPatternCondition("userIdId", Entity.NOT_IN, sigImagePattern);

        List<ActiveUser> activeUsersWithoutSet = activeUserLoader.findByPattern(activeUser, con);

        if (activeUsersWithoutSet.isEmpty()) {
            return;
        }

        IdProfileDao idProfileService = new IdProfileDao(requestContext, daoSettings);

        // A last reminder later than this point, that is within the past 24 hours, causes the user
        // to be skipped.
        Date lastReminderMinDate = DateParser.addDaysToNow(-1);
        // The second day-named setting is used as the maximum number of reminders.
        int reminderCountLessThan = workflowConfig.getInt("fixed_signature_images_activated_from_days_reminder");
        UserReminderDao userReminderService = new UserReminderDao(requestContext, daoSettings);

        for (ActiveUser activeUserWithoutSet : activeUsersWithoutSet) {
            Long userId = activeUserWithoutSet.getUserIdId();
            UserReminder userReminder = userReminderService.getReminder(userId, 1, con);
            if (userReminder != null) {
                // && binds tighter than ||, so a user is skipped when the count has reached the
                // limit or the last reminder is recent. For example, with limit 3, a count of 3
                // skips, while a count of 2 with a reminder two days ago continues. Users without
                // a reminder record are never skipped here.
                if (userReminder.getReminderCount() != null &&
                        userReminder.getReminderCount() >= reminderCountLessThan ||
                        userReminder.getLastReminderDate() != null &&
                                userReminder.getLastReminderDate().after(lastReminderMinDate)) {
                    continue;
                }
            }

            IdProfile idProfile = idProfileService.getIdProfile(userId, con);
            // The mail is sent before the reminder is recorded, so a send failure propagates,
            // stops the loop and leaves that user's reminder unrecorded.
            sendFixedSignatureReminder(idProfile, orgId, con);
            userReminderService.recordReminder(userId, 1, con);
        }
    }


    /**
     * Builds the reminder mail for one user in their language, falling back to the configured
     * default language, and fills the name and title placeholders. Nothing is sent unless the
     * request's service is a SecPkiService, whose SeltaToException is rethrown as
     * ServiceException.
     */
    private final void sendFixedSignatureReminder(IdProfile idProfile, Long orgId, Connection con)
            throws ServiceException {

        String lang = idProfile.getLanguage();
        if (lang == null) {
            lang = requestContext.getConfigProperties().getLanguage();
        }
        int langInt = LanguageHandler.getId(lang);
        String toEmail = idProfile.getEmailAddress();
        Map<String, String> varValues = new HashMap<>();
        varValues.put("%FIRSTNAME%", idProfile.getFirstName());
        varValues.put("%LASTNAME%", idProfile.getLastName());
        varValues.put("%TITLE%", idProfile.getTitle());

        OrgAccessService orgAccessService = requestContext.getService();
        if (orgAccessService instanceof SecPkiService) {
            SecPkiService secPkiService = (SecPkiService) orgAccessService;
            try {
                secPkiService.sendMail(
                        toEmail,
                        null,
                        63,
                        langInt,
                        varValues,
                        orgId,
                        con);
            } catch (SeltaToException ex) {
                throw new ServiceException(ex.getMessage(), ex);
            }
        }
    }
}
