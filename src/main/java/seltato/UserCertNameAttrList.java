/*
 * Returns every user certificate name attribute on GET; POST, PUT and DELETE are refused.
 * handleGet rejects the request when isDataProcessRightsChecked returns true. Otherwise
 * loadNameAttributes checks the permission and queries all attributes with a like-template plus
 * query-all criteria object. It then builds one map per row from toMap, adding the OID and its
 * name from OidUtil. The result is keyed by the OID's string form, so rows that share an OID keep
 * only the last one read.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import welroren.dave.bo.UsrCrtNameAttr;

public class UserCertNameAttrList extends AbstractCertHandler {
 
  @Override
  protected Set<Integer> getAllowedRequestTypes() { return ROLES_1; }
  
  @Override
  protected void handleGet(
    final RequestContext requestContext, final Connection dbConn) 
  throws SQLException, RestException 
  {
    // Here a true result from isDataProcessRightsChecked ends the request with 400.
    if (isDataProcessRightsChecked()) {
      throw new RestException("Wrong number of parameter in url for this request.", HttpServletResponse.SC_BAD_REQUEST);
    }
    data = loadNameAttributes(requestContext, dbConn);
  }

  private final Map<String, Object> loadNameAttributes(
      final RequestContext requestContext, final Connection dbConn) 
    throws SQLException, RestException {
    // Check if the user is allowed to fetch the list of user certificate name attributes:
    if (!session.hasPermission("welroren.secsignid.rest.certocsp.v1.UserCertificateNameAttribute.getUserCertificateNameAttributeList", 
        requestContext, dbConn)) 
      throw new RestException("User '" + session.getUserLabel() + "'" +
          " is not allowed to get list of user certificate name attributes.", HttpServletResponse.SC_FORBIDDEN);
    Map<String, Object> userCertNameAttrMap = new HashMap<String, Object>();
    UserCertNameAttrDao userCertNameAttrDao
      = new UserCertNameAttrDao(requestContext,getDaoSettings());
    // Get the complete list of user certificate name attributes from the table:
    UsrCrtNameAttr userCertNameAttrTemplate
      = new UsrCrtNameAttr();  
    userCertNameAttrTemplate.setName("");
    UsrCrtNameAttr userCertNameAttrCriteria
      = new UsrCrtNameAttr();
    userCertNameAttrCriteria.setLikeTemplate(userCertNameAttrTemplate);
    // setQueryAll with the like-template is what returns the full list the comment above
    // describes.
    userCertNameAttrCriteria.setQueryAll();
    List<UsrCrtNameAttr> usrCrtNameAttrList
      = userCertNameAttrDao.findUsrCrtNameAttr(userCertNameAttrCriteria, dbConn);
    for (UsrCrtNameAttr u : usrCrtNameAttrList) {
      // "oid" is added to the toMap result, and "oidstr" adds the name OidUtil gives for that OID.
      Map<String, Object> userCertNameAttrProperties = toMap(u);
      userCertNameAttrProperties.put("oid", u.getOid());
      userCertNameAttrProperties.put("oidstr", OidUtil.getName(u.getOid()));
      // Keys are String.valueOf of the OID, so a later row with the same OID replaces an earlier
      // one.
      userCertNameAttrMap.put(String.valueOf(u.getOid()), userCertNameAttrProperties);
    }
    return userCertNameAttrMap;
  }

  @Override
  protected void handlePostOrPut(
    final RequestContext requestContext, final Connection dbConn) 
  throws RestException 
  {
    throw methodNotAllowedException();
  }

  @Override
  protected void handleDelete(
      final RequestContext requestContext, final Connection dbConn)
  throws RestException 
  {
    throw methodNotAllowedException();
  }

  @Override
  public StringBuilder getIndexPage() { return new StringBuilder(); }
  
}
