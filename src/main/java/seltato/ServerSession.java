/*
 * Session of type 1, the one SecSignIdServer.createSession builds in its default branch, so any
 * type it has no case for also yields this class. On login, if the signature portal is active and
 * the session has a non-empty login identifier and a user id, it relinks workflow step signers and
 * then portfolio step signers. Each block finds rows whose external user name is the lower-cased
 * login, updates them in place and checks the update count against the find. A UserLoginThread is
 * started afterwards in every case.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.List;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * This object allows the client's stateful Web Sessions.
 */
public class ServerSession extends AbstractServerSession {

	public ServerSession(final String sessionKeyPrefix, final String loginName, 
			             final InetAddress clientAddress, final String userAgent, final Long orgId)
	{
		// All arguments pass to AbstractServerSession unchanged; no state is added here.
		super(sessionKeyPrefix, loginName, clientAddress, userAgent, orgId);
	}

	@Override
	public int getSessionType()
	{
		return 1;
	}

	@Override
	protected String getSessionNameForCookie()
	{
		// ServerSessionVariant returns the same cookie name.
		return "secsign-server-session-id";
	}

	@Override
	protected void onLogin(Connection jdbcConn) throws RestException {
	  RequestContext rc = RequestContext.getInstance();
	  
      // attach workflow steps and portfolios that reference the external user name to the logged in user
      if (rc.getSettings().isSignaturePortalActive()) {
          // A null or empty identifier skips both relink blocks but still reaches the
          // UserLoginThread start.
          String loggedInUser = getLoginIdentifier();
          if (!StringUtils.isEmpty(loggedInUser)) {
              // Both blocks need getUserId().getId() for the updater, so without a user id nothing
              // is relinked.
              if (this.getUserId() != null) {
                  try {
                      /*
                       * update workflow step links
                       */
                      {
                          WorkflStepSigner search = new WorkflStepSigner();
                          // signers are looked up by the lower-case external user name
                          search.setExtUserName(loggedInUser.toLowerCase());
                          WorkflowStepSignerDao workflowStepSignerDao = new WorkflowStepSignerDao(rc, null);
                          List<WorkflStepSigner> foundSigners = workflowStepSignerDao.find(search, jdbcConn);
                          if (!foundSigners.isEmpty()) {
                              Log.debug("Found " + foundSigners.size() +
                                      " signature portal workflow step signer for the external/remote username \'" +
                                      loggedInUser + "\'");
        
                              // The updater makes a matched row internal, points it at the user id
                              // and nulls extUserName, extUserGroup and userGroupId, so an updated
                              // row no longer matches the lower-cased name search.
                              WorkflStepSigner updaters = new WorkflStepSigner();
                              updaters.setUserIdId(getUserId().getId());
                              updaters.setExternal(Boolean.FALSE);
                              updaters.setFieldsToNull(new String[]{"extUserName", "extUserGroup", "userGroupId"});
        
                              // The update's criteria repeat the find's, so the affected count can
                              // be compared with the number found.
                              search = new WorkflStepSigner();
                              search.setExtUserName(loggedInUser.toLowerCase());
        
                              long affected = workflowStepSignerDao.update(updaters, search, jdbcConn);
                              // If 3 signers were found but only 2 updated, a RestException with
                              // 500 is thrown. The catch below rewraps it, and the portfolio block
                              // does not run.
                              if (affected != foundSigners.size()) {
                                  throw new RestException("Found " + foundSigners.size() +
                                          " signature portal workflow step signer for the external/remote username \'" +
                                          loggedInUser + "\' but updated " + affected + "!", 500);
                              }
                              Log.debug("Updated " + affected +
                                      " signature portal workflow step signer for the external/remote username \'" +
                                      loggedInUser + "\' and set useridid \'" + getUserId() + "\'");
                          }
                      }
                      /*
                       * update portfolio step links
                       */
                      {
                          // Same find, update and count check as above, for portfolio step
                          // signers.
                          WflPfStepSigner search = new WflPfStepSigner();
                          search.setExtUserName(loggedInUser.toLowerCase());
                          PortfolioStepSignerDao portfolioStepSignerDao = new PortfolioStepSignerDao(rc, null);
                          List<WflPfStepSigner> foundSigners = portfolioStepSignerDao.find(search, jdbcConn);
                          if (!foundSigners.isEmpty()) {
                              Log.debug("Found " + foundSigners.size() +
                                      " signature portal workflow portfolio step signer for the external/remote username \'" +
                                      loggedInUser + "\'");
        
                              WflPfStepSigner updaters = new WflPfStepSigner();
                              updaters.setUserIdId(getUserId().getId());
                              updaters.setExternal(Boolean.FALSE);
                              updaters.setFieldsToNull(new String[]{"extUserName", "extUserGroup", "userGroupId"});
        
                              search = new WflPfStepSigner();
                              search.setExtUserName(loggedInUser.toLowerCase());
        
                              long affected = portfolioStepSignerDao.update(updaters, search, jdbcConn);
                              if (affected != foundSigners.size()) {
                                  throw new RestException("Found " + foundSigners.size() +
                                          " signature portal workflow portfolio step signer for the external/remote username \'" +
                                          loggedInUser + "\' but updated " + affected + "!", 500);
                              }
                              Log.debug("Updated " + affected +
                                      " signature portal workflow portfolio step signer for the external/remote username \'" +
                                      loggedInUser + "\' and set useridid \'" + getUserId() + "\'");
                          }
                      }
                  } catch (Exception e) {
                      // Any failure from either block, including a count mismatch, is logged and
                      // becomes a RestException with 500, so the login thread below is not
                      // started.
                      Log.exception(e);
                      throw new RestException("Error when updateing the external/remote signature portal workflow step signer: " +
                              e.getMessage(), 500, e);
                  }
              }
          }
      }
      
      // Reached whether or not the portal branch ran, even with a null user id. onLogin returns
      // without waiting for the thread.
      new UserLoginThread(getUserId(), getOrgId(), this, rc.getService()).start();
	  
	}

}
