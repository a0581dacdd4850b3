/*
 * Manages an organisation's logo and font uploads together. GET returns both lists under "logos"
 * and "fonts". POST or PUT stores the files sent as "logo_file" and/or "font_file" and returns
 * their new IDs. DELETE takes a type ("Font" or "Logo") and an ID. Each write clears the matching
 * part of the organisation's theme cache so later reads see the change.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

public class LogoFontCustomization extends AbstractPatternHandler {

  @Override
  protected void handleGet(RequestContext requestContext, Connection dbConn) {
    data.put("logos", loadLogos(requestContext, dbConn));
    data.put("fonts", loadFonts(requestContext, dbConn));
  }
  
  @Override
  protected void handlePostOrPut(RequestContext requestContext, Connection dbConn) 
      throws ServiceException, SQLException {
    RequestParams params = getRequestParams();
    HttpResponse file = params.getFile("logo_file");
    // Each file field is optional and handled on its own, so one request may upload a logo, a
    // font, both, or neither.
    if (file != null) {
      LogoDao logoDao = new LogoDao(requestContext, getDataAccess());
      Long id = logoDao.save(file.getName(), null, file.getBytes(), 
          getOrgId(), dbConn);
      data.put("orgthemeimageid", id);
      String type = getParameter("type");
      // The logo is stored either way, but it is assigned as an organisation image only when
      // "type" is valid for LogoDao.
      if (LogoDao.isValidType(type)) {
        OrgConfigService orgConfigService = new OrgConfigService(
            requestContext, getDataAccess());
        orgConfigService.updateImage(id, type, getOrgId(), dbConn);
      }
      // Clears the cache after any logo upload, not only when an image was assigned.
      requestContext.getOrgTheme(getOrgId()).clearConfigAndImages(dbConn);
    }
    file = params.getFile("font_file");
    if (file != null) {
      String fontValue = getParameter("fontValue");
      FontDao fontDao = new FontDao(requestContext, getDataAccess());
      Long id = fontDao.save(file.getName(), null, file.getBytes(), 
          fontValue, getOrgId(), dbConn);
      data.put("orgthemefontid", id);
      requestContext.getOrgTheme(getOrgId()).clearFonts(dbConn);
    }
  }

  @Override
  protected void handleDelete(RequestContext requestContext, Connection dbConn)
      throws ServiceException, RestException, SQLException {
    // Expects two path parameters, type then ID; for example "Logo/12" deletes logo 12.
    if (getPathParamCount() == 2) {
      String type = getPathParam(0);
      Long id = getPathParamAsLong(1);
      // Type names are case-sensitive here, so "font" is rejected as an unknown value.
      if ("Font".equals(type)) {
        FontDao fontDao = new FontDao(requestContext, getDataAccess());
        fontDao.delete(id, getOrgId(), dbConn);
        requestContext.getOrgTheme(getOrgId()).clearFonts(dbConn);
      } else if ("Logo".equals(type)) {
        LogoDao logoDao = new LogoDao(requestContext, getDataAccess());
        logoDao.delete(id, getOrgId(), dbConn);
        requestContext.getOrgTheme(getOrgId()).clearConfigAndImages(dbConn);
      } else {
        throw unknownPostedValueException("type");
      }
    } else {
      throw wrongParameterCountException();
    } 
  }

  @Override
  protected Set<Integer> getAllowedRequestTypes() {
    return ROLES_1345;
  }

  @Override
  public StringBuilder getIndexPage() {
    return loadPattern("pattern/pattern_custom_logo_font.html");
  }
  
}
