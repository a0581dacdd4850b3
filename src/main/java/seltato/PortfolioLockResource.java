/*
 * Exposes portfolio locking over REST. GET reads a portfolio's lock state, POST/PUT locks it and
 * DELETE unlocks it, and each accepts only two or four path parameters. Every handler resolves the
 * portfolio, and optionally the workflow step, from the path by name, makes its lock call and then
 * stores toPortfolioMap's result in the inherited data field as the response.
 * checkInUserPortfolios is a separate public entry point that unlocks every matching portfolio
 * locked by one user and clears a session attribute.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

public class PortfolioLockResource extends WorkflowSessionHandler {
  public PortfolioLockResource(SecSignWebHandler session) {
    super(session);
  }

  @Override
  protected Set<Integer> getAllowedRequestTypes(){
    return ROLES_1345;
  }

  @Override
  protected void handleGet(final RequestContext ctx, final Connection db)
    throws SQLException, ServiceException, RestException {
    checkDocumentAccess(ctx, db);
    // Only two or four path parameters are accepted; any other count is rejected before a
    // portfolio is loaded.
    if (getPathParamCount() == 2 || getPathParamCount() == 4) {
      WorkflPortfolio entity = loadPortfolio(getPathId("Portfolio"),ctx, db);
      data = toPortfolioMap(entity, ctx, db);
    } else {
      throw wrongParameterCountException();
    }
  }
  
  @Override
  protected void handlePostOrPut(final RequestContext ctx, final Connection db)
    throws SQLException, ServiceException, RestException {
    if (getPathParamCount() == 2 || getPathParamCount() == 4) {
      final Long portfolioId = getPathId("Portfolio");
      // The step id may be null when the path carries none; the step object is then left null.
      Long stepTypeId = getPathId("WorkflowStep");

      WorkflPortfolio p = findPortfolio(portfolioId, false, ctx, db);
      WorkflPfStep step = null;
      if (stepTypeId != null) {
        step = loadStep(stepTypeId, ctx, db);
      }
      // With the UpdateLock parameter, lockPortfolio receives the raw step id. Otherwise
      // lockPortfolioForStep receives the loaded step, which is null when no step id was given.
      if(hasParameter("UpdateLock")) {
        lockPortfolio(p, stepTypeId, ctx, db);
      } else {
        lockPortfolioForStep(p, step, ctx, db);
      }
      // The response map is built only after the lock call has run on p.
      data = toPortfolioMap(p, ctx, db);
      
    } else {
      throw wrongParameterCountException();
    }
    
  }

  @Override
  protected void handleDelete(final RequestContext ctx, final Connection db)
    throws SQLException, ServiceException, RestException {
    if (getPathParamCount() == 2 || getPathParamCount() == 4) {
     final Long portfolioId = getPathId("Portfolio");
     Long stepTypeId = getPathId("WorkflowStep");
      
      WorkflPortfolio p = loadPortfolio(portfolioId, ctx, db);
      
      // Unlocking uses the step id from the path as is, and the response is built from the same
      // portfolio object afterwards.
      unlockPortfolio(p, stepTypeId, true, ctx, db);
      data = toPortfolioMap(p, ctx, db);
    } else {
      throw wrongParameterCountException();
    }
    
  }
  
  /**
   * The id is written twice, under "id" and "portfolioid". The workflow configuration is fetched
   * on every call, so checkInUserPortfolios fetches it once per unlocked portfolio.
   */
  private final Map<String, Object> toPortfolioMap(WorkflPortfolio portfolio, RequestContext ctx, Connection db)
      throws SQLException, ServiceException {
    
    Map<String, Object> result = new HashMap<String, Object>();
    result.put("id", portfolio.getId());
    result.put("portfolioid", portfolio.getId());
    result.put("workflowid", portfolio.getWorkflowId());
    result.put("workflpfstatusid", portfolio.getStatusId());
    result.put("portfoliostate", portfolio.getPortfolioState());
    result.put("lockedbyuserid", portfolio.getLockedByUserId());
    WorkflowConf conf = getWorkflowConf(getOrgId(), ctx, db);
    result.put("portfoliocheckinterval", conf.getPortfolioCheckInterval());
    result.put("portfoliolockduration", conf.getPortfolioLockDuration());
    
    Long extHash = null;
    // Sessions that hold an extern hash report it as exthash; all other sessions report the
    // accessing user's id under that key.
    if(session instanceof ExternHashHolder) {
      extHash = ((ExternHashHolder) session).getExternHash();
    } else {
      extHash = getAccessingUserId();
    }
    result.put("exthash", extHash);
    return result;
  }
  
  /**
   * Checks in (unlocks) all portfolios locked by the given user.
   * @param userId the user id
   * @return the portfolio list of checked in portfolios
   */
  public Map<String, Object> checkInUserPortfolios(Long userId, RequestContext ctx, Connection db) throws RestException, SQLException, ServiceException {
    // A null user id is rejected with status 400 before any query runs.
    if(userId == null) {
      throw new RestException("Cannot checkin (unlock) portfolios of user. UserIdId is null.", 400);
    }
    Log.info("Checking in (unlocking) all user portfolios of user with ID '" + userId + "'.");
    Map<String, Object> portfolios = new HashMap<String, Object>();
    PortfolioFinder portfolioFinder = new PortfolioFinder(ctx, getDaoSettings());
    WorkflPortfolio finder = new WorkflPortfolio();
    // This is a query by example: only portfolios with status 7 that are locked by the given user
    // match.
    finder.setStatus(Integer.valueOf(7));
    // for the given user
    finder.setLockedByUserId(userId);
    List<WorkflPortfolio> foundPortfolios =  portfolioFinder.findAll(finder, db);
    for(WorkflPortfolio portfolio : foundPortfolios) {
      // Each match is unlocked and added to the result under its id as a string, so duplicate ids
      // would overwrite one another.
      unlockPortfolioRecord(portfolio, false, ctx, db);
      portfolios.put(String.valueOf(portfolio.getId()), toPortfolioMap(portfolio, ctx, db));
    }
    // The session lock attribute is removed even when no portfolio was found.
    session.removeAttribute("signaturePortalPortfolioLock");
    return portfolios;
  }

  @Override
  public StringBuilder getIndexPage(){
    return null;
  }

}
