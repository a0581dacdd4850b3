package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.bo.OrgThemeColor;
import welroren.bo.OrgThemeFont;
import welroren.bo.OrgThemeImage;
import welroren.bo.OrgThemeStyle;
import welroren.bo.OrgThemeText;

/**
 * Base of the design customisation pages of an organisation: its theme's colours, the styles the
 * preview shows (colour, font size and weight of each), its texts, logos and fonts. Values are
 * read through the org's theme and written to its tables, after which the theme reloads that
 * part. A page that only shows its template adds no data on GET and refuses other methods.
 */
public abstract class AbstractPatternHandler extends RestRequestHandler2 {

  @Override
  protected void handleGet(RequestContext requestContext, Connection dbConn) throws SQLException, ServiceException, RestException {
    // The page template alone.
  }

  @Override
  protected void handlePostOrPut(RequestContext requestContext, Connection dbConn) throws SQLException, ServiceException, RestException {
    throw methodNotAllowedException();
  }

  @Override
  protected void handleDelete(RequestContext requestContext, Connection dbConn) throws SQLException, ServiceException, RestException {
    throw methodNotAllowedException();
  }

  @Override
  protected Set<Integer> getAllowedRequestTypes() {
    return ROLES_1345;
  }

  private OrgTheme theme(RequestContext requestContext) {
    return requestContext.getOrgTheme(getOrgId());
  }

  /** The theme colours by name (CSS variable), the stored ones over the defaults. */
  protected Map<String, Object> loadColors(RequestContext requestContext, Connection dbConn) {
    return new HashMap<>(theme(requestContext).getThemeColors(dbConn));
  }

  /** Stores the posted values of the theme colours; parameters of other names are left alone. */
  protected void saveColors(RequestParams params, RequestContext requestContext, Connection dbConn) throws ServiceException, SQLException {
    ThemeColorDao dao = new ThemeColorDao(requestContext, getDataAccess());
    Map<String, OrgThemeColor> stored = dao.findByOrgId(getOrgId(), dbConn);
    for (String name : OrgTheme.getDefaultColors().keySet()) {
      String value = params.getParameter(name);
      if (value == null)
        continue;
      OrgThemeColor color = stored.get(name);
      if (color == null) {
        color = ThemeColorDao.createColor(name, value);
        color.setOrgId(getOrgId());
        dao.insert(color, dbConn);
      } else {
        color.setValue(value);
        dao.update(color, dbConn);
      }
    }
    theme(requestContext).clearColors(dbConn);
  }

  /** Drops the stored colours, so the defaults stand again. */
  protected void resetColors(RequestContext requestContext, Connection dbConn) throws ServiceException, SQLException {
    theme(requestContext).reloadColors(dbConn);
  }

  /** The preview styles by name, each with its colour, font size and font weight. */
  protected Map<String, Object> loadPreviewColors(RequestContext requestContext, Connection dbConn) {
    Map<String, Object> result = new HashMap<>();
    for (OrgThemeStyle style : theme(requestContext).getThemeStyles(dbConn).values()) {
      Map<String, Object> values = new HashMap<>();
      values.put("color", style.getColor());
      values.put("fontsize", style.getFontSize());
      values.put("fontweight", style.getFontWeight());
      result.put(style.getName(), values);
    }
    return result;
  }

