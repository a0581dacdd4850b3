/*
 * Creates server sessions from a sign-up invite or a one-time password. An invite or OTP that
 * already points to a SecSignID starts a type-16 EnrollmentSession and advances it through its
 * first steps. An invite without an identity instead creates a type-11 SignUpSession for the
 * invited e-mail address, but only while the invite status is 0. Any other case returns null.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SignUpInvite;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UserIdOtp;

public class SignUpSessionFactory {

    public static AbstractServerSession createFromInvite(SignUpInvite invite, SecSignWebHandler webHandler, 
            RequestContext requestContext, Connection connection) throws RestException, SQLException, ServiceException {
        Long idId = invite.getUserIdId();
        Long configId = invite.getSignUpConfigId();
        String email = invite.getEmail();

        UserContingent userContingent = null;
        // The contingent is looked up only when the invite names one; otherwise it stays null.
        if (invite.getContingentId() != null) {
            userContingent = new UserContingentDao(requestContext, null).findById(invite.getContingentId(), connection);
        }
 
        // An invite that already has an identity skips the config load and the status check and
        // goes straight to enrollment.
        if (idId != null) {
            return completeSession(new SecSignIdDao(requestContext, null).findById(idId, connection), webHandler, requestContext, connection);
        }
        
        new SignUpConfigService(requestContext, null).load(configId, connection);
       
        // Only status 0 creates a new sign-up session. Any other status is logged and gives null.
        if (invite.getStatus().equals(0L)) {
            SignUpSession session = createSignUpSession(email, configId, userContingent, webHandler);
            // The invite id is stored on the session after it is created, linking the session to
            // this invite.
            session.setInviteId(invite.getId());
            return session;
        }
        Log.warn("The signup invite for the otp '" + invite.getOtp() + "' is expired.");
        return null;
    }
    
    
    public static AbstractServerSession createFromOtp(UserIdOtp otp, SecSignWebHandler webHandler, RequestContext requestContext, Connection connection) throws RestException, SQLException, ServiceException {
        Long usecaseId = otp.getUsecase();
        Long idId = otp.getUserIdId();

        // An OTP without a use case, or with a use case other than 1, yields null. Only use case 1
        // starts an enrollment.
        if(usecaseId == null) {
            return null;
        }
        if (usecaseId == 1L) {
            SecSignID sid = new SecSignIdDao(requestContext, null).findById(idId, connection);
            return completeSession(sid, webHandler, requestContext, connection);
        }
        return null;
    }
    
    
    
  
    
    /**
     * Start a session for the given SecSignID.
     * 
     * @param identity
     * @param webHandler
     * @param requestContext
     * @param connection
     * @return The started session.
     * @throws RestException 
     */
    private static EnrollmentSession completeSession(SecSignID identity, SecSignWebHandler webHandler, RequestContext requestContext, Connection connection) throws RestException {
        // Session type 16 is cast to EnrollmentSession, so the handler must return that class for
        // this type.
        EnrollmentSession session = (EnrollmentSession) webHandler
                .createServerSession(null, identity.getUserName(), 16, false);

        // The identity must be assigned before the first processStep, which works on it.
        session.assignIdentity(identity, webHandler, requestContext, connection);

        session.processStep(webHandler, requestContext, connection);
       
        // A session still in progress in the ONBOARDING phase with PASSWORD login gets one more
        // step before it is returned.
        if (session.isInProgress() && session.getPhase() == BaseSession.SessionPhase.ONBOARDING && session.getLoginMethod() == LoginMethod.PASSWORD) {
            session.processStep(webHandler, requestContext, connection);
        }
        
        return session;
    }
    
    /**
     * Start a sign up session for the login name.
     * @param loginName
     *            Login identifier of the new session
     */ 
    private static SignUpSession createSignUpSession(String loginName, Long configId, UserContingent userContingent, SecSignWebHandler webHandler) throws RestException {
        // Type-11 session, cast to SignUpSession. The invited address is its e-mail; the mobile is left null.
        SignUpSession serverSession = (SignUpSession) webHandler.createServerSession(null, loginName, 
                11, false);

        // The login name is passed as both login name and e-mail, with a null mobile.
        serverSession.setupSignUp(loginName, loginName, null, configId, userContingent);

        return serverSession;
    }
    
}
