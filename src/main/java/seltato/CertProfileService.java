/*
 * Serves REST requests on certificate profiles: listing, reading, creating, updating, copying and
 * deleting them, editing their expiry warning times, and rendering HTML dialogs for them. Each
 * handler routes on path and request parameters to a private method, which first checks a session
 * permission and then works on the caller's connection through the profile, extended key usage,
 * pin letter and expiry warning DAOs. Results are left in the inherited data field as nested maps.
 * Rendering reads that field, so it needs the list or details result to be in place first. Create
 * and full update share buildCertProfileFromRequest, which fills a CertProfile and a list of
 * extended key usages from the request.
 */
package seltato;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.CrtProfExpiryWrn;
import welroren.ca.certmanage.bo.CrtProfExtKeyUsg;
import welroren.ca.certmanage.bo.RegAuthPinLetter;
import welroren.mobile.bo.SecSignID;

/**
 * Takes the session, path and request parameter access, DAO settings, template loading and the
 * data field from RestRequestHandler2; each handler leaves its answer in data.
 */
public class CertProfileService extends RestRequestHandler2 {

    /**
     * Routes GET by the first path parameter. The words ActiveAssignedToUserOnly and ActiveOnly,
     * in any case, pick filtered lists; any other value is read as a numeric profile ID. With no
     * path parameter the result is the unfiltered list of all profiles.
     */
    @Override
    protected void handleGet(RequestContext context, Connection dbCon) throws SQLException, ServiceException, RestException {
        // Get a list or the details of certificate profiles
        if ((this.getPathParamCount() > 0)) {
            // An absent or non-true MustBeAllowedForSoftkey counts as false, and so does
            // MustBeAllowedForSmartcard on the next line, so each filter applies only on an
            // explicit true. Only the two named lists use them; the details branch ignores both.
            final boolean softkeyAllowed = Boolean.TRUE.equals(this.getBoolean("MustBeAllowedForSoftkey"));
            final boolean smartcardAllowed = Boolean.TRUE.equals(this.getBoolean("MustBeAllowedForSmartcard"));
            if (this.getPathParam(0).equalsIgnoreCase("ActiveAssignedToUserOnly")) {
                // ActiveAssignedToUserOnly - list the certificate profiles assigned to the user of the current session
                this.data = this.getCertProfileList(false, true, softkeyAllowed, smartcardAllowed, context, dbCon);
            } else if (this.getPathParam(0).equalsIgnoreCase("ActiveOnly")) {
                // ActiveOnly - list all active certificate profiles of the current organization
                this.data = this.getCertProfileList(true, false, softkeyAllowed, smartcardAllowed, context, dbCon);
            } else {
                // Details of the certificate profile with the given ID
                this.data = this.getCertProfileDetails(this.getPathParamAsLong(0), false, context, dbCon);
            }
        } else {
            // Get the complete list of all existing certificate profiles
            this.data = this.getCertProfileList(false, false, false, false, context, dbCon);
        }
    }

    /**
     * Routes POST and PUT alike. With a path parameter it changes the profile with that ID: expiry
     * warnings, status, copy or full update, picked by request parameters. Without one it creates
     * a new profile.
     */
    @Override
    protected void handlePostOrPut(RequestContext context, Connection dbCon) throws SQLException, ServiceException, RestException {
        if ((this.getPathParamCount() > 0)) {
            // updateCertProfile reads the same update parameter again, and there the value status
            // selects the status-only change.
            final String action = this.getParameter("update");
            final Long profileId = this.getPathParamAsLong(0);
            // Unlike "status" further down, "expiryWarn" is matched case-sensitively. Both branches
            // answer with the profile's details as stored.
            if ("expiryWarn".equals(action)) {
                // The warnings are written first, so the details read afterwards already show the
                // new warning list.
                this.updateExpiryWarnTimes(profileId, context, dbCon);
                this.data = this.getCertProfileDetails(profileId, false, context, dbCon);
            } else {
                // Status changes, copies and full updates all go through updateCertProfile, which
                // returns the map to answer with.
                this.data = this.updateCertProfile(profileId, context, dbCon);
            }
        } else {
            // Create a new certificate profile
            this.data = this.createCertProfile(context, dbCon);
        }
    }

    /**
     * DELETE needs a path parameter holding the profile IDs; without one it answers with the
     * wrong-parameter-count error and deletes nothing.
     */
    @Override
    protected void handleDelete(RequestContext context, Connection dbCon) throws RestException {
        // Delete the certificate profiles with the given IDs
        if ((this.getPathParamCount() > 0)) {
            this.deleteCertProfiles(this.getPathParamLongs(0), context, dbCon);
        } else {
            throw this.wrongParameterCountException();
        }
    }

