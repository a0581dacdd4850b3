/*
 * Answers a GET for one user, named by e-mail in the single path parameter, with an RS256-signed
 * JWT describing that user. The handler looks up the SecSign ID, its mobile devices and its
 * IdProfile. createSignedJwt turns them into claims and signs them with the key from JwtConfig.
 * determineStatus derives the status claim: "registered", then "2fa-onboarded" if a device exists,
 * then "identified" if the identity is verified.
 */
package seltato;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * REST request returning a signed JWT with the status of a user.
 */
public class UserStatusRestRequest extends RestRequestHandler2
{
    @Override
    protected Set<Integer> getAllowedRequestTypes()
    {
        return ROLES_1;
    }
    
    @Override
    protected void handleGet(RequestContext ctx, Connection db) throws RestException
    {
        if (!session.hasPermission("welroren.secsignid.rest.boss.v1.UserStatus", ctx, db))
        {
            throw new RestException("User '" + session.getUserName() + "' " +
                "is not allowed to call REST request /rest/boss/v1/" + 
                getName(), HttpURLConnection.HTTP_UNAUTHORIZED);
        }        
        
        // Exactly one path segment is required, and it holds the user's e-mail address. The
        // permission check above runs first, so an unauthorised caller gets 401 before the path is
        // checked.
        if (getPathParamCount() != 1)
        {
            throw new RestException("Parameters unknown", HttpURLConnection.HTTP_BAD_REQUEST);            
        }
        String email = getPathParam(0);

        SecSignID secSignId = getSecSignId(email.toLowerCase(), false, ctx, db);
        if (secSignId == null)
        {
            throw new RestException("Email " + email + " is not registered", HttpURLConnection.HTTP_NOT_FOUND);
        }
        
        try 
        {
            Log.trace("Getting user status for " + email);
            MobileDevice[] deviceArray = getSignMeService().getMobileDevices(secSignId, null, db);
            IdProfile idProfile = new IdProfileDao(ctx, getDataAccess()).getIdProfile(secSignId, db);

            String JWT = createSignedJwt(secSignId, deviceArray, idProfile);

            data.put("JWT", JWT);
        } 
        catch (Exception e) 
        {
            Log.exception(e);
            throw new RestException("Can't get userstatus", HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
    }

    @Override
    protected void handlePostOrPut(RequestContext databaseContext, Connection connection) throws RestException {
        throw methodNotAllowedException();
    }

    @Override
    protected void handleDelete(RequestContext databaseContext, Connection connection) throws RestException {
        throw methodNotAllowedException();
    }

    @Override
    public StringBuilder getIndexPage() {
        return null;
    }

    /**
     * Times are in whole seconds. For example, with now at 1,000,000 s and a token validity of 15
     * minutes, exp is 1,000,000 + 15 * 60 = 1,000,900. The nbf and iat claims are both 1,000,000.
     */
    public static String createSignedJwt(SecSignID secSignId, MobileDevice[] deviceArray, IdProfile idProfile) throws RestException {
        JwtClaims claims = new JwtClaims();
        claims.setIssuer("welroren.com");
        claims.setSubject("BOSS user authentication");

        long nowAsSeconds = (System.currentTimeMillis() / 1000);
        long tokenValidityMinutes = JwtConfig.getInstance().getTokenValidity();
        long validUntil = nowAsSeconds + tokenValidityMinutes * 60;
        claims.setExpiration(validUntil);
        claims.setNotBefore(nowAsSeconds);
        claims.setIssuedAt(nowAsSeconds);

        Map<String, Object> userMap = new HashMap<>();
        userMap.put("email", secSignId.getUserName());
        userMap.put("userId", secSignId.getUserIdId());
        userMap.put("firstName", idProfile.getFirstName());
        // The key is spelled "LastName" with a capital L, unlike "firstName". Clients read it
        // exactly as written.
        userMap.put("LastName", idProfile.getLastName());
        String status = determineStatus(deviceArray, idProfile);
        userMap.put("status", status);


        claims.setClaim("user", userMap);

        PrivateKeyHolder jwtPrivateKeyHolder = JwtConfig.getInstance().getPrivateKeyHolder();

        Map<String, Object> headerMap = new HashMap<>();
        // The header names RS256 and the key id from JwtConfig, so a verifier can choose the
        // public key that matches the private key used below.
        headerMap.put("alg", "RS256");
        headerMap.put("kid", JwtConfig.getInstance().getKeyId());

        String jwt;
        try
        {
            // Only a ParseException from building the JWS is turned into a 500 error here.
            // Anything else propagates to the caller, which in handleGet also maps it to 500.
            jwt = (JwsSerializer.buildJws(headerMap, claims.toMap(), false, true, jwtPrivateKeyHolder, false));
        }
        catch (ParseException e)
        {
            Log.exception(e);
            throw new RestException("Could not sign the JWT: " + e.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR);
        }

        return jwt;
    }

    /**
     * The checks run from weakest to strongest status, and a later one overwrites an earlier one.
     * A verified profile with no devices yields "identified". Devices with a null or unverified
     * profile yield "2fa-onboarded". Neither yields "registered".
     */
    public static String determineStatus(MobileDevice[] deviceArray, IdProfile idProfile) {
        
        // default/fallback value is "registered"
        String status = "registered";
        
        // User has a SecSign ID and a mobile device, we treat this as "2fa-onboarded"
        if (deviceArray != null && deviceArray.length > 0) 
        {
            status = "2fa-onboarded";
        }
            
        // User is additionally identified
        if (idProfile != null && Boolean.TRUE.equals(idProfile.getIdentityVerified()))
        {
            status = "identified";
        }
        return status;
    }
}
