/*
 * Updates the profile of the SecSign ID found by its e-mail address, and refuses GET and DELETE.
 * POST or PUT reads the name, surname, mobile number, IBAN and an optional signed TAN, builds a
 * new IdProfile from them, and passes it with a lookup profile keyed by user id to
 * IdProfileDao.update.
 */
package seltato;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * REST request to set the profile data of a user.
 */
public class UserDataRestRequest extends RestRequestHandler2
{
    @Override
    protected Set<Integer> getAllowedRequestTypes()
    {
        return ROLES_34;
    }

    @Override
    protected void handleGet(RequestContext databaseContext, Connection db) throws RestException
    {
        throw methodNotAllowedException();
    }

    /**
     * Shall allow to post user data like first name, last name, telephone number (mobile number)
     */
    @Override
    protected void handlePostOrPut(RequestContext ctx, Connection db) throws RestException
    {
        // A missing permission is answered here with 401, not 403, and the message names the
        // called endpoint.
        if (!session.hasPermission("welroren.secsignid.rest.boss.v1.UserData", ctx, db))
        {
            throw new RestException("User '" + session.getUserName() + "' " +
                    "is not allowed to call REST request /rest/boss/v1/" +
                    getName(), HttpURLConnection.HTTP_UNAUTHORIZED);
        }

        String email = getParameter("email");
        String name = getParameter("name");
        String surname = getParameter("surname");
        String mobileNumber = getParameter("mobilenumber");
        String iban = getParameter("iban");
        String signedTan = getParameter("signedtan");

        // The account is looked up by the lowercased e-mail, while the error message shows the
        // address exactly as sent.
        SecSignID secSignId = getSecSignId(email.toLowerCase(), false, ctx, db);
        if (secSignId == null)
        {
            throw new RestException("Email " + email + " is not registered", HttpURLConnection.HTTP_NOT_FOUND);
        }

        try
        {
            Log.trace("Setting user data for " + email);

            IdProfileDao profileDao = new IdProfileDao(ctx, getDataAccess());
            // The old profile carries only the user id. It serves to identify which stored profile
            // to update.
            IdProfile oldIdProfile = new IdProfile();
            oldIdProfile.setUserIdId(secSignId.getUserIdId());
            IdProfile newIdProfile = new IdProfile();
            newIdProfile.setFirstName(name);
            newIdProfile.setLastName(surname);
            newIdProfile.setMobilPhoneNr(mobileNumber);
            newIdProfile.setIban(iban);

            // Any non-empty signedtan sets the identity-verified flag. An absent or empty one
            // leaves the flag unset on the new profile.
            if (signedTan != null && !signedTan.isEmpty()) {
                newIdProfile.setIdentityVerified(true);
            }

            profileDao.update(newIdProfile, oldIdProfile, db);
        }
        catch (Exception e)
        {
            // Any failure while building or storing the profile is logged and reported only as a
            // generic 500 error.
            Log.exception(e);
            throw new RestException("Can't set user data", HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
    }

    @Override
    protected void handleDelete(RequestContext ctx, Connection db) throws RestException
    {
        throw methodNotAllowedException();
    }

    @Override
    public StringBuilder getIndexPage()
    {
        return null;
    }
}
