/*
 * Serves read-only REST listings of workflow action types for the caller's org. GET picks one of
 * three builders by the path-parameter count and value, and POST, PUT and DELETE are refused. Each
 * builder reads the org's WorkflowConf and the base class's action-type map, then filters entries
 * by the configuration's allowed, visible or external flags, by each entry's own "available" flag
 * and, per user, by data permissions. orderActions turns the kept entries into a list that follows
 * the configured action type order, and that list is returned under "_list". A shared SecSigner
 * entry is appended when the config enables it and the relevant check passes.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflowConf;

public class WorkflowActionList extends WorkflowAccessBase {
   /**
    * Fixed entry for the SecSigner pseudo action, type id 10000, shared by every request. It is
    * unmodifiable, so it never receives the per-request "allowed" and "visible" keys, and it is
    * stored under the key "SecSigner" rather than a numeric id.
    */
   private static final Map<String, Object> secSignerAction;
   
   static {
      final Map<String, Object> type = new HashMap<>();
      type.put("wflactiontypeid", 10000);
      type.put("available",       Boolean.TRUE);
      type.put("enabled",         Boolean.TRUE);
      type.put("visible",         Boolean.TRUE);
      type.put("description",     ActionTypeRules.getName(10000));
      type.put("wflactiontypename","SecSigner");
      secSignerAction = Collections.unmodifiableMap(type);
   }

   
   @Override
   protected Set<Integer> getAllowedRequestTypes() {
      // Limits this resource to the request types in ROLES_1345.
      return ROLES_1345;
   }

   
   @Override
   protected void handleGet(final RequestContext ctx, final Connection con) throws SQLException, ServiceException, RestException {
      // actions of a given user
      if (getPathParamCount() == 2)
         data = buildPermittedActions(getCurrentUserId(true, ctx, con), ctx, con);
      
      // actions of the workflow
      else if (getPathParamCount() == 0) {
         // External sessions (ExternHashHolder) get the list shaped by the external-signer
         // settings. All other sessions get every allowed type, with neither availability nor
         // visibility applied.
         if (this.session instanceof ExternHashHolder)
            data = buildAllActions(ctx, con);
         else
            data = buildVisibleActions(false, false, ctx, con);
      }
      
      else if (getPathParamCount() == 1) {
         // The single parameter is matched case-insensitively: "Available" drops unavailable
         // types, "Visible" also drops invisible ones, and any other value is rejected.
         if ("Available".equalsIgnoreCase(getPathParam(0)))
            data = buildVisibleActions(true, false, ctx, con);

         else if ("Visible".equalsIgnoreCase(getPathParam(0)))
            data = buildVisibleActions(true, true, ctx, con);
         
         else
            throw unknownParameterException();
      }
      else
         throw wrongParameterCountException();
   }

   /**
    * This resource is read-only, so both writing verbs are refused.
    */
   @Override
   protected void handlePostOrPut(final RequestContext ctx, final Connection con) throws RestException {
      // Unsupported action
      throw methodNotAllowedException();
   }

   @Override
   protected void handleDelete(final RequestContext ctx, final Connection con) throws RestException {
      // Unsupported action
      throw methodNotAllowedException();
   }

   /**
    * Keeps every type the configuration allows, then applies the optional filters. For example,
    * with considerAvailable=true and requireVisible=false, an allowed type whose "available" is
    * false is dropped, while an allowed but invisible one is kept.
    */
   private final Map<String, Object> buildVisibleActions(final boolean considerAvailable, final boolean requireVisible, final RequestContext ctx, final Connection con) throws SQLException, ServiceException {
      final WorkflowConf wflConf        = getWorkflowConf(getOrgId(), ctx, con);
      final Map          actions        = getActionTypes(ctx, con);
      final Map          actionMap      = new LinkedHashMap();

      // Keys are used as Integers for the configuration lookups but stored as strings below, the
      // form orderActions matches against the comma-separated order.
      for(Integer id: (Set<Integer>)actions.keySet()) {
         boolean  visible = wflConf.isActionTypeVisible(id);
         boolean  allowed = wflConf.isActionTypeAllowed(id);
         
         if (!allowed)
            continue;

         Map      action  = MapUtils.getMapByIntKey(actions, id);
         boolean  avlble  = getBooleanNotNull("available", action);
         
         action.put("allowed", allowed);
         action.put("visible", visible);
         
         if (considerAvailable && !avlble)
            continue;
         if (requireVisible && !visible)
            continue;
         
         actionMap.put(id.toString(), action);
      }
      
      List     sorted = orderActions(wflConf, actionMap);
      Map      qResult = new HashMap();
      qResult.put("_list", sorted);
      
      return qResult;
   }
   
   /**
    * Lists the action types a user may actually use. Beyond the configuration, exclusion and
    * availability filters, each type needs a data-permission key from ActionTypeRules that the
    * user holds, so a type without a key is left out.
    */
   private final Map<String, Object> buildPermittedActions(final Long userid, final RequestContext ctx, final Connection con) throws RestException, SQLException, ServiceException {
      
      // Looking at another user's actions needs the extra data-access check; the current user
      // skips it.
      if (!getLoggedInUserIdId().equals(userid))
         checkDataAccess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowAction.getWorkflowActionsList", ctx, con);
      
      // if userid is the current user, then we have to exclude the 'other' user's right check
      final boolean           isCurrUser = getLoggedInUserIdId().equals(userid);
      final DataPermissionChecker dpc    = new DataPermissionChecker(ctx, getDaoSettings());
      final UserId                user   = getUserId(userid, ctx, con);
      final WorkflowConf            wflConf  = getWorkflowConf(getOrgId(), ctx, con);
      final Map          actions        = getActionTypes(ctx, con);
      final Map          actionMap      = new LinkedHashMap();
      
      for(Integer id: (Set<Integer>)actions.keySet()) {
         boolean  visible = wflConf.isActionTypeVisible(id);
         boolean  allowed = wflConf.isActionTypeAllowed(id);
         
         if (!allowed)
            continue;
         if(ActionTypeRules.isExcluded(id))
            continue;

         final Map action = MapUtils.getMapByIntKey(actions, id);
         boolean   avlble = getBooleanNotNull("available", action);
         
         action.put("allowed", allowed);
         action.put("visible", visible);
         
         if (!avlble)
            continue;
         
         // check at datapermission
         final String  dpName = ActionTypeRules.getTypeKey(id);
         
         try {
            if (dpName != null) {
               // The logged-in user is checked through the session, and any other user through
               // DataPermissionChecker against the loaded UserId.
               final boolean granted = isCurrUser
                     ? session.hasPermission(dpName, ctx, con)
                     : dpc.check(user, dpName, false, null, con).isAllowed();
               if (granted) actionMap.put(id.toString(), action);
            }
         } catch (final DatabaseException e) {
            throw serverErrorWithCauseException("Cannot check datapermission for workflow action type " + id, e);
         }
      }
      
      // and append secsigner action
      if (ctx.getConfig().isSecSignerEnabled()) {
         // SecSigner is offered only when the config enables it and the user holds the permission
         // keyed by type 10000. Its "SecSigner" key is ordered only if the configured order lists
         // that token; otherwise it lands at the end.
         final String secSigner = ActionTypeRules.getTypeKey(10000);
         try {
            if (secSigner != null) {
               final boolean allowed = isCurrUser
                     ? session.hasPermission(secSigner, ctx, con)
                     : dpc.check(user, secSigner, false, null, con).isAllowed();
                     if (allowed) actionMap.put("SecSigner", secSignerAction);
            }
         }
         catch (final DatabaseException e) {
            throw serverErrorWithCauseException("Cannot check datapermission for secsigner workflow action type", e);
         }
      }
      
      // now order the list of actions
      final List    sorted = orderActions(wflConf, actionMap);
      final Map     qResult = new HashMap();
      qResult.put("_list", sorted);
      return qResult;
   }
   
   /**
    * Used for external sessions; the candidate map comes from the three-argument getActionTypes,
    * which already applies the external-signer rules.
    */
   private final Map<String, Object> buildAllActions(final RequestContext ctx, final Connection con) throws SQLException, ServiceException {
      final WorkflowConf          wflConf = getWorkflowConf(getOrgId(), ctx, con);
      final List result = orderActions(wflConf, getActionTypes(wflConf, ctx, con));
      final Map res  = new HashMap();
      res.put("_list", result);
      
      return res;
   }
   
   /**
    * Builds the external-signer candidates in the base map's order. A type must pass
    * isExternalActionTypeAllowed, not be excluded and be available. Ordered types must also appear
    * in getAllowedTypeIds, and of the rest only type 2 is kept. For example, with the list "3,5",
    * ordered types 3 and 7, and unordered types 2 and 4, the result holds 3 and 2.
    */
   private final Map<String, Map<String, Object>> getActionTypes(final WorkflowConf wfl, final RequestContext ctx, final Connection con) throws SQLException, ServiceException {
      final List<Integer>      types      = getAllowedTypeIds(ctx,con);
      final Map     typeMap    = getActionTypes(ctx, con);
      final Map<String, Map<String, Object>> value = new LinkedHashMap<String, Map<String, Object>>();
      
      for (final Integer id: (Set<Integer>)typeMap.keySet()) {
         final boolean visible = wfl.isActionTypeVisible(id);
         final boolean allowed = wfl.isExternalActionTypeAllowed(id);

         if (!allowed)
            continue;
         if(ActionTypeRules.isExcluded(id))
            continue;
         
         final Map action = MapUtils.getMapByIntKey(typeMap, id);
         final boolean avlble = getBooleanNotNull("available", action);
         action.put("allowed", allowed);
         action.put("visible", visible);
         if (!avlble)
            continue;

         // ordered actions only if contained in the allowed type ids
         if (ActionTypeRules.isOrdered(id)) {
            if (ListUtils.contains(types, id))
               value.put(id.toString(), action);
         }
         else if (id == 2)
            value.put(id.toString(), action);
      }
      // append secsigner action if available
      if (ctx.getConfig().isSecSignerEnabled() && wfl.isSecSignerAllowed()) {
         value.put("SecSigner", secSignerAction);
      }
      return value;
   }
   
   /**
    * The action types that the org's workflow configuration allows for external signers, in the
    * order it lists them; an empty list when it lists none.
    */
   private final List<Integer> getAllowedTypeIds(final RequestContext ctx, final Connection con) throws SQLException, ServiceException {
      final List<Integer> ids = new LinkedList<>();
      // Each token is trimmed and kept only if numeric, so "3, 5" gives [3, 5].
      final String[] listed = StringUtils.split(getWorkflowConf(getOrgId(), ctx, con).getExternalActionTypes(), ',');
      if (listed != null)
         for (final String id: listed)
            if (StringUtils.isNumeric(id.trim()))
               ids.add(Integer.valueOf(id.trim()));
      return ids;
   }

   /**
    * Returns the entries named in the comma-separated action type order first, in that order, then
    * the rest in the map's iteration order. For example, order "5,3" over keys 3, 5 and 7 gives
    * [5, 3, 7]. Tokens are matched as they are, without trimming.
    */
   private static List<Map<String, Object>> orderActions(final WorkflowConf wfl, final Map<String, Map<String, Object>> actionMap) { 
      final List result  = new LinkedList();
      
      // grab action priorities from workflow
      final String   actionOrder      = wfl.getActionTypeOrder();
      if (!StringUtils.isBlank(actionOrder)) {
         String[] ids   = StringUtils.split(actionOrder, ',');

         for(final String id: ids) {
            // Removing instead of reading adds an entry only once if its token is listed twice,
            // and leaves only the unlisted entries in the caller's map for the tail.
            final Object action = actionMap.remove(id);
            if (action != null)
               result.add(action);
         }
         
         if (!actionMap.isEmpty())
            result.addAll(actionMap.values());
      }
      else
         result.addAll(actionMap.values());
      
      return result;
   }

   @Override
   public StringBuilder getIndexPage() {
      // This resource has no HTML index page, so null is returned.
      return null;
   }
}