  /** Stores the posted &lt;style&gt;.color, &lt;style&gt;.fontsize and &lt;style&gt;.fontweight values of the preview styles. */
  protected void savePreviewColors(Map<String, String> params, RequestContext requestContext, Connection dbConn) throws ServiceException, SQLException {
    ThemeStyleDao dao = new ThemeStyleDao(requestContext, getDataAccess());
    Map<String, OrgThemeStyle> stored = dao.findByOrgId(getOrgId(), dbConn);
    for (String name : OrgTheme.getDefaultStyles().keySet()) {
      String color = params.get(name + ".color");
      String fontSize = params.get(name + ".fontsize");
      String fontWeight = params.get(name + ".fontweight");
      if (color == null && fontSize == null && fontWeight == null)
        continue;
      OrgThemeStyle style = stored.get(name);
      boolean isNew = style == null;
      if (isNew) {
        style = ThemeStyleDao.copyStyle(OrgTheme.getDefaultStyles().get(name));
        style.setOrgId(getOrgId());
      }
      if (color != null)
        style.setColor(color);
      if (fontSize != null)
        style.setFontSize(fontSize);
      if (fontWeight != null)
        style.setFontWeight(fontWeight);
      if (isNew)
        dao.insert(style, dbConn);
      else
        dao.update(style, dbConn);
    }
    theme(requestContext).clearStyles(dbConn);
  }

  /** Drops the stored preview styles, so the defaults stand again. */
  protected void resetPreviewColors(RequestContext requestContext, Connection dbConn) throws ServiceException, SQLException {
    theme(requestContext).reloadStyles(dbConn);
  }

  /** The texts in the request's language: each by name, a link by name (URL) and name + "Label". */
  protected Map<String, Object> loadTexts(RequestContext requestContext, Connection dbConn) {
    return theme(requestContext).getTextProperties(getLanguage(), dbConn);
  }

  /** Stores the posted texts (and link URLs and labels) in the request's language. */
  protected void saveTexts(RequestParams params, RequestContext requestContext, Connection dbConn) throws ServiceException, SQLException {
    SecTranslationDao dao = new SecTranslationDao(requestContext, getDataAccess());
    boolean changed = false;
    for (OrgThemeText text : theme(requestContext).getThemeTexts(dbConn).values()) {
      boolean link = text.getType() == TextType.LINK;
      changed |= saveTranslation(dao, text.getTextId(), text.getTranslations(), params.getParameter(link ? text.getName() + "Label" : text.getName()), dbConn);
      if (link)
        changed |= saveTranslation(dao, text.getLinkTextId(), text.getLinkTranslations(), params.getParameter(text.getName()), dbConn);
    }
    if (changed)
      theme(requestContext).clearConfigAndTexts(dbConn);
  }

  /** Sets the text's translation in the request's language beside those it has (a text may have none yet). */
  private boolean saveTranslation(SecTranslationDao dao, Long textId, Map<String, String> current, String value, Connection dbConn) throws ServiceException, SQLException {
    if (textId == null || value == null)
      return false;
    Map<String, String> translations = new HashMap<>(current);
    translations.put(getLanguage(), value);
    dao.deleteTranslations(textId, dbConn);
    dao.addTranslations(textId, translations, dbConn);
    return true;
  }

  /** The logos of the org by ID: name, MIME type and the image in Base64. */
  protected Map<String, Object> loadLogos(RequestContext requestContext, Connection dbConn) {
    Map<String, Object> result = new HashMap<>();
    for (OrgThemeImage image : theme(requestContext).getImages(dbConn))
      result.put(String.valueOf(image.getId()), fileMap(image.getId(), image.getName(), image.getMimeType(), image.getData()));
    return result;
  }

  /** The fonts of the org by ID: name, MIME type and the font file in Base64. */
  protected Map<String, Object> loadFonts(RequestContext requestContext, Connection dbConn) {
    Map<String, Object> result = new HashMap<>();
    List<OrgThemeFont> fonts = theme(requestContext).getFonts(dbConn);
    for (OrgThemeFont font : fonts)
      result.put(String.valueOf(font.getId()), fileMap(font.getId(), font.getName(), font.getMimeType(), font.getData()));
    return result;
  }

  private static Map<String, Object> fileMap(Long id, String name, String mimeType, byte[] data) {
    Map<String, Object> map = new HashMap<>();
    map.put("id", id);
    map.put("name", name);
    map.put("mimetype", mimeType);
    map.put("data", data == null ? null : Base64Codec.encode(data));
    return map;
  }
}
