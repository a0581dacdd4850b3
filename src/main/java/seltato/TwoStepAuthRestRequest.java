/*
 * Runs the REST side of a two-step login for a SecSign ID. POST checks the posted password, starts
 * an authentication session and, when the user has no mobile device or the properties switch
 * authentication off, authenticates that session at once. GET polls the session whose id is the
 * single path parameter, and when the state is 3 it adds the external person id and a redirect URL
 * after calling onAuthenticated. DELETE cancels the session. Each method first checks its own
 * permission and fills the inherited data map.
 */
package seltato;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;

/**
 * REST request to start, check and cancel a two step authentication for a SecSign ID.
 */
public class TwoStepAuthRestRequest extends AuthRequest
{

    @Override
    protected Set<Integer> getAllowedRequestTypes()
    {
        return ROLES_1345;
    }

    @Override
    protected void handleGet(RequestContext ctx, Connection db) throws RestException
    {
        // GET accepts exactly one path segment, parsed as the numeric authentication session id.
        // With zero or two segments it is answered with the wrong-parameter-count error.
        if (getPathParamCount() == 1)
        {
            if (!session.hasPermission("welroren.secsignid.rest.boss.v1.TwoStepAuth.getTwoStepAuthState", ctx, db))
            {
                throw new RestException("User '" + session.getUserName() + "' " +
                        "is not allowed to check state of a two step authentication for a SecSign ID.", HttpURLConnection.HTTP_FORBIDDEN);
            }
            data = getAuthSessionState(Long.parseLong(getPathParam(0)), session, ctx, db);
            // authSessionState is an inherited field filled by the getAuthSessionState call just
            // above. It must be read only after that call.
            if (authSessionState == 3)
            {
                String secSignIdUsername = (String) data.get("secsignidusername");
                String extPersonId = getExtPersonId(secSignIdUsername, ctx, db);
                data.put("extpersonid", extPersonId);

                // onAuthenticated runs before the redirect URL is looked up. If the lookup then
                // fails, its effects have already happened, even though the response is a 500
                // error.
                onAuthenticated(ctx, db, secSignIdUsername);
                try
                {
                    data.put("sendredirect", getRedirectUrl(getRequiredSecSignId(secSignIdUsername, ctx, db), true, ctx, db));
                }
                catch (SQLException | ServiceException e)
                {
                    throw new RestException("Cannot get redirect url as the authentication session has state " + authSessionState, HttpURLConnection.HTTP_INTERNAL_ERROR);
                }
            }
        }
        else
        {
            throw wrongParameterCountException();
        }
    }

    @Override
    protected void handlePostOrPut(RequestContext ctx, Connection db) throws RestException
    {
        // Starting an authentication takes no path segments. The user name and password come only
        // from request parameters.
        if (getPathParamCount() > 0)
        {
            throw wrongParameterCountException();
        }

        if (!session.hasPermission("welroren.secsignid.rest.boss.v1.TwoStepAuth.startTwoStepAuth", ctx, db))
        {
            throw new RestException("User '" + session.getUserName() + "' " +
                    "is not allowed to start two step authentication for a SecSign ID.", HttpURLConnection.HTTP_FORBIDDEN);
        }

        String userName = getParameter("secsignid");
        Log.info("Start two step authentication for SecSign ID '" + userName + "'.");
        data = new HashMap<>();
        boolean passwordCorrect = false;
        // A false pwdcorrect is put into the new map right away, so any later path reports failure
        // unless the check below succeeds.
        data.put("pwdcorrect", passwordCorrect);
        String password = getParameter("password");
        if (userName == null || password == null)
        {
            Log.warn("Either secsign id username or password has not been specified. Therefor posted data cannot be verified.");
            // A missing parameter, an unknown SecSign ID and a wrong password all produce the same
            // 401 message, so the response does not reveal which case happened.
            throw new RestException("Password is not correct for SecSign ID '" + userName + "'.", HttpURLConnection.HTTP_UNAUTHORIZED);
        }

        Log.info("Verify posted data 'password' for SecSign ID '" + userName + "'.");
        SecSignID secSignId = getSecSignId(userName, false, ctx, db);
        if (secSignId == null)
        {
            Log.warn("No SecSignID with username '" + userName + "' to verify password for request " + getRestPath());
            throw new RestException("Password is not correct for SecSign ID '" + userName + "'.", HttpURLConnection.HTTP_UNAUTHORIZED);
        }

        boolean hasMobileDevice = false;
        SecPkiService service = getSignMeService();
        try
        {
            // Both calls share one catch. If the device lookup fails after a correct password,
            // passwordCorrect is still reset to false and the request ends with 401.
            passwordCorrect =
                    SecSignIdDao.isPasswordCorrect(secSignId, password);

            hasMobileDevice = service.getMobileDevices(secSignId, null, db).length > 0;
        }
        catch (Exception e)
        {
            Log.exception(e);
            passwordCorrect = false;
        }
        data.put("pwdcorrect", passwordCorrect);

        if (passwordCorrect)
        {
            Map<String, Object> secsignidData = startAuthSession(secSignId.getUserName(), ctx, db);
            data.putAll(secsignidData);

            // There are three cases. With no device, immediateAuth is true. With a device and
            // authentication switched off, it is true. With a device and authentication on, it is
            // false and the client must wait for mobile confirmation.
            boolean immediateAuth = !hasMobileDevice || ctx.getProperties().isSecSignIdAuthSwitchedOff();
            if (hasMobileDevice && ctx.getProperties().isSecSignIdAuthSwitchedOff())
            {
                Log.warn("Will skip the SecSign ID authentication because it is switched off in the properties file! Never do this on a production machine!");
            }
            else if (!hasMobileDevice)
            {
                Log.warn("Will skip the SecSign ID authentication because the user has no mobile device yet!");
            }

            if (immediateAuth)
            {
                //automatically authenticate the session as the SecSign ID authentication is skipped
                //check if auth session  id is set - if not log error otherwise authenticate automatically
                Long authSessionId = (Long) data.get("authsessionid");

                // The session id is expected in the map returned by startAuthSession. If it is
                // missing, or automatic authentication fails, the error is only logged and the
                // POST still succeeds with the session data.
                if (authSessionId == null)
                {
                    Log.error("Auth session ID to authenticate immediately not found.");
                }
                else
                {
                    try
                    {
                        service.authenticateSession(authSessionId, null, secSignId, null, db);
                    }
                    catch (Exception e)
                    {
                        Log.exception(e);
                        Log.error("Could not authenticate automatically the authentication session '" + authSessionId +
                                "' of SecSign ID '" + userName + "': " + e.getMessage());
                    }
                }
            }
        }
        else
        {
            throw new RestException("Password is not correct for SecSign ID '" + userName + "'.", HttpURLConnection.HTTP_UNAUTHORIZED);
        }

    }

    @Override
    protected void handleDelete(RequestContext ctx, Connection db) throws RestException
    {
        if (getPathParamCount() == 1)
        {
            if (!session.hasPermission("welroren.secsignid.rest.boss.v1.TwoStepAuth.cancelTwoStepAuth", ctx, db))
            {
                throw new RestException("User '" + session.getUserName() + "' " +
                        "is not allowed to cancel two step authentication for a SecSign ID.", HttpURLConnection.HTTP_FORBIDDEN);
            }

            // Like GET, DELETE needs exactly one numeric path segment naming the session to
            // cancel. The result replaces the data map.
            data = cancelAuthSession(Long.parseLong(getPathParam(0)), session, ctx, db);
        }
        else
        {
            throw wrongParameterCountException();
        }
    }
}
