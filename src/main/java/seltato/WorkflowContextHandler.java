/*
 * Exposes REST operations on an org's workflow contexts. GET lists all contexts, those of one
 * user, or one context with its email group and mapped generic user groups. POST or PUT creates a
 * context, updates one, reorders several or replaces its generic group mappings, and DELETE
 * removes contexts. A data-access check guards each operation except a user listing their own
 * contexts, and context lookups are scoped by getOrgId(). Writes build a WorkflowContext from
 * request parameters in buildContext, go through the DAOs on the shared Connection, and are
 * committed at the end of handlePostOrPut or inside deleteContexts.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.EMailGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.WflContextGrps;
import welroren.workflow.bo.WorkflowContext;

public class WorkflowContextHandler extends WorkflowAccessBase {
   @Override
   protected Set<Integer> getAllowedRequestTypes() {
      return ROLES_1345;
   }
   
   @Override
   public String getTitle(final RequestContext ctx, final Connection con) {
      return super.getTitle(ctx, con);
   }

   /**
    * Dispatch by path-parameter count: two means a user's contexts, resolved through
    * getCurrentUserId; one means a single context id; none means the whole org's list.
    */
   @Override
   protected void handleGet(final RequestContext ctx, final Connection con) throws SQLException, ServiceException, RestException {
      // contexts of a given user
      if (getPathParamCount() == 2)
         data = listContextsForUser(getCurrentUserId(true, ctx, con), ctx, con);
      
      // details of a single context
      else if (getPathParamCount() == 1)
         data = getContextDetails(getPathParamAsLong(0), ctx, con);
      
      // all contexts of the workflow
      else if (getPathParamCount() == 0)
         data = listContexts(ctx, con);
      
      else
         throw wrongParameterCountException();
   }

   @Override
   protected void handlePostOrPut(final RequestContext ctx, final Connection con) throws SQLException, ServiceException, RestException {
      // With one path id the context is updated. Without one, an "order" parameter reorders
      // contexts and leaves data unset; otherwise a new context is created.
      if (getPathParamCount() == 1)
         data = updateContext(getPathParamAsLong(0), ctx, con);
      else if (getPathParamCount() == 0) {
         if(this.hasParameter("order")){
            updateContextOrder(getLongList("order"), ctx, con);
         } else {
            data = createContext(ctx, con);
         }
      }
      else
         throw wrongParameterCountException();
      // Reached only when no exception was thrown, so a failing create, update or reorder is not
      // committed here.
      con.commit();
   }

   @Override
   protected void handleDelete(final RequestContext ctx, final Connection con) throws SQLException, ServiceException, RestException {
      // The single path parameter may carry several ids, read as a Long array.
      if (getPathParamCount() == 1)
         deleteContexts(getPathParamLongs(0), ctx, con);
      else
         throw wrongParameterCountException();
   }

   /**
    * Keys each context map by its id as a string; the LinkedHashMap keeps the DAO's order.
    */
   private final Map<String, Object> listContexts(final RequestContext ctx, final Connection con) throws SQLException, ServiceException, RestException {
      checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextList", ctx, con);
      final WorkflowContextDao ctxDao  = new WorkflowContextDao(ctx, getDaoSettings());
      final Map                result  = new LinkedHashMap();
      
      for (final WorkflowContext wfctx: ctxDao.findByForeignKey(getOrgId(), "orgId", con)) {
          final Map     ctxMap  = toMap(wfctx);
          result.put(wfctx.getContextId().toString(), ctxMap);
      }
      return result;
   }

   /**
    * The data-access check applies only when the requested user is not the logged-in user. The DAO
    * also receives the session for its lookup.
    */
   private final Map<String, Object> listContextsForUser(final Long userid, final RequestContext ctx, final Connection con) throws SQLException, ServiceException, RestException {
      // if userid is the current user, then we have to exclude the 'other' user's right check
      if (!getLoggedInUserIdId().equals(userid))
         checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextList", ctx, con);
      
      final WorkflowContextDao ctxDao  = new WorkflowContextDao(ctx, getDaoSettings());
      final Map       result   = new LinkedHashMap();
      
      // load workflow contexts of the user
      final List contexts;
      try {
         contexts = ctxDao.findContexts(userid, getOrgId(), this.session, con);
      } catch (final DatabaseException e2) {
         throw serverErrorWithCauseException("Could not load workflow context list for useridid", e2);
      }
            
      for (final WorkflowContext context : (List<WorkflowContext>) contexts) {
          final Map ctxMap  = toMap(context);
          result.put(context.getContextId().toString(), ctxMap);            
      }
      
      return result;
   }
   
   /**
    * Fails with not found when the id does not exist in the caller's org. The three email group
    * keys are always present and are null when no group is linked. "genericgroups" is null when no
    * group is mapped and is otherwise a map keyed by group id.
    */
   private final Map<String, Object> getContextDetails(final Long ctxId, final RequestContext ctx, final Connection con) throws SQLException, ServiceException, RestException {
      checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextDetails", ctx, con);
      
      final WorkflowContextDao wfctxDao = new WorkflowContextDao(ctx, getDaoSettings());
      final WorkflowContext wfctx    = wfctxDao.findById(ctxId, getOrgId(), con);
      if (wfctx == null)
         throw notFound("WorkflowContext", ctxId);
      
      final Map     ctxMap = toMap(wfctx);
      if (wfctx.getEMailGroupId() != null) {
         // get email group info
         final EMailGroupManager emailgroupManager = new EMailGroupManager(ctx, getDaoSettings());
         final EMailGroup emailgroup = emailgroupManager.getEmailGroup(wfctx.getEMailGroupId(), getOrgId(), con);
         // A linked but missing email group is reported as not found under the group's id, not the
         // context's.
         if (emailgroup == null)
            throw notFound("EMailGroup", wfctx.getEMailGroupId());
         
         ctxMap.put("emailgroupname", emailgroup.getName());
         ctxMap.put("emailgroupshortname", emailgroup.getShortName());
         ctxMap.put("emailgroupdescription", emailgroup.getDescription());
      } else {
         ctxMap.put("emailgroupname", null);
         ctxMap.put("emailgroupshortname", null);
         ctxMap.put("emailgroupdescription", null);
      }
      
      // get mapped generic group details
      // workflow context will only ever be mapped to generic group that belongs to the same organisation!
      final Long orgId = getOrgId();
      final WflContextGrpsDao wfctxgroupDao = new WflContextGrpsDao(ctx, getDaoSettings());
      final List<WflContextGrps> wfctxgroupList = wfctxgroupDao.getMappingsByWorkflowContextId(ctxId, con);
      if(wfctxgroupList.isEmpty()) {
         ctxMap.put("genericgroups", null);
      } else {
         final GenericUserGroupDao groupDao  = new GenericUserGroupDao(ctx, getDaoSettings());
         // Group maps are keyed by group id string; this HashMap does not keep the mapping order.
         final Map            groupMap = new HashMap();
         for(final WflContextGrps wfctxgroup : wfctxgroupList) {
            final GenericUserGroup group = groupDao.getById(wfctxgroup.getGenericGroupId(), con);
            // Every mapped group's org id must equal getOrgId(). A single mismatch fails the
            // whole call.
            if (!group.getOrgId().equals(orgId)) {
               throw serverErrorException("Cannot get workflow context details as it is linked to another group of a different org.");
            }
            final Map m = toMap(group, groupDao, con);
            groupMap.put(group.getGroupId().toString(), m);
         }
         ctxMap.put("genericgroups", groupMap);
      }

      return ctxMap;
   }
   
   /**
    * Builds the context from request parameters without empty-field tracking and inserts it; a
    * database failure becomes a server error.
    */
   private final Map<String, Object> createContext(final RequestContext ctx, final Connection con) throws RestException, ServiceException, SQLException {
      checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.createSignaturePortalWorkflowContext", ctx, con);

      WorkflowContext   wfctx   = buildContext(false, ctx, con);
      
      final WorkflowContextDao ctxDao = new WorkflowContextDao(ctx, getDaoSettings());
      try {
         ctxDao.insert(wfctx, con);
      } catch (final DatabaseException e2) {
         throw serverErrorWithCauseException("Cannot insert workflow context", e2);
      }
      
      return toMap(wfctx);
   }

   /**
    * When "genericgroupids" is present, only the group mappings are replaced and no other field
    * changes. Otherwise the context must exist in the caller's org, and the update is then matched
    * by context id alone.
    */
   private final Map<String, Object> updateContext(final Long ctxId, final RequestContext ctx, final Connection con) throws RestException, ServiceException, SQLException  {
      checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.updateSignaturePortalWorkflowContext", ctx, con);

      // should generic group ids be updated
      if (hasParameter("genericgroupids"))
         return updateGenericGroups(ctxId, ctx, con);

      // check if workflow context exists
      WorkflowContextDao wfctxDao = new WorkflowContextDao(ctx, getDaoSettings());
      WorkflowContext cmp = wfctxDao.findById(ctxId, getOrgId(), con);
      if (cmp == null)
         throw notFound("WorkflowContext", ctxId);
      
      // Built in update mode, so blank tracked parameters are recorded as empty fields on the
      // object handed to the DAO.
      WorkflowContext   up      = buildContext(true, ctx, con);
      WorkflowContext   where   = new WorkflowContext();
      where.setContextId(ctxId);
      
      try {
         wfctxDao.update(up, where, con);
      } catch (final DatabaseException e) {
         throw serverErrorWithCauseException("Cannot update workflow context", e);
      }
      
      // buildContext never sets the id, so it is copied in before the response map is built.
      up.setContextId(ctxId); 
      return toMap(up);
   }

   /**
    * Assigns contextIndex by position in the list, starting at 0, so ids [42, 17, 9] get 0, 1 and
    * 2. Every id must exist in the caller's org and each update must touch exactly one row;
    * otherwise the request fails and handlePostOrPut skips its commit. An empty list changes
    * nothing.
    */
   private final void updateContextOrder(final List<Long> ctxIds, final RequestContext ctx, final Connection con) throws RestException, ServiceException, SQLException  {
      checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.updateSignaturePortalWorkflowContext", ctx, con);
      Log.info("Update signature portal workflow context order.");

      if(CollectionHelpers.isNotEmpty(ctxIds)) {
         final WorkflowContextDao wfctxDao = new WorkflowContextDao(ctx, getDaoSettings());
         int currentOrder = 0;
         for(final Long ctxId : ctxIds) {
            if (wfctxDao.findById(ctxId, getOrgId(), con) == null)
               throw notFound("WorkflowContext", ctxId);
            // The where object carries only the id, and the update object carries only the new
            // index.
            final WorkflowContext where = new WorkflowContext();
            where.setContextId(ctxId);
            final WorkflowContext up = new WorkflowContext();
            // set index order and move on to the next order value
            up.setContextIndex(Long.valueOf(currentOrder++));
            try {
               // exactly one entry must be updated
               final long updatedResults = wfctxDao.update(up, where, con);
               if(updatedResults == 0L) {
                  throw notFound("WorkflowContext", ctxId);
               } else if(updatedResults > 1L) {
                  throw serverErrorException("Updated " + updatedResults + " entries in WorkflowContext with ID '" + ctxId + "'. Must be exactly 1!");
               }
            } catch (final DatabaseException e) {
               throw serverErrorWithCauseException("Cannot update workflow context order", e);
            }
         }
      }
   }
   
   /**
    * Replaces the mapping set: it deletes every mapping of the context, then creates one per given
    * id, so an empty list leaves none. It is reached only from updateContext, after that method's
    * data-access check. The result is re-read through getContextDetails, which throws if a mapped
    * group belongs to another org; that happens before handlePostOrPut commits.
    */
   private final Map<String, Object> updateGenericGroups(final Long ctxId, final RequestContext ctx, final Connection con) throws RestException, SQLException, ServiceException {
      final List<Long> groupIdList = getLongList("genericgroupids");
      
      final WorkflowContextDao wfctxDao = new WorkflowContextDao(ctx, getDaoSettings());
      if (wfctxDao.findById(ctxId, getOrgId(), con) == null)
         throw notFound("WorkflowContext", ctxId);
      
      // first remove all mappings for the workflow context
      final WflContextGrpsDao wfctxgroupDao = new WflContextGrpsDao(ctx, getDaoSettings());
      wfctxgroupDao.deleteByWorkflowContextId(ctxId, con);
      
      // then insert into mapping for every group id
      if(CollectionHelpers.isNotEmpty(groupIdList)) {
         for (final Long groupid : groupIdList) {
            wfctxgroupDao.createMapping(ctxId, groupid, con);
         }
      }

      return getContextDetails(ctxId, ctx, con);
   }

   /**
    * Ids not found in the caller's org are skipped without error, and a null or empty array
    * returns before any commit. Unlike the POST and PUT paths, this method commits by itself.
    */
   private final void deleteContexts(final Long[] ctxIds, final RequestContext ctx, final Connection con) throws RestException, ServiceException, SQLException {
      checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.deleteSignaturePortalWorkflowContext", ctx, con);
      
      if (ctxIds == null || ctxIds.length < 1)
         return;
      
      final WorkflowContextDao ctxDao = new WorkflowContextDao(ctx, getDaoSettings());
      
      for (Long id: ctxIds) {
         if (ctxDao.findById(id, getOrgId(), con) == null)
            continue;
         ctxDao.deleteById(id, con);
      }
      
      con.commit();
   }
   
   /**
    * Reads every field from request parameters. The workflow id is the org id, and the index
    * defaults to 0 unless "wrkflcontextindex" is given, which must parse as a long. On update,
    * each tracked text field left blank, and a missing "emailgroupid", is recorded under the name
    * added to missing. The support day and hour values and the allow flags are not tracked.
    */
   private final WorkflowContext buildContext(final boolean update, final RequestContext ctx, final Connection con) throws RestException {
      WorkflowContext   wfctx     = new WorkflowContext();
      
      // set workflow id
      wfctx.setWorkflowId(getOrgId());
      wfctx.setContextIndex(Long.valueOf(0L));
      
      String   ctxName  = getParameter("contextname", "shortname");
      // A name is required for create and update alike, and a blank one is answered with 400.
      if (StringUtils.isBlank(ctxName))
         throw new RestException("No name for workflow context given.", 400);
      // Slashes become dashes, so "Sales/EU" is stored as "Sales-EU".
      ctxName = ctxName.replaceAll("/", "-");
      wfctx.setContextName(ctxName);
      
      // on update, blank fields are collected
      Long  tmpint;
      final ArrayList    missing  = new ArrayList();
      wfctx.setNote(getParameter("note"));
      if (update && StringUtils.isBlank(wfctx.getNote()))
         missing.add("note");
      wfctx.setDescription(getParameter("description"));
      if (update && StringUtils.isBlank(wfctx.getDescription()))
         missing.add("description");
      
      final String index = getParameter("wrkflcontextindex");
      if (!StringUtils.isBlank(index))
         wfctx.setContextIndex(Long.valueOf(index));
      
      // Boolean.valueOf yields true only for "true" in any letter case, so an absent flag is
      // stored as false, also on update.
      wfctx.setAllowUser(Boolean.valueOf(getParameter("allowuser")));
      wfctx.setAllowExternalUser(Boolean.valueOf(getParameter("allowexternaluser")));
      wfctx.setAllowUserGroups(Boolean.valueOf(getParameter("allowusergroups")));
      wfctx.setAllowPlaceholder(Boolean.valueOf(getParameter("allowplaceholder")));
      
      wfctx.setAddMenuItem(Boolean.valueOf(getParameter("addmenuitem")));
      wfctx.setMenuItemLabel(getParameter("menuitemlabel"));
      if (update && StringUtils.isBlank(wfctx.getMenuItemLabel()))
         missing.add("menuItemLabel");
      wfctx.setSelectItemLabel(getParameter("selectitemlabel"));
      if (update && StringUtils.isBlank(wfctx.getSelectItemLabel()))
         missing.add("selectItemLabel");
      
      tmpint = getLongParam("emailgroupid");
      wfctx.setEMailGroupId(tmpint);
      if (update && tmpint == null)
         missing.add("eMailGroupId");
      
      wfctx.setSupportPhoneNumber(getParameter("supportphonenumber"));
      if (update &&StringUtils.isBlank(wfctx.getSupportPhoneNumber()))
         missing.add("supportphonenumber");
      
      wfctx.setSupportEmailAddress(getParameter("supportemailaddres"));
      if (update && StringUtils.isBlank(wfctx.getSupportEmailAddress()))
         missing.add("supportemailaddres");
      
      wfctx.setSupportWebsite(getParameter("supportwebsite"));
      if (update && StringUtils.isBlank(wfctx.getSupportWebsite()))
         missing.add("supportwebsite");
      
      wfctx.setSupportManual(getParameter("supportmanual"));
      if (update && StringUtils.isBlank(wfctx.getSupportManual()))
         missing.add("supportmanual");
      
      wfctx.setSupportMsg(getParameter("supportmsg"));
      if (update && StringUtils.isBlank(wfctx.getSupportMsg()))
         missing.add("supportmsg");
      
      wfctx.setSupportStartDay(getLongParam("supportstartday"));
      wfctx.setSupportEndDay(getLongParam("supportendday"));
      wfctx.setSupportStartHour(getLongParam("supportstarthour"));
      wfctx.setSupportEndHour(getLongParam("supportendhour"));
      
      // Empty fields are set only when some tracked field is blank, and never on create.
      if (update && !missing.isEmpty())
         wfctx.setEmptyFields((String[])missing.toArray(new String[0]));
      
      return wfctx;
   }
   
   /**
    * Extends the generic entity map with the context's name, context name, id and email group id.
    */
   private static Map<String, Object> toMap(final WorkflowContext ctx) {
      final Map m = toMap((Entity) ctx);
      m.put("name", ctx.getName());
      m.put("contextname", ctx.getContextName());
      m.put("contextid", ctx.getContextId());
      m.put("emailgroupid", ctx.getEMailGroupId());
      
      return m;
   }

   @Override
   public StringBuilder getIndexPage() {
      // The create/update dialog is always included. A single-context GET adds the details view
      // filled from data; otherwise the overview list of the entries in data follows.
      final StringBuilder dst = new StringBuilder(loadPattern("pattern/pattern_workflow_context_create_update_dialog.html"));
      if(getPathParamCount() == 1){ // GET context detail means render view of this context with details
         dst.append(loadPattern("pattern/pattern_workflow_context_details.html"));
         StringUtils.replacePlaceholders(dst, toTemplateParams(data), false);
         // The generic groups list is built from the details' "genericgroups" map and gets its two
         // headers translated before it is inserted at %genericgroupsitem%.
         final StringBuilder groups = buildGenericGroupsList((Map)data.get("genericgroups"));
         Map placeHolders = new HashMap();
         placeHolders.put("%genUserGroupListHeader%", translate("50011875"));
         placeHolders.put("%assignGenUserGroupHeader%", translate("50010799"));
         
         StringUtils.replacePlaceholders(groups, placeHolders, false);
         placeHolders = Collections.singletonMap("%genericgroupsitem%", groups.toString());
         StringUtils.replacePlaceholders(dst, placeHolders, false);
      } else {
         dst.append(buildOverviewList(data, "workflow_context", true));
      }
      return dst;
   }
}