    /**
     * Diese Methode aktualisiert die Eigenschaften eines bestehenden Zertifikatprofils.
     */
    private final Map<String, Object> updateCertProfile(final Long certProfileId, final RequestContext context,
            final Connection dbCon) throws RestException, ServiceException, SQLException {
        // Covers three cases, checked in this order: a copytoprofilename parameter copies the
        // profile, an update value of status (any case) switches only the active flag, and
        // anything else overwrites the profile from the request. All three need the
        // updateCertProfile permission, which is checked before any database access.
        if (!session.hasPermission("welroren.secsignid.rest.v1.CertProfile.updateCertProfile", context, dbCon)) {
            throw new RestException("User '" + session.getUserName() + "' is not allowed to update a certificate profile.",
                                    HttpURLConnection.HTTP_FORBIDDEN);
        }
        try {
            final CertProfileDao certProfDao = new CertProfileDao(context, this.getDaoSettings());
            // searchCertProf holds the criteria for the update calls below: the given ID and
            // readOnly FALSE. A read-only profile therefore matches no row, and the row-count
            // checks report it.
            final CertProfile searchCertProf = new CertProfile();
            searchCertProf.setId(certProfileId);
            searchCertProf.setReadOnly(Boolean.FALSE);
            final String action = this.getParameter("update");
            final String profileNameForCopy = this.getParameter("copytoprofilename");
            // Copying takes precedence: when copytoprofilename is present, the status and field
            // parameters are not looked at.
            if (null != profileNameForCopy) {
                Log.info("Copying certificate profile " + certProfileId + " to '" + profileNameForCopy + "'.");
                final CertProfile crtProf = certProfDao.findById(certProfileId, dbCon);
                // The source profile read above is turned into the copy in place. Clearing the ID
                // lets insert give it a new one, and the copy belongs to the session's
                // organization, starts active and is not read-only, whatever the source was.
                crtProf.setId(null);
                crtProf.setOrgId(this.getOrgId());
                crtProf.setActive(Boolean.TRUE);
                crtProf.setReadOnly(Boolean.FALSE);
                crtProf.setProfileName(profileNameForCopy);
                final ExtKeyUsgDao extKeyUsgDao = new ExtKeyUsgDao(context, this.getDaoSettings());
                final List<CrtProfExtKeyUsg> crtProfExtKeyUsgList;
                try {
                    certProfDao.insert(crtProf, dbCon);
                    // newProfId is read from crtProf after insert, so the ID assigned there is the
                    // one the copied key usages are moved to.
                    final Long newProfId = crtProf.getId();
                    final CrtProfExtKeyUsg searchUsg = new CrtProfExtKeyUsg();
                    searchUsg.setCertProfileId(certProfileId);
                    // Only the extended key usages of the source are carried over, re-pointed to
                    // the new ID; the source's expiry warnings are not copied.
                    crtProfExtKeyUsgList = extKeyUsgDao.findByCertProfile(searchUsg, dbCon);
                    if (!crtProfExtKeyUsgList.isEmpty()) {
                        for (final CrtProfExtKeyUsg crtProfExtKeyUsg : crtProfExtKeyUsgList) {
                            crtProfExtKeyUsg.setCertProfileId(newProfId);
                        }
                        extKeyUsgDao.saveAll(crtProfExtKeyUsgList, dbCon);
                    }
                } catch (final Exception exc) {
                    Log.error(exc);
                    throw new RestException("Certificate profile " + certProfileId + " could not be copied to '" + profileNameForCopy
                            + "': " + exc.getMessage(), HttpURLConnection.HTTP_BAD_REQUEST);
                }
                // Das nun vollständig im Memory Modell vorliegende neue Zertifikatprofil für die Rückgabe konvertieren.
                return this.toMap(crtProf, crtProfExtKeyUsgList);
            } else if ("status".equalsIgnoreCase(action)) {
                Log.info("Updating the status of certificate profile with ID " + certProfileId + ".");
                // Only the value 1 means active; any other value, for example 0 or true, makes the
                // profile inactive.
                final boolean isActive = this.getParameter("status").equals("1");
                final CertProfile oldCpBo = certProfDao.findById(certProfileId, dbCon);
                // The write happens only when the flag would change. A stored null counts as
                // inactive, so posting status=0 for such a profile writes nothing.
                if (isActive != Boolean.TRUE.equals(oldCpBo.getActive())) {
                    // A fresh CertProfile with only the active flag set is the set of new values
                    // handed to update.
                    final CertProfile newCpBo = new CertProfile();
                    newCpBo.setActive(isActive);
                    final long updatedRowsNumber = certProfDao.update(newCpBo, searchCertProf, dbCon);
                    // Exactly one row must change. With the readOnly FALSE criterion, a read-only
                    // or unknown ID gives 0 rows and ends in HTTP 500.
                    if (1 != updatedRowsNumber) {
                        throw new RestException("The database update of the status of certificate profile " + certProfileId
                                                + " has changed " + updatedRowsNumber
                                                + " database rows instead of 1. Please note: Read-only certificate profiles"
                                                + " (blue background) can neither be edited nor removed.", HttpURLConnection.HTTP_INTERNAL_ERROR);
                    }
                }
            } else {
                Log.info("Updating the certificate profile with ID " + certProfileId + ".");
                // nullAttributes collects the names of fields absent from the request so the
                // update can clear them; crtProfExtKeyUsgList receives the ticked extended key
                // usages.
                final List<String> nullAttributes = new LinkedList<>();
                final List<CrtProfExtKeyUsg> crtProfExtKeyUsgList = new ArrayList<>(5);
                final CertProfile newCrtProf = this.buildCertProfileFromRequest(true, nullAttributes, crtProfExtKeyUsgList);
                // The attribute names are passed only when there is at least one; otherwise no
                // null-attribute list is set on newCrtProf.
                if (!nullAttributes.isEmpty()) {
                    newCrtProf.setNullAttributes(nullAttributes.toArray(new String[0]));
                }
                // The profile row is written before the key usages are touched, so a failing
                // row-count check leaves the stored key usages as they were.
                final long updatedRowsNumber = certProfDao.update(newCrtProf, searchCertProf, dbCon);
                if (1 != updatedRowsNumber) {
                    throw new RestException("The database update of certificate profile " + certProfileId + " has changed " + updatedRowsNumber
                        + " database rows instead of 1. Please note: Read-only certificate profiles (blue background) can neither be edited nor removed.",
                        HttpURLConnection.HTTP_INTERNAL_ERROR);
                }
                // Jetzt die bisherigen extended key usages entfernen und die übergebenen eintragen.
                final ExtKeyUsgDao extKeyUsgDao = new ExtKeyUsgDao(context, this.getDaoSettings());
                final CrtProfExtKeyUsg keyUsgToDel = new CrtProfExtKeyUsg();
                keyUsgToDel.setCertProfileId(certProfileId);
                // Deleting all stored usages before saving the posted ones leaves exactly the
                // posted set, so posting no ticked usage leaves the profile with none.
                extKeyUsgDao.deleteByCertProfile(keyUsgToDel, dbCon);
                if (!crtProfExtKeyUsgList.isEmpty()) {
                    for (final CrtProfExtKeyUsg crtProfExtKeyUsg : crtProfExtKeyUsgList) {
                        crtProfExtKeyUsg.setCertProfileId(certProfileId);
                    }
                    extKeyUsgDao.saveAll(crtProfExtKeyUsgList, dbCon);
                }
            }
        } catch (final DatabaseException exc) {
            Log.error(exc);
            throw new RestException("A certificate profile shall be updated but a database error occured: "
                                    + exc.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
        // Status and full update answer with the profile as re-read from the database, including
        // its warnings and pin letter data.
        return this.getCertProfileDetails(certProfileId, false, context, dbCon);
    }

    /**
     * Aktualisiert oder vereinigt die Liste Warnzeiten in der Tabelle CrtProfExpiryWrn.
     * 
     * @param certProfileId ID der Zertifiakteprofils, bei dem die Warnzeiten geändert werden.
     * @param context Der aktuelle Anwendungskontext.
     * @param dbCon Eine verfügbare Datenbankverbindung, innerhalb derer die Operation laufen soll.
     */
    private final void updateExpiryWarnTimes(final Long certProfileId, final RequestContext context, final Connection dbCon) throws RestException, SQLException {
        // Makes the stored warnings of the profile equal the posted ones: stored warnings that
        // were not posted are deleted, posted ones that are not stored are inserted, and those in
        // both are left alone. It needs the same updateCertProfile permission as the profile
        // update.
        if (!session.hasPermission("welroren.secsignid.rest.v1.CertProfile.updateCertProfile", context, dbCon)) {
            throw new RestException("User '" + session.getUserName()
                                    + "' is not allowed to update the expiration warning times of a certificate profile.",
                                    HttpURLConnection.HTTP_FORBIDDEN);
        }
        // Mit einem ExpiryWarningLoader alle Expiration Warn-Daten für das Zertifkatprofil, die Daten aus dem Request
        // und die geänderten oder gelöschten Warnzeiten ermitteln.
        final Set<CrtProfExpiryWrn> requestedWarns = new HashSet<>();
        // Warnings arrive as numbered parameter groups: daysBeforeExpiry0, warnRegistAuth0 and
        // warnCertHolder0, then index 1, and so on. Reading stops at the first index without
        // daysBeforeExpiry, so with indices 0, 1 and 3 only 0 and 1 are read.
        int warnCount = 0;
        String warnDaysStr;
        while (null != (warnDaysStr = this.getParameter("daysBeforeExpiry" + warnCount))) {
            final CrtProfExpiryWrn warn = new CrtProfExpiryWrn();
            // Days are stored as minutes: 30 days gives 30 * 1440 = 43200. A non-numeric value
            // throws NumberFormatException out of this method.
            warn.setWarnMinutes(Long.parseLong(warnDaysStr) * 1440L);
            // Boolean.valueOf turns a missing or non-true flag parameter into FALSE.
            warn.setWarnRegistAuth(Boolean.valueOf(this.getParameter("warnRegistAuth" + warnCount)));
            warn.setWarnCertHolder(Boolean.valueOf(this.getParameter("warnCertHolder" + warnCount)));
            warn.setCertProfileId(certProfileId);
            // The matching against stored warnings below uses the equality of CrtProfExpiryWrn,
            // and posted groups that are equal collapse into one entry here.
            requestedWarns.add(warn);
            ++warnCount;
        }
        final ExpiryWarningLoader warnLoader = new ExpiryWarningLoader(context, this.getDaoSettings());
        final CrtProfExpiryWrn warnToSearch = new CrtProfExpiryWrn();
        warnToSearch.setCertProfileId(certProfileId);
        final List<CrtProfExpiryWrn> databaseWarns = warnLoader.find(warnToSearch, dbCon);
        // The stored list becomes a set, so that both directions of the comparison are set
        // lookups.
        final Set<CrtProfExpiryWrn> databaseSet = new HashSet<>(databaseWarns);
        // Deletes run before inserts. Each delete must remove exactly one row; otherwise the
        // request ends with HTTP 500 and the remaining warnings are not processed.
        for (final CrtProfExpiryWrn dbWarn : databaseSet) {
            if (!requestedWarns.contains(dbWarn)) {
                // Die Warnung dBWarn ist nicht mehr in der Liste enthalten und muss daher gelöscht werden.
                long countEffected;
                try {
                    countEffected = warnLoader.delete(dbWarn, dbCon);
                } catch (final Exception exc) {
                    Log.error(exc);
                    throw new RestException("Could not delete the CrtProfExpiryWrn with user certificate profile ID " + certProfileId
                            + " and warn time '" + dbWarn.getWarnTime() + " before certificate expiration: " + exc.getMessage(),
                            HttpURLConnection.HTTP_INTERNAL_ERROR);
                }
                if (1L != countEffected) {
                    throw new RestException("The deletion of the CrtProfExpiryWrn with user certificate profile ID " + certProfileId
                            + " and warn time '" + dbWarn.getWarnTime() + " before certificate expiration has removed " + countEffected
                            + " database rows instead of 1.", HttpURLConnection.HTTP_INTERNAL_ERROR);
                }
            }
        }
        // An empty request set means no inserts, so posting no groups at all deletes every stored
        // warning of the profile.
        if (CollectionHelpers.isNotEmpty(requestedWarns)) {
            for (final CrtProfExpiryWrn requestWarn : requestedWarns) {
                // Only posted warnings that are not already stored are inserted, and a failure
                // ends the request with HTTP 500.
                if (!databaseSet.contains(requestWarn)) {
                    try {
                        warnLoader.insert(requestWarn, dbCon);
                    } catch (final Exception exc) {
                        Log.error(exc);
                        throw new RestException("Could not insert the CrtProfExpiryWrn with user certificate profile ID " + certProfileId
                                + " and warn time '" + requestWarn.getWarnTime() + " before certificate expiration: " + exc.getMessage(),
                                HttpURLConnection.HTTP_INTERNAL_ERROR);
                    }
                }
            }
        }
    }

    /**
     * Diese Methode fügt ein neues Zertifikatprofil entsprechend dem übergebenen Request hinzu.
     * 
     * @return Die Map mit den Daten des neuen Zertifikatprofils für den Response.
     */
    private final Map<String, Object> createCertProfile(final RequestContext context, final Connection dbCon) throws RestException {
        // Needs the createCertProfile permission. Builds the profile from the request with the
        // create defaults, inserts it, then saves its extended key usages under the new ID.
        // nullAttributesList is filled only on update, so here it stays empty and is not used
        // further.
        if (!session.hasPermission("welroren.secsignid.rest.v1.CertProfile.createCertProfile", context, dbCon)) {
            throw new RestException("User '" + session.getUserName() + "' is not allowed to create a certificate profile.",
                                    HttpURLConnection.HTTP_FORBIDDEN);
        }
        final List<String> nullAttributesList = new LinkedList<>();
        final List<CrtProfExtKeyUsg> crtProfExtKeyUsgList = new ArrayList<>(5);
        // Request validation errors, such as giving both key types or neither, are thrown here as
        // HTTP 400 before any database access.
        final CertProfile newCertProfile = this.buildCertProfileFromRequest(false, nullAttributesList, crtProfExtKeyUsgList);
        Log.info("Creating the certificate profile '" + newCertProfile.getProfileName() + "'.");
        final CertProfileDao certProfDao = new CertProfileDao(context, this.getDaoSettings());
        final ExtKeyUsgDao extKeyUsgDao = new ExtKeyUsgDao(context, this.getDaoSettings());
        try {
            certProfDao.insert(newCertProfile, dbCon);
            // newProfId is read from the profile after insert, and every key usage is pointed at
            // it before saveAll.
            final Long newProfId = newCertProfile.getId();
            if (!crtProfExtKeyUsgList.isEmpty()) {
                for (final CrtProfExtKeyUsg crtProfExtKeyUsg : crtProfExtKeyUsgList) {
                    crtProfExtKeyUsg.setCertProfileId(newProfId);
                }
                extKeyUsgDao.saveAll(crtProfExtKeyUsgList, dbCon);
            }
        } catch (final Exception exc) {
            // Any failure in the insert or in the key usage save is answered with HTTP 400.
            Log.error(exc);
            throw new RestException("Certificate profile could not be created: " + exc.getMessage(), HttpURLConnection.HTTP_BAD_REQUEST);
        }
        // Das nun vollständig im Memory Modell vorliegende neue Zertifikatprofil für die Rückgabe konvertieren.
        return this.toMap(newCertProfile, crtProfExtKeyUsgList);
    }

    /**
     * Diese Methode löscht ein oder mehrere bestehende Zertifikatprofile.
     * 
     * @param certProfileIds Alle IDs, die gemäß Pfad gelöscht werden sollen.
     * @param context Der aktuelle Anwendungskontext.
     * @param dbCon Eine verfügbare Datenbankverbindung, innerhalb derer die Operation laufen soll.
     */
    private final void deleteCertProfiles(final Long[] certProfileIds, final RequestContext context, final Connection dbCon) throws RestException {
        // The deleteCertProfile permission is checked even when there are no IDs; a null ID array
        // then returns without deleting anything.
        if (!session.hasPermission("welroren.secsignid.rest.v1.CertProfile.deleteCertProfile", context, dbCon)) {
            throw new RestException("User '" + session.getUserName() + "' is not allowed to delete a certificate profile.",
                                    HttpURLConnection.HTTP_FORBIDDEN);
        }
        if (null == certProfileIds) {
            return;
        }
        final CertProfileDao certProfDao = new CertProfileDao(context, this.getDaoSettings());
        final ExtKeyUsgDao extKeyUsgDao = new ExtKeyUsgDao(context, this.getDaoSettings());
        // IDs are handled one by one in the given order. The first failure throws, so the IDs
        // after it are not attempted.
        for (final Long certProfileId : certProfileIds) {
            Log.info("Deleting certificate profile " + certProfileId + ".");
            // Von diesem nur die ID lesen und dann aus der Datenbank löschen.
            final CertProfile searchCertProf = new CertProfile();
            searchCertProf.setId(certProfileId);
            // With readOnly FALSE in the criteria, a read-only profile matches no row; its delete
            // removes 0 rows, and the check below ends the request.
            searchCertProf.setReadOnly(Boolean.FALSE);
            final long updateRowsNumber;
            try {
                final CrtProfExtKeyUsg extKeyUsg = new CrtProfExtKeyUsg();
                extKeyUsg.setCertProfileId(certProfileId);
                // The profile's extended key usages are removed before the profile row itself.
                extKeyUsgDao.deleteByCertProfile(extKeyUsg, dbCon);
                updateRowsNumber = certProfDao.delete(searchCertProf, dbCon);
            } catch (final Exception exc) {
                Log.error(exc);
                throw new RestException("Certificate profile " + certProfileId + " cannot be deleted: " + exc.getMessage(),
                                        HttpURLConnection.HTTP_INTERNAL_ERROR, exc);
            }
            // Exactly one profile row must go per ID; 0 rows, as for a read-only or unknown ID,
            // ends in HTTP 500.
            if (1 != updateRowsNumber) {
                throw new RestException("The deletion of certificate profile " + certProfileId + " has removed "
                        + updateRowsNumber + " database rows instead of 1. Please note: Read-only certificate profiles"
                        + " (blue background) can neither be edited nor removed.", HttpURLConnection.HTTP_INTERNAL_ERROR);
            }
        }
    }

    /**
     * Diese Methode liest die Details über ein Zertifikatprofil mit einer bestimmten ID und liefert sie (inkl. Extended
     * Key Usages und Expiration Warning Times) als Abbild für Response zurück.
     * 
     * @param certProfileId Die ID des Zertifikatprofils, dessen Daten gewünscht sind.
     * @param smartcardTicket Gibt an, ob gerade ein gültiges Smartcard-Renewal Ticket ermittelt wurde und diese Abfrage
     *        zur Ermittlung der Smartcard-Chip Renewal Daten benötigt wird (true), oder eine Abfrage des Administrators für die
     *        Anzeige der "Certificate Profile Details" (false).
     * @param context Der aktuelle Anwendungskontext.
     * @param dbCon Eine gerade verfügbare Datenbankverbindung, innerhalb derer die Operation laufen soll.
     * @return Das Abbild des Zertifikatprofils für den Response.
     */
    protected Map<String, Object> getCertProfileDetails(final Long certProfileId, final boolean smartcardTicket, final RequestContext context,
            final Connection dbCon) throws RestException, SQLException, ServiceException {
        // Zuerst prüfen, ob der angemeldete Benutzer berechtigt ist, um diese Abfrage zu machen.
        final boolean onlyForCurrentUser;
        // Grants access in three tiers. A smartcard renewal ticket skips the check. The
        // getCertProfileDetails permission allows any profile. The getCertProfileListForUser
        // permission sets onlyForCurrentUser for the query. Without any of these the answer is
        // HTTP 403.
        if (smartcardTicket) {
            // Kein Check, da Benutzer ein gültiges Ticket besitzen muss, um Smartcard-Daten abzufragen.
            Log.debug("The current session user has presented a valid smartcard renewal ticket and is therefore allowed to request details about the certificate profile "
                    + "with ID " + certProfileId + " belonging to his own smartcard.");
            onlyForCurrentUser = false;
        } else if (session.hasPermission("welroren.secsignid.rest.v1.CertProfile.getCertProfileDetails", context, dbCon)) {
            onlyForCurrentUser = false;
        } else if (session.hasPermission("welroren.secsignid.rest.v1.CertProfile.getCertProfileListForUser", context, dbCon)) {
            // Der angemeldete darf also nur sein Zertifikatprofil abrufen.
            Log.debug("User '" + session.getUserName() + "' is only allowed to get the details of certificate profiles assigned to him.");
            onlyForCurrentUser = true;
            // Der Check, ob er überhaupt diesem Zertifikatprofil zugeordnet ist, muss innerhalb der nun folgenden
            // Abfrage des Profils erfolgen.
        } else {
            throw new RestException("User '" + session.getUserName() + "' is not allowed to get the details of a certificate profile.",
                                    HttpURLConnection.HTTP_FORBIDDEN);
        }
        // The ID comes from the first path parameter, and a second one is refused. The check also
        // runs when this method follows an update in handlePostOrPut.
        if (this.getPathParamCount() > 1) {
            // Mehr als ein Parameter ist nicht zulässig.
            throw this.wrongParameterCountException();
        }
        final CertProfileDao certProfDao = new CertProfileDao(context, this.getDaoSettings());
        final List<CertProfile> certProfileList;
        try {
            // The query gets the profile ID, the current user's ID, the organization ID and
            // onlyForCurrentUser, with the active, softkey and smartcard filters off. Any
            // exception here is answered with HTTP 404.
            certProfileList = certProfDao.findCertProfiles(certProfileId, AuthorizationChecker.getCurrentUser().getUserIdId(),
                                                           this.getOrgId(), false, onlyForCurrentUser, false, false, dbCon);
        } catch (final Exception exc) {
            Log.error(exc);
            throw new RestException("CertProfile with ID " + certProfileId + " could not be retrieved from the database: " + exc.getMessage(),
                                    HttpURLConnection.HTTP_NOT_FOUND);
        }
        // Exactly one match is required; none and more than one both give HTTP 404.
        final int count = certProfileList.size();
        if (count < 1) {
            throw new RestException("CertProfile with ID " + certProfileId + " could not be found.", HttpURLConnection.HTTP_NOT_FOUND);
        } else if (count > 1) {
            throw new RestException("CertProfile with ID " + certProfileId + " found " + count + " times in the database.", HttpURLConnection.HTTP_NOT_FOUND);
        }
        final CertProfile foundCertProfile = certProfileList.get(0);
        final ExtKeyUsgDao extKeyUsgDao = new ExtKeyUsgDao(context, this.getDaoSettings());
        final List<CrtProfExtKeyUsg> crtProfExtKeyUsgList;
        final CrtProfExtKeyUsg extKeyUsgToSearch = new CrtProfExtKeyUsg();
        extKeyUsgToSearch.setCertProfileId(certProfileId);
        try {
            crtProfExtKeyUsgList = extKeyUsgDao.findByCertProfile(extKeyUsgToSearch, dbCon);
        } catch (final Exception exc) {
            Log.error(exc);
            throw new RestException("Extended key usage OIDs for the CertProfile with ID " + certProfileId + " could not be found",
                                    HttpURLConnection.HTTP_NOT_FOUND);
        }
        // The profile and its key usages are converted first, and the pin letter and warning
        // entries are then added to the same map.
        final Map<String, Object> propMap = this.toMap(foundCertProfile, crtProfExtKeyUsgList);
        // Jetzt noch die Daten zum RegAuthPinLetter abrufen, der für das Zertifikatprofil verwendet wird, sofern
        // angegeben.
        RegAuthPinLetter regAuthPinLetter = null;
        // Without a pin letter ID no lookup happens, and toMap receives null for the pin letter.
        if (foundCertProfile.getPinLetterId() != null) {
            final RegAuthPinLetterDao regAuthPinLetterDao = new RegAuthPinLetterDao(context, this.getDaoSettings());
            regAuthPinLetter = regAuthPinLetterDao.findById(foundCertProfile.getPinLetterId(), dbCon);
        }
        propMap.putAll(toMap(regAuthPinLetter));
        // Zum Zertifikatprofil noch die Zeiten für Warnungen vor Zertifikatablauf ermitteln.
        final ExpiryWarningLoader warnLoader = new ExpiryWarningLoader(context, this.getDaoSettings());
        final List<CrtProfExpiryWrn> warnList;
        final CrtProfExpiryWrn warnToSearch = new CrtProfExpiryWrn();
        warnToSearch.setCertProfileId(certProfileId);
        try {
            warnList = warnLoader.find(warnToSearch, dbCon);
        } catch (final Exception exc) {
            Log.error(exc);
            throw new RestException("Expiration warning times for the CertProfile with ID " + certProfileId + " could not be found",
                                    HttpURLConnection.HTTP_NOT_FOUND);
        }
        // Warnings go under expirywarntimes as a map keyed 0, 1, 2, and so on, in the order the
        // loader returned them, so two warnings give keys 0 and 1. With none, the key is present
        // with a null value, which renderDetailsDialog checks for.
        if (!warnList.isEmpty()) {
            int warnNr = 0;
            final Map<String, Object> warnListMap = new HashMap<>();
            for (final CrtProfExpiryWrn warn : warnList) {
                final Map<String, Object> wamItemMap = toMap(warn);
                warnListMap.put(Integer.toString(warnNr), wamItemMap);
                ++warnNr;
            }
            propMap.put("expirywarntimes", warnListMap);
        } else {
            propMap.put("expirywarntimes", null);
        }
        return propMap;
    }

    /**
     * Diese Methode ermittelt alle Zertifikatprofile und fügt die wichtigsten Eigenschaften (ID, Profilname, ...) in eine Liste ein,
     * die für den Response verwendet wird.
     * 
     * @param context Der aktuelle Anwendungskontext.
     * @param dbCon Eine gerade verfügbare Datenbankverbindung, innerhalb derer die Operation laufen soll.
     * @return Die ermittelte Liste der Zertifikatprofile.
     */
    private final Map<String, Object> getCertProfileList(final boolean activeOnly, final boolean assignedToUserOnly,
            final boolean softkeysOnly, final boolean smartcardsOnly, final RequestContext context, final Connection dbCon)
            throws SQLException, ServiceException, RestException {
        // The permission depends on the scope. The user-only list needs getCertProfileListForUser;
        // every other list, including ActiveOnly and the unfiltered one, needs getCertProfileList.
        if (assignedToUserOnly) {
            if (!session.hasPermission("welroren.secsignid.rest.v1.CertProfile.getCertProfileListForUser", context, dbCon)) {
                throw new RestException("User '" + session.getUserName() + "' is not allowed to get his list of certificate profiles.",
                                        HttpURLConnection.HTTP_FORBIDDEN);
            }
        } else {
            if (!session.hasPermission("welroren.secsignid.rest.v1.CertProfile.getCertProfileList", context, dbCon)) {
                throw new RestException("User '" + session.getUserName()
                                        + "' is not allowed to get the complete list of certificate profiles.", HttpURLConnection.HTTP_FORBIDDEN);
            }
        }
        final long startTime = System.currentTimeMillis();
        final Map<String, Object> resultListMap = new HashMap<>();
        // The current user is first resolved to a SecSignID, and its user ID is passed to the
        // query together with the organization ID and the four filter flags.
        final SecSignID currentUser = this.getSecSignIdByUserIdId(AuthorizationChecker.getCurrentUser().getUserIdId(), context, dbCon);
        final CertProfileDao certProfDao = new CertProfileDao(context, this.getDaoSettings());
        for (final CertProfile certProf : certProfDao.findCertProfiles(null, currentUser.getUserIdId(), this.getOrgId(), activeOnly,
                assignedToUserOnly, softkeysOnly, smartcardsOnly, dbCon)) {
            // Each profile is converted without key usages (a null list) and keyed by its ID as a
            // string, for example 42 under "42"; the HashMap keeps no order.
            final Map<String, Object> certProfMap = this.toMap(certProf, null);
            resultListMap.put(String.valueOf(certProf.getId()), certProfMap);
        }
        // Elapsed milliseconds since the start, used only for the log line.
        final long stopTime = System.currentTimeMillis() - startTime;
        Log.info("Certificate profile list (REST '" + this.getRestPath() + "') in " + stopTime + " milliseconds generated.");
        return resultListMap;
    }

    /**
     * Diese Methode ermittelt ein vollständiges Zertifikatprofil basierend auf den eingegebenen Request-Parametern.
     * 
     * @param isUpdate Gibt an, ob es sich um ein Zertifikatprofil handelt, das geändert werden soll (dann werden
     *        nullAttributes befüllt) oder um ein neu anzulegendes Zertifikatprofil (dann ist nullAttributes leer).
     * @param nullAttributes Diese Liste wird mit den Namen der Eigenschaften befüllt, die auf null / false gesetzt und damit gelöscht werden müssen,
     *                       falls sie im Request-Parameter-Set nicht vorhanden sind.
     * @param crtProfExtKeyUsgList Diese Liste wird mit den OIDs ausgewählter Extended Key Usages angefüllt, sofern welche im Request-Parameter-Set vorhanden sind.
     */
    private final CertProfile buildCertProfileFromRequest(final boolean isUpdate, final List<String> nullAttributes,
        final List<CrtProfExtKeyUsg> crtProfExtKeyUsgList) throws RestException {
        // Both output lists must be non-null; they are appended to, not cleared, so callers pass
        // fresh ones. Organization, active and read-only are set only on create; on update they
        // are not set on the returned object.
        Objects.requireNonNull(nullAttributes, "createCertProfileFromRequestData() nullAttributes is null.");
        Objects.requireNonNull(crtProfExtKeyUsgList, "createCertProfileFromRequestData() crtProfExtKeyUsgList is null.");
        final CertProfile retval = new CertProfile();
        if (!isUpdate) {
            retval.setOrgId(this.getOrgId());
            retval.setActive(Boolean.TRUE);
            retval.setReadOnly(Boolean.FALSE);
        }
        final Long rsaKeyBits = this.getLongParam("rsakeybits");
        final Long rsaKeyBitsA = this.getLongParam("rsakeybitsa");
        final String eccCurveOid = this.getParameter("ecccurveoid");
        // At least rsakeybits or ecccurveoid is required. rsakeybitsa alone is not enough, so a
        // request with only rsakeybitsa fails here.
        if (null == rsaKeyBits && null == eccCurveOid) {
            throw new RestException("A certificate profile must contain either the number of RSA key bits or the ECC curve OID.",
                                    HttpURLConnection.HTTP_BAD_REQUEST);
        }
        // Because && binds tighter than ||, this throws when ecccurveoid is given together with
        // rsakeybits or rsakeybitsa. For example, ecccurveoid plus rsakeybitsa fails, while
        // rsakeybits plus rsakeybitsa passes.
        if (!(null == rsaKeyBits && null == rsaKeyBitsA || null == eccCurveOid)) {
            throw new RestException("A certificate profile must contain either the number of RSA key bits or the ECC curve OID, not both of them.",
                                    HttpURLConnection.HTTP_BAD_REQUEST);
        }
        // On update, each absent key or text attribute is listed by name so the stored value is
        // cleared, and the absent value is still set on the object, as null.
        if (isUpdate && null == rsaKeyBits) {
            nullAttributes.add("rsaKeyBits");
        }
        retval.setRsaKeyBits(rsaKeyBits);
        if (isUpdate && null == rsaKeyBitsA) {
            nullAttributes.add("rsaKeyBitsa");
        }
        retval.setRsaKeyBitsA(rsaKeyBitsA);
        if (isUpdate && null == eccCurveOid) {
            nullAttributes.add("eccCurveOid");
        }
        retval.setEccCurveOid(eccCurveOid);
        // Selector numbers and flags are set straight from whatever getLongParam or getBoolean
        // returns, and are never listed in nullAttributes.
        retval.setCsrUploadSel(this.getLongParam("csruploadsel"));
        retval.setProfileName(this.getParameter("profilename"));
        final String customer = this.getParameter("customer");
        if (isUpdate && null == customer) {
            nullAttributes.add("customer");
        }
        retval.setCustomer(customer);
        retval.setValidDays(this.getLongParam("validdays"));
        retval.setHashAlgId(this.getLongParam("hashalgid"));
        retval.setGenRandomPwd(this.getBoolean("genrandompwd"));
        retval.setPasswordSendModeId(this.getLongParam("passwordsendmodeid"));
        retval.setAllowPrivKeyDownld(this.getBoolean("allowprivkeydownld"));
        retval.setDelPrivKeyOnDownld(this.getBoolean("delprivkeyondownld"));
        retval.setSendPrKeyDwnldLink(this.getBoolean("sendprkeydwnldlink"));
        retval.setSubjFromUsername(this.getBoolean("subjfromusername"));
        retval.setAllowForSoftkeys(this.getBoolean("allowforsoftkeys"));
        retval.setAllowForSmartcards(this.getBoolean("allowforsmartcards"));
        retval.setAutoRenew(this.getBoolean("autorenew"));
        retval.setRevokeAtRenewal(this.getBoolean("revokeatrenewal"));
        retval.setLockUserIfCrtInval(this.getBoolean("lockuserifcrtinval"));
        retval.setValidNotBeforeEdit(this.getBoolean("validnotbeforeedit"));
        retval.setSubmitterEmailMand(this.getBoolean("submitteremailmand"));
        retval.setProcedureNameMand(this.getBoolean("procedurenamemand"));
        // The subject and extension fields that follow share one pattern: the text value, listed
        // in nullAttributes when absent on update, then its selector number.
        String value = this.getParameter("commonnameval");
        if (isUpdate && null == value) {
            nullAttributes.add("commonNameVal");
        }
        retval.setCommonNameVal(value);
        retval.setCommonNameSel(this.getLongParam("commonnamesel"));
        value = this.getParameter("givennameval");
        if (isUpdate && null == value) {
            nullAttributes.add("givenNameVal");
        }
        retval.setGivenNameVal(value);
        retval.setGivenNameSel(this.getLongParam("givennamesel"));
        value = this.getParameter("surnameval");
        if (isUpdate && null == value) {
            nullAttributes.add("surNameVal");
        }
        retval.setSurNameVal(value);
        retval.setSurnameSel(this.getLongParam("surnamesel"));
        value = this.getParameter("titleval");
        if (isUpdate && null == value) {
            nullAttributes.add("titleVal");
        }
        retval.setTitleVal(value);
        retval.setTitleSel(this.getLongParam("titlesel"));
        value = this.getParameter("countrynameval");
        if (isUpdate && null == value) {
            nullAttributes.add("countryNameVal");
        }
        retval.setCountryNameVal(value);
        retval.setCountryNameSel(this.getLongParam("countrynamesel"));
        value = this.getParameter("stateorprovinceval");
        if (isUpdate && null == value) {
            nullAttributes.add("stateOrProvinceVal");
        }
        retval.setStateOrProvinceVal(value);
        retval.setStateOrProvinceSel(this.getLongParam("stateorprovincesel"));
        value = this.getParameter("localitynameval");
        if (isUpdate && null == value) {
            nullAttributes.add("localityNameVal");
        }
        retval.setLocalityNameVal(value);
        retval.setLocalityNameSel(this.getLongParam("localitynamesel"));
        value = this.getParameter("streetaddressval");
        if (isUpdate && null == value) {
            nullAttributes.add("streetAddressVal");
        }
        retval.setStreetAddressVal(value);
        retval.setStreetAddressSel(this.getLongParam("streetaddresssel"));
        value = this.getParameter("postalcodeval");
        if (isUpdate && null == value) {
            nullAttributes.add("postalCodeVal");
        }
        retval.setPostalCodeVal(value);
        retval.setPostalCodeSel(this.getLongParam("postalcodesel"));
        value = this.getParameter("orgnameval");
        if (isUpdate && null == value) {
            nullAttributes.add("orgNameVal");
        }
        retval.setOrgNameVal(value);
        retval.setOrgNameSel(this.getLongParam("orgnamesel"));
        value = this.getParameter("orgunitnameval");
        if (isUpdate && null == value) {
            nullAttributes.add("orgUnitNameVal");
        }
        retval.setOrgUnitNameVal(value);
        retval.setOrgUnitNameSel(this.getLongParam("orgunitnamesel"));
        value = this.getParameter("sanrfc822nameval");
        if (isUpdate && null == value) {
            nullAttributes.add("sanRfc822NameVal");
        }
        retval.setSanRfc822NameVal(value);
        retval.setSanRfc822NameSel(this.getLongParam("sanrfc822namesel"));
        retval.setSanDnsNamesMax(this.getLongParam("sandnsnamesmax"));
        // The allowed DNS domain is a text value handled like the subject fields, but it is
        // followed by its wildcard and IP address flags rather than a selector.
        value = this.getParameter("alloweddnsdomain");
        if (isUpdate && null == value) {
            nullAttributes.add("alloweddnsdomain");
        }
        retval.setAllowedDnsDomain(value);
        retval.setWildcardDnsDomOk(this.getBoolean("wildcarddnsdomok"));
        retval.setWildcardDnsDomOka(this.getBoolean("wildcarddnsdomoka"));
        retval.setIpAddrOk(this.getBoolean("ipaddrok"));
        retval.setIpAddrOka(this.getBoolean("ipaddroka"));
        retval.setSubjCnMustBeSanToo(this.getBoolean("subjcnmustbesantoo"));
        value = this.getParameter("usrprinciplnameval");
        if (isUpdate && null == value) {
            nullAttributes.add("usrPrinciplNameVal");
        }
        retval.setUsrPrinciplNameVal(value);
        retval.setUsrPrinciplNameSel(this.getLongParam("usrprinciplnamesel"));
        value = this.getParameter("restrictionval");
        if (isUpdate && null == value) {
            nullAttributes.add("restrictionVal");
        }
        retval.setRestrictionVal(value);
        retval.setRestrictionSel(this.getLongParam("restrictionsel"));
        value = this.getParameter("ocspurlval");
        if (isUpdate && null == value) {
            nullAttributes.add("ocspUrlVal");
        }
        retval.setOcspUrlVal(value);
        retval.setOcspUrlSel(this.getLongParam("ocspurlsel"));
        retval.setOcspNoCheck(this.getBoolean("ocspnocheck"));
        value = this.getParameter("crldistpointval");
        if (isUpdate && null == value) {
            nullAttributes.add("crlDistPointVal");
        }
        retval.setCrlDistPointVal(value);
        retval.setCrlDistPointSel(this.getLongParam("crldistpointsel"));
        retval.setBasicConstraintsCa(this.getBoolean("basicconstraintsca"));
        retval.setSignModeId(this.getLongParam("signmodeid"));
        value = this.getParameter("wincaconfigname");
        if (isUpdate && null == value) {
            nullAttributes.add("wincaconfigname");
        }
        retval.setWinCaConfigName(value);
        value = this.getParameter("wincacerttemplate");
        if (isUpdate && null == value) {
            nullAttributes.add("wincacerttemplate");
        }
        retval.setWinCaCertTemplate(value);
        // Key usage boxes become bits of one number, from ku_digsig at 128 down to ku_crlsign at
        // 2, and the value 1 is never set. For example, ku_digsig and ku_keyenc give 128 + 32 =
        // 160. Only a case-insensitive true ticks a box; absence counts as unticked.
        int usages = 0;
        if (Boolean.parseBoolean(this.getParameter("ku_digsig"))) {
            usages |= (1 << 7);
        }
        if (Boolean.parseBoolean(this.getParameter("ku_nonrep"))) {
            usages |= (1 << 6);
        }
        if (Boolean.parseBoolean(this.getParameter("ku_keyenc"))) {
            usages |= (1 << 5);
        }
        if (Boolean.parseBoolean(this.getParameter("ku_dataenc"))) {
            usages |= (1 << 4);
        }
        if (Boolean.parseBoolean(this.getParameter("ku_keyagree"))) {
            usages |= (1 << 3);
        }
        if (Boolean.parseBoolean(this.getParameter("ku_certsign"))) {
            usages |= (1 << 2);
        }
        if (Boolean.parseBoolean(this.getParameter("ku_crlsign"))) {
            usages |= (1 << 1);
        }
        // The number is always stored, as 0 when no box is ticked, so every update overwrites the
        // key usages and never lists them as null.
        retval.setKeyUsageBits(Long.valueOf(usages));
        // Each ticked extended key usage adds one entry holding the OID string from Asn1ObjectId.
        // The caller fills in the profile ID once it is known.
        if (Boolean.parseBoolean(this.getParameter("eku_ocspsign"))) {
            final CrtProfExtKeyUsg extKeyUsage = new CrtProfExtKeyUsg();
            extKeyUsage.setOid(Asn1ObjectId.lookup(Asn1ObjectId.ID_KP_OCSP_SIGNING).getIdString());
            crtProfExtKeyUsgList.add(extKeyUsage);
        }
        if (Boolean.parseBoolean(this.getParameter("eku_timestampsign"))) {
            final CrtProfExtKeyUsg extKeyUsage = new CrtProfExtKeyUsg();
            extKeyUsage.setOid(Asn1ObjectId.lookup(Asn1ObjectId.ID_KP_TIME_STAMPING).getIdString());
            crtProfExtKeyUsgList.add(extKeyUsage);
        }
        if (Boolean.parseBoolean(this.getParameter("eku_ike"))) {
            final CrtProfExtKeyUsg extKeyUsage = new CrtProfExtKeyUsg();
            extKeyUsage.setOid(Asn1ObjectId.lookup(Asn1ObjectId.ID_KP_IPSEC_IKE).getIdString());
            crtProfExtKeyUsgList.add(extKeyUsage);
        }
        if (Boolean.parseBoolean(this.getParameter("eku_trustedlistsign"))) {
            final CrtProfExtKeyUsg extKeyUsage = new CrtProfExtKeyUsg();
            extKeyUsage.setOid(Asn1ObjectId.lookup(Asn1ObjectId.ID_KP_TRUSTED_LIST_SIGNING).getIdString());
            crtProfExtKeyUsgList.add(extKeyUsage);
        }
        if (Boolean.parseBoolean(this.getParameter("eku_tlsclientauth"))) {
            final CrtProfExtKeyUsg extKeyUsage = new CrtProfExtKeyUsg();
            extKeyUsage.setOid(Asn1ObjectId.lookup(Asn1ObjectId.ID_KP_CLIENT_AUTH).getIdString());
            crtProfExtKeyUsgList.add(extKeyUsage);
        }
        if (Boolean.parseBoolean(this.getParameter("eku_tlsserverauth"))) {
            final CrtProfExtKeyUsg extKeyUsage = new CrtProfExtKeyUsg();
            extKeyUsage.setOid(Asn1ObjectId.lookup(Asn1ObjectId.ID_KP_SERVER_AUTH).getIdString());
            crtProfExtKeyUsgList.add(extKeyUsage);
        }
        if (Boolean.parseBoolean(this.getParameter("eku_emailprot"))) {
            final CrtProfExtKeyUsg extKeyUsage = new CrtProfExtKeyUsg();
            extKeyUsage.setOid(Asn1ObjectId.lookup(Asn1ObjectId.ID_KP_EMAIL_PROTECTION).getIdString());
            crtProfExtKeyUsgList.add(extKeyUsage);
        }
        if (Boolean.parseBoolean(this.getParameter("eku_ms_smartcard_logon"))) {
            final CrtProfExtKeyUsg extKeyUsage = new CrtProfExtKeyUsg();
            extKeyUsage.setOid(Asn1ObjectId.lookup(Asn1ObjectId.ID_KP_MS_SMARTCARD_LOGON).getIdString());
            crtProfExtKeyUsgList.add(extKeyUsage);
        }
        if (Boolean.parseBoolean(this.getParameter("eku_code_signing"))) {
            final CrtProfExtKeyUsg extKeyUsage = new CrtProfExtKeyUsg();
            extKeyUsage.setOid(Asn1ObjectId.lookup(Asn1ObjectId.ID_KP_CODE_SIGNING).getIdString());
            crtProfExtKeyUsgList.add(extKeyUsage);
        }
        if (Boolean.parseBoolean(this.getParameter("eku_sign_kdc_resp"))) {
            final CrtProfExtKeyUsg extKeyUsage = new CrtProfExtKeyUsg();
            extKeyUsage.setOid(Asn1ObjectId.lookup(Asn1ObjectId.ID_PKINIT_KP_KDC).getIdString());
            crtProfExtKeyUsgList.add(extKeyUsage);
        }
        // On update a missing pin letter is listed for clearing and not set; on create the value
        // is set as read, null included.
        final Long regAuthPinLetterId = this.getLongParam("regauthpinletter");
        if (isUpdate && regAuthPinLetterId == null) {
            nullAttributes.add("RegAuthPinLetterId");
        } else {
            retval.setRegAuthPinLetterId(regAuthPinLetterId);
        }
        return retval;
    }

    /**
     * Renders the details dialog when a path parameter is present, otherwise the create dialog.
     * Each reads the data left by the matching GET.
     */
    @Override
    public StringBuilder getIndexPage() {
        if ((this.getPathParamCount() > 0)) {
            return this.renderDetailsDialog();
        } else {
            return this.renderCreateDialog();
        }
    }

    @Override
    protected Set<Integer> getAllowedRequestTypes() {
        return ROLES_1345;
    }

    private final StringBuilder renderCreateDialog() {
        // this.data must hold the ID-keyed profile list from getCertProfileList, which becomes the
        // overview list appended after the create and update template.
        final StringBuilder builder = this.loadPattern("pattern/pattern_certprofile_dialog_create_update.html");
        builder.append(this.buildOverviewList(this.data, "certprofile", true));
        return builder;
    }
    
    private final StringBuilder renderDetailsDialog() {
        // Both templates are joined before any placeholder is filled, so the single fill at the
        // end replaces placeholders in either of them.
        final StringBuilder builder = this.loadPattern("pattern/pattern_certprofile_dialog_create_update.html");
        builder.append(this.loadPattern("pattern/pattern_certprofile_details.html"));
        // Expects this.data to be the map from getCertProfileDetails, where expirywarntimes is
        // null when the profile has no warnings.
        final StringBuilder warnItemsBuilder = this.buildExpiryWarnList((Map<String, Object>) this.data.get("expirywarntimes"));
        final Map<String, String> placeholderMap = this.toTemplateParams(this.data);
        placeholderMap.put("%certexpirywarnitem%", warnItemsBuilder.toString());
        // The update keeps the profile's warnings to those posted, so the warning forms post the stored ones again:
        // the add form all of them before its new one, each remove form all but its own.
        final List<Map<String, Object>> warns = new ArrayList<>();
        // The null check covers profiles without warnings. Then no remove form is built, and only
        // the add form's empty field set with a count of 0 remains.
        if (this.data.get("expirywarntimes") != null) {
            warns.addAll(((Map<String, Map<String, Object>>) this.data.get("expirywarntimes")).values());
        }
        final StringBuilder removeForms = new StringBuilder();
        // The pass with removed = -1 builds the add form's fields with all warnings, and each
        // later pass leaves out the warning at position removed. With three warnings, pass 1 keeps
        // warnings 0 and 2 and renumbers them 0 and 1.
        for (int removed = -1; removed < warns.size(); removed++) {
            final StringBuilder fields = new StringBuilder();
            // %index% is renumbered from 0 without gaps, because updateExpiryWarnTimes stops
            // reading at the first missing daysBeforeExpiry index.
            int index = 0;
            for (int i = 0; i < warns.size(); i++) {
                if (i != removed) {
                    final Map<String, String> fieldParams = this.toTemplateParams(warns.get(i));
                    fieldParams.put("%index%", Integer.toString(index++));
                    fields.append(StringUtils.fillTemplate(this.loadPattern("pattern/pattern_certexpirywarn_field.html"), fieldParams, false));
                }
            }
            if (removed < 0) {
                placeholderMap.put("%expirywarnfields%", fields.toString());
                // The add form's count equals the number of stored warnings, which is also the
                // next free index after them.
                placeholderMap.put("%expirywarncount%", Integer.toString(index));
            } else {
                // Each remove form gets the item REST URL, the field set without its own warning,
                // and that warning's daysbeforeexpiry.
                removeForms.append(StringUtils.fillTemplate(this.loadPattern("pattern/pattern_certexpirywarn_remove.html"),
                        Map.of("%itemresturl%", placeholderMap.get("%itemresturl%"), "%expirywarnfields%", fields,
                                "%daysbeforeexpiry%", warns.get(removed).get("daysbeforeexpiry")), false));
            }
        }
        placeholderMap.put("%expirywarnremove%", removeForms.toString());
        // The update form's boxes are ticked as stored: the flags and extended key usages from
        // their values, the key usages from their bits (ku_digsig the high bit, as the update sets them).
        for (final String flag : new String[] { "genrandompwd", "allowprivkeydownld", "delprivkeyondownld", "sendprkeydwnldlink",
            "subjfromusername", "allowforsoftkeys", "allowforsmartcards", "autorenew", "revokeatrenewal", "lockuserifcrtinval",
            "validnotbeforeedit", "submitteremailmand", "procedurenamemand", "wildcarddnsdomok", "wildcarddnsdomoka", "ipaddrok",
            "ipaddroka", "subjcnmustbesantoo", "ocspnocheck", "basicconstraintsca", "eku_ocspsign", "eku_timestampsign", "eku_ike",
            "eku_trustedlistsign", "eku_tlsclientauth", "eku_tlsserverauth", "eku_emailprot", "eku_ms_smartcard_logon",
            "eku_code_signing", "eku_sign_kdc_resp" }) {
            // A flag box is ticked only when data holds Boolean TRUE for it; false, null or an
            // absent key leaves it empty.
            placeholderMap.put("%" + flag + "-checked%", Boolean.TRUE.equals(this.data.get(flag)) ? "checked" : "");
        }
        final String[] keyUsages = { "ku_digsig", "ku_nonrep", "ku_keyenc", "ku_dataenc", "ku_keyagree", "ku_certsign", "ku_crlsign" };
        final Object keyUsageBits = this.data.get("keyusagebits");
        for (int i = 0; i < keyUsages.length; i++) {
            // Index i tests bit 1 << (7 - i), matching the values the update sets: keyusagebits
            // 160 ticks ku_digsig (128) and ku_keyenc (32). A missing or non-numeric value ticks
            // none.
            final boolean set = keyUsageBits instanceof Number && (((Number) keyUsageBits).longValue() & (1 << (7 - i))) != 0;
            placeholderMap.put("%" + keyUsages[i] + "-checked%", set ? "checked" : "");
        }
        // The return value of fillTemplate is not used; builder itself is returned.
        StringUtils.fillTemplate(builder, placeholderMap, false);
        return builder;
    }
}
