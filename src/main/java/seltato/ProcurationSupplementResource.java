/*
 * Manages the current org's procuration supplement patterns over REST: listing, details, create,
 * update, reorder, delete and the links from each pattern to generic user groups. GET dispatches
 * on the path parameter count. Two or more read portfolio and step ids and list patterns for an
 * external session, for a portfolio, or for the current user's groups. One returns the details of
 * a single pattern, and zero lists every pattern. Write operations are gated by session
 * permissions or checkDataAccess service rights. Results go into the inherited data field, which
 * getIndexPage later renders as an HTML details or list page.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.WflProcureGrps;
import welroren.workflow.bo.WflProcurePttrn;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

public class ProcurationSupplementResource extends WorkflowAccessBase {
  @Override
  protected Set<Integer> getAllowedRequestTypes(){
    return ROLES_1345;
  }

  @Override
  protected void handleGet(RequestContext ctx, Connection db)
    throws SQLException, ServiceException, RestException {
    if (getPathParamCount() >= 2) { 
      final Long portfolioId = getPathId("Portfolio");
      Long stepTypeId = getPathId("WorkflowStep");
      
      // External sessions that name both a portfolio and a step take the extern path. All other
      // requests first resolve the current user id.
      if(portfolioId != null && stepTypeId != null && AbstractServerSession.isExternalSession(session)) {
        data = getExternPatterns(portfolioId, stepTypeId, ctx, db);
      } else {
        Long requestUserId = null;
        boolean findUserItem = false;
        requestUserId = getCurrentUserId(findUserItem, ctx, db);
        // With a portfolio id, a null user id is still allowed and then lists every org pattern.
        // Without a portfolio, a user id is required.
        if(portfolioId != null) {
          data = getPatternsForPortfolio(portfolioId, stepTypeId, requestUserId, ctx, db);
        } else {
          // check generic group user mapping
          if(requestUserId != null) {
            data = listUserPatterns(requestUserId, ctx, db);
          } else {
            throw new RestException("Cannot get procuration suplement pattern. userIdId is null or was not found.");
          }
        }
      }
    } else if (getPathParamCount() == 1) {
      final Long procAbbrvId = getPathParamAsLong(0);
      data = getAbbreviationDetails(procAbbrvId, ctx, db);
    } else if(getPathParamCount() == 0) { //its the list
      data = checkAndListPatterns(ctx, db);
    } else {
      throw wrongParameterCountException();
    }
  }
  
  @Override
  protected void handlePostOrPut(RequestContext ctx, Connection db) throws SQLException,
      ServiceException, RestException {
    // Dispatch order: one path parameter updates and more than one is rejected. With none, an
    // "order" parameter reorders and leaves data unset; otherwise a new pattern is created.
    if(getPathParamCount() == 1) { // update
      Long procAbbrvId = getPathParamAsLong(0);
      data = updateAbbreviation(procAbbrvId, ctx, db);
    } else if(getPathParamCount() != 0) {
      throw wrongParameterCountException();
    } else if(hasParameter("order")) { //update order
      List<Long> order = getLongList("order");
      reorderAbbreviations(order, ctx, db);
    } else { // create
      data = createAbbreviation(ctx, db);
    }
  }

  @Override
  protected void handleDelete(RequestContext ctx, Connection db) throws SQLException,
      ServiceException, RestException {
    if(getPathParamCount() == 1) { // delete
      // A single path segment may carry several ids, and all of them are deleted in one request.
      Long[] procAbbrvIds = getPathParamLongs(0);
      deleteAbbreviations(procAbbrvIds, ctx, db);
    } else {
      throw wrongParameterCountException();
    }
  }
  
  private final Map<String, Object> checkAndListPatterns(RequestContext ctx, Connection db) throws RestException, SQLException {
    // check service rights
    checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationList", ctx, db);
    Map<String, Object> result = listPatterns(ctx, db);
    return result;
  }
  
  /**
   * Patterns are sorted by procurePttrnIndex ascending. The LinkedHashMap keeps that order in the
   * result, keyed by id as a string.
   */
  private final Map<String, Object> listPatterns(RequestContext ctx, Connection db) throws SQLException {
    final Long orgId = getOrgId();
    WflProcurePttrn finder = new WflProcurePttrn();
    finder.setOrgId(orgId);
    finder.setOrderBy("procurePttrnIndex ASC");
    ProcurePatternDao procuPatternDao = new ProcurePatternDao(ctx, getDaoSettings());
    List<WflProcurePttrn> patternList = procuPatternDao.findAll(finder, db);
    Map<String, Object> result = new LinkedHashMap<String, Object>();
    for(WflProcurePttrn pattern : patternList) {
      result.put(pattern.getId().toString(), toMap(pattern));
    }
    return result;
  }

  private final Map<String, Object> listUserPatterns(Long userId, RequestContext ctx, Connection db) throws RestException, SQLException, ServiceException{
    // Reading another user's patterns needs the list service right; a user reading their own needs
    // no extra check.
    if(getLoggedInUserIdId().equals(userId) == false) {
      // its not the the session user
      // we want to get the patterns of a different user
      // this needs more privileges
      checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationList", ctx, db);
    } 
    return listPatternsForGroup(userId, ctx, db);
  }
  
  private final Map<String, Object> getPatternsForPortfolio(Long portfolioId, Long stepTypeId, Long requestUserId, RequestContext ctx, Connection db) throws RestException, SQLException, ServiceException {
    WorkflPortfolio portfolio = loadPortfolio(portfolioId, ctx, db);
    // The portfolio and step access check runs before any pattern is read, so a denied check
    // returns nothing.
    checkPortfolioDataAccess(portfolio, stepTypeId, 
        "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails", true, true, ctx, db);

    // no user to filter
    if(requestUserId == null) {  
      return listPatterns(ctx, db);
    } else {
      return listPatternsForGroup(requestUserId, ctx, db);
    }
  }
  
  private final Map<String, Object> getExternPatterns(Long portfolioId, Long stepTypeId, RequestContext ctx, Connection db) throws RestException, SQLException, ServiceException {
    WorkflPortfolio portfolio = loadPortfolio(portfolioId, ctx, db);
    checkPortfolioDataAccess(portfolio, stepTypeId, 
        "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails", true, true, ctx, db);
    WorkflowConf conf = getWorkflowConf(getOrgId(), ctx, db);
    // Patterns are listed only when the org's workflow configuration has the externprocurabbrv
    // option.
    if(!conf.hasOption("externprocurabbrv")) {
      return data;
    } else {
      return listPatterns(ctx, db);
    }
  }
  
  /**
   * Resolves the generic group ids the user maps to in the LDAP (with 14), Azure AD and SecSignID
   * server directories. It then selects the org's patterns whose id appears in a WflProcureGrps
   * subquery, filtered by procuration type 1 and those group ids. The result is ordered by index
   * and keyed by id as a string.
   */
  private final Map<String, Object> listPatternsForGroup(Long userId, RequestContext ctx, Connection db) throws RestException,
      SQLException, ServiceException {
    Map<String, Object> result = new LinkedHashMap<String, Object>();
    // A null user yields an empty map without any directory lookup.
    if(userId == null) {
      return result;
    }

    List<Long> mappedIdList = DirectoryServices
        .forContext(session, getOrgId())
        .activateTypeFor(DirectoryType.LDAP, Integer.valueOf(14))
        .activateType(DirectoryType.AZUREAD)
        .activateType(DirectoryType.SECSIGNIDSERVER)
        .withContext(session.getAttributes())
        .findMappedGroupIds(userId, db, false);
    // When the user maps to no groups, an empty map is returned and the pattern query with an
    // empty IN list is never built.
    if(mappedIdList.isEmpty()) {
      return result;
    }
    
    WflProcureGrps procurUser = new WflProcureGrps();
    procurUser.setProcurationType(Long.valueOf(1L));
    
    // create a procure group with all procure generic group ids attached
    WflProcureGrps procureGroupFinder = new WflProcureGrps();
    procureGroupFinder.setTableName("WflProcureGrps");
    try {
      procureGroupFinder.addCriterion("genericUserGroupId", Entity.IN, mappedIdList);
    } catch (DatabaseException e) {
      throw serverErrorWithCauseException("Cannot set genericUserGroupId attribute in WflProcureGrps for QBEPattern IN", e);
    }
    // The example object adds procuration type 1 to the IN criterion on the group ids.
    procureGroupFinder.setPattern(procurUser);
    
    // create a procure pattern define a filter for the procures
    WflProcurePttrn finder = new WflProcurePttrn();
    finder.setOrgId(getOrgId());
    finder.setOrderBy("procurePttrnIndex ASC");
    finder.setTableName("WflProcurePttrn");
    try {
      // add the filter for the procure groups to only return the procures
      // that match one of the checked procure groups in the generic group
      finder.addCriterion("wflProcurePttrnId", Entity.IN, procureGroupFinder);
    } catch (DatabaseException e) {
      throw serverErrorWithCauseException("Cannot set wflProcurePttrnId attribute in WflProcurePttrn for QBEPattern IN", e);
    }
    
    ProcurePatternDao procuPatternDao = new ProcurePatternDao(ctx, getDaoSettings());
    List<WflProcurePttrn> patternList = procuPatternDao.findAll(finder, db);
    
    for(WflProcurePttrn pattern : patternList) {
      result.put(pattern.getId().toString(), toMap(pattern));
    }
    return result;
  }

  
  /**
   * Requires the details service right. The pattern's map is extended with "genericgroups", which
   * maps each linked generic group id to that group's map.
   */
  private final Map<String, Object> getAbbreviationDetails(final Long procAbbrvId, RequestContext ctx, Connection db) throws RestException, SQLException, ServiceException {
    // check service rights
    checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationDetails", ctx, db);
    WflProcurePttrn pattern = loadPattern(procAbbrvId, ctx, db);
    Map<String, Object> returnValues = toMap(pattern);
    Long orgId = getOrgId();
    // get details for procure groups
    ProcureGroupsDao procGroupDao = new ProcureGroupsDao(ctx, getDaoSettings());
    List<WflProcureGrps> procuGrps = procGroupDao.findByPattern(procAbbrvId, db);
    if(procuGrps.isEmpty() == false) {
      GenericUserGroupDao genUserGrpDao = new GenericUserGroupDao(ctx, getDaoSettings());
      Map<String, Object> groupDetails = new HashMap<String, Object>();
      for(WflProcureGrps grp : procuGrps) {
        // check org for every group
        GenericUserGroup userGrp = genUserGrpDao.findById(grp.getGenericUserGroupId(), db);
        // One linked group from another org aborts the whole response with a server error, even if
        // the other groups are valid.
        if(userGrp.getOrgId().equals(orgId) == false) {
        // the procure group links to a group of a different org
        throw serverErrorException("Cannot get procuration abbreviation details as it is linked to another group of a different org.");
        }
        Map<String, Object> genUserGrpMap = toMap(userGrp, genUserGrpDao, db);
        groupDetails.put(grp.getGenericUserGroupId().toString(), genUserGrpMap);
      }
      returnValues.put("genericgroups", groupDetails);
    } else {
      // The key is always present and is null when no group is linked, not an empty map.
      returnValues.put("genericgroups", null);
    }
    return returnValues;
  }
  
  /**
   * Creation needs the create permission (403 otherwise). The response is built from the inserted
   * object, not from a reloaded row.
   */
  private final Map<String, Object> createAbbreviation(RequestContext ctx, Connection db) throws RestException, ServiceException, SQLException {
    
    if(session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPProcuration.createProcurationAbbreviation", ctx, db) == false) {
      throw new RestException("User '" + session.getUserName() + "' "
          + "is not allowed to create procuration supplement.", 403);
    }

    // A new pattern starts at index 0, the same value the first entry of a reorder receives.
    WflProcurePttrn newProcure = buildPattern(false);
    ProcurePatternDao procuPatternDao = new ProcurePatternDao(ctx, getDaoSettings());
    try {
      procuPatternDao.insert(newProcure, db);
    } catch (DatabaseException e) {
      throw serverErrorException("Could not insert procuration supplement" + e);
    }

    Map<String, Object> result = toMap(newProcure);
    return result;
  }
  
  private final Map<String, Object> updateAbbreviation(final Long procAbbrvId, RequestContext ctx, Connection db) throws RestException, SQLException, ServiceException {
    if(session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPProcuration.updateProcurationAbbreviation", ctx, db) == false) {
      throw new RestException("User '" + session.getUserName() + "' "
          + "is not allowed to update procuration supplement.", 403);
    }
    String updateOnly = getParameter(new String[]{"update"});
    // A genericgroupids parameter, or update=genericgroups, only replaces the group links and
    // leaves the pattern's own fields untouched.
    if(hasParameter("genericgroupids") || "genericgroups".equals(updateOnly)) {
      return updateGenericGroups(procAbbrvId, ctx, db);
    }
    WflProcurePttrn pattern = loadPattern(procAbbrvId, ctx, db);
    // The lookup is scoped to the caller's org. A pattern that is not found there gives 404.
    if(pattern == null) {
      throw new RestException("Cannot update procuration supplement. Pattern '" + procAbbrvId + "' was not found.", 404);
    }
    // A blank displayname on update clears the column through setNullFields. The index is not set,
    // so the sort position is kept.
    WflProcurePttrn update = buildPattern(true);
    WflProcurePttrn finder = new WflProcurePttrn();
    // The update matches by id alone; the org scoping comes from the loadPattern call above.
    finder.setId(pattern.getId());
    
    ProcurePatternDao procuPatternDao = new ProcurePatternDao(ctx, getDaoSettings());
    try {
      procuPatternDao.update(update, finder, db);
    } catch (DatabaseException e) {
      throw serverErrorException("Could not update procuration supplement" + e);
    }
    
    // The response reflects only the submitted fields; the stored index, for example, is not
    // included.
    Map<String, Object> result = toMap(update);
    return result;
  }
  
  /**
   * Requires the update service right. Indexes are assigned by position in the list: for order
   * [42, 7, 19], pattern 42 gets 0, 7 gets 1 and 19 gets 2. Patterns left out of the list keep
   * their old index.
   */
  private final void reorderAbbreviations(List<Long> order, RequestContext ctx, Connection db) throws RestException, ServiceException, SQLException {
    checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPProcuration.updateProcurationAbbreviation", ctx, db);
    Log.debug("Update signature portal procuration abbreviation pattern order.");
    // A null or empty order list changes nothing.
    if(CollectionHelpers.isNotEmpty((Collection) order)) {
      int index = 0;
      ProcurePatternDao procuPatternDao = new ProcurePatternDao(ctx, getDaoSettings());
      for(Long wflProcurePttrnId : order) {
        WflProcurePttrn finder = new WflProcurePttrn();
        finder.setId(wflProcurePttrnId);
        
        WflProcurePttrn update = new WflProcurePttrn();
        update.setIndex((long) index++);
        
        try {
          procuPatternDao.update(update, finder, db);
        } catch (DatabaseException e) {
          throw serverErrorWithCauseException("Cannot update procuration abbreviation pattern order", e);
        }
      }
    }
  }
  
  /**
   * Replaces the group links outright: every link of the pattern is deleted, then one link is
   * inserted per given id. An empty or missing list leaves the pattern with no groups, and
   * repeated ids are inserted as given.
   */
  private final Map<String, Object> updateGenericGroups(final Long procAbbrvId, RequestContext ctx, Connection db) throws RestException, SQLException, ServiceException {
    List<Long> genUserGrpIds = getLongList("genericgroupids");
    WflProcurePttrn pattern = loadPattern(procAbbrvId, ctx, db);
    if(pattern == null) {
      // A missing pattern is reported here as a server error, not as 404.
      throw serverErrorException("Cannot update generic groups of procuration supplement. Pattern '" + procAbbrvId + "' was not found.");
    }
    ProcureGroupsDao procDao = new ProcureGroupsDao(ctx, getDaoSettings());
    procDao.deleteByPattern(procAbbrvId, db);
    if(CollectionHelpers.isNotEmpty((Collection) genUserGrpIds)) {
      for(Long genGroupUserId : genUserGrpIds) {
        procDao.insert(procAbbrvId, genGroupUserId, db);
      }
    }
    return toMap(pattern);
  }
  
  
  /**
   * Needs the delete permission. A null or empty id array is a no-op. Each id is loaded within the
   * org, and the first missing one stops the loop with 404 after earlier ids have already had
   * their delete calls issued.
   */
  private final void deleteAbbreviations(Long[] procAbbrvIds, RequestContext ctx, Connection db) throws RestException, ServiceException, SQLException {
    // check service rights
    if(session.hasPermission("welroren.secsignid.rest.signatureportal.v1.SPProcuration.deleteProcurationAbbreviation", ctx, db) == false) {
      throw new RestException("User '" + session.getUserName() + "' "
          + "is not allowed to delete procuration supplement.", 403);
    }
    if(procAbbrvIds == null || procAbbrvIds.length < 1) {
      return;
    }
    ProcurePatternDao procuPatternDao = new ProcurePatternDao(ctx, getDaoSettings());
    ProcureGroupsDao procGrpDao = new ProcureGroupsDao(ctx, getDaoSettings());
    for(Long procAbbrvId : procAbbrvIds) {
      WflProcurePttrn procure = loadPattern(procAbbrvId, ctx, db);
      if(procure == null) {
        throw new RestException("Cannot delete procuration supplement. Pattern '" + procAbbrvId + "' was not found.", 404);
      }
      try {
        // Group links are deleted before the pattern row they refer to.
        procGrpDao.deleteByPattern(procAbbrvId, db);
        procuPatternDao.delete(procure, db);
      } catch (DatabaseException e) {
        throw serverErrorException("Could not delete procuration supplement" + e);
      }
    }
  }
  
  /**
   * A null id is rejected. The lookup passes the org id along with the pattern id, and callers
   * test the result for null.
   */
  private final WflProcurePttrn loadPattern(final Long procAbbrvId, RequestContext ctx, Connection db) throws RestException, SQLException, ServiceException {
    if(procAbbrvId == null) {
      throw new RestException("Cannot get procuration suplement pattern. procAbbrvId is null.");
    }
    Long orgId = getOrgId();
    ProcurePatternDao procuPatternDao = new ProcurePatternDao(ctx, getDaoSettings());
    return procuPatternDao.findById(procAbbrvId, orgId, db);
  }
  
  /**
   * A shortname is required for both create and update. A blank displayname is stored as given on
   * create but becomes an explicit null field on update, and only creation sets the index.
   */
  private final WflProcurePttrn buildPattern(boolean update) throws RestException {
    String shortName = getParameter(new String[]{"shortname"});
    if(StringUtils.isEmpty(shortName)) {
      throw new RestException("Shortname for procuration supplement is null.");
    }
    WflProcurePttrn newProcure = new WflProcurePttrn();
    newProcure.setOrgId(this.getOrgId());
    newProcure.setShortName(shortName);
    String displayName = getParameter(new String[]{"displayname"});
    if(update && StringUtils.isEmpty(displayName)) {
      newProcure.setNullFields(new String[] {"displayName"});
    } else {
      newProcure.setDisplayName(displayName);
    }
    if(!update) {
      newProcure.setIndex((long) 0);
    }
    return newProcure;
  }

  @Override
  public String getTitle(final RequestContext ctx, final Connection db){
    return super.getTitle(ctx, db);
  }
  
  @Override
  public StringBuilder getIndexPage(){
    // One path parameter renders the details page; every other count renders the list page.
    if(getPathParamCount() == 1) {
      return buildDetailsPage();
    } else {
      return buildListPage();
    }
  }
  
  private final StringBuilder buildDetailsPage(){
    // The String overload of loadPattern supplies the page template, whose placeholders are then
    // filled from data.
    StringBuilder ret = loadPattern("pattern/pattern_procuresppl_details.html");
    StringUtils.fillPlaceholders(ret, toTemplateParams(data));
    // generic user groups
    StringBuilder htmlGenUserGrps = buildGenericGroupsList((Map)data.get("genericgroups"));
    Map table = new HashMap();
    table.put("%genUserGroupListHeader%", translate("50011875"));
    table.put("%assignGenUserGroupHeader%", translate("50010799"));
    StringUtils.replacePlaceholders(htmlGenUserGrps, table, false);
    
    return StringUtils.replacePlaceholders(ret,
        Collections.singletonMap("%genericgroupsitem%", htmlGenUserGrps.toString()), false);
  }

  private final StringBuilder buildListPage(){
    return buildOverviewList(data, "procuresppl", true);
  }
}
