/*
 * Holds one org's theme: its config, texts, styles, colors, fonts and images. Each part is loaded
 * lazily from the database by ensureLoaded and kept in a field until a clear, reload or initialize
 * call sets it back to null. Most getters call ensureLoaded first and then read the cached fields,
 * falling back to the static default color and style tables or to localized messages when data is
 * missing. initialize resets every cache, creates any missing standard text entries for the org
 * and then reloads. Translation goes through LocalizedMessages, overlaid by the messages of a
 * custom layout when the properties name one.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import welroren.bo.OrgConfig;
import welroren.bo.OrgThemeColor;
import welroren.bo.OrgThemeFont;
import welroren.bo.OrgThemeImage;
import welroren.bo.OrgThemeStyle;
import welroren.bo.OrgThemeText;

/**
 * Diese Klasse enthaelt die komplette Sicht auf ein Theme aka Mandant.
 */
public class OrgTheme implements OrgContext {

  /**
   * Never null; the constructor rejects a null id, and every DAO call below is scoped to it.
   */
  protected final Long orgId;
  protected final RequestContext context;
  /**
   * Null means "not loaded". ensureLoaded fills it, or builds one from properties if the database
   * load fails.
   */
  protected OrgConfig config;

  /**
   * Each of these maps stays null until ensureLoaded fills it. A failed load stores an empty map
   * instead, so no retry happens until a clear method resets the field to null.
   */
  private Map<String, OrgThemeText> texts;
  private Map<String, OrgThemeStyle> styles;
  private Map<String, OrgThemeColor> colors;
  private Map<Long, OrgThemeFont> fonts;
  private Map<Long, OrgThemeImage> images;
  /**
   * Stays null when no custom layout name is configured. Once set, no method in this class resets
   * it, not even initialize.
   */
  private CustomLayout customCss;
  /**
   * Base64 logo strings keyed by image id. Only clearConfigAndImages and initialize empty it, so
   * replacing image data by any other route keeps serving the old encoding.
   */
  private ResultCache<Long, String> encodedLogos;

  /**
   * Built once in the static initializer and wrapped as unmodifiable. ensureLoaded copies from
   * them and never hands them out for mutation.
   */
  private static Map<String, String> defaultColors;
  private static Map<String, OrgThemeStyle> defaultStyles;
  private static List<String> legalLinkKeys;

  public static Map<String, String> getDefaultColors() {
    return defaultColors;
  }

  public static Map<String, OrgThemeStyle> getDefaultStyles() {
    return defaultStyles;
  }

  public OrgTheme(final Long orgId) {
    this.orgId = Objects.requireNonNull(orgId, "Cannot instantiate new OrgTheme. OrgId is null.");
    // The request context is captured once at construction and reused for every DAO and property
    // lookup made by this instance.
    this.context = RequestContext.getInstance();
    this.encodedLogos = new ResultCache<>();
  }

  public OrgConfig getConfig(final Connection db) {
    this.ensureLoaded(db);
    return this.config;
  }

  /**
   * Reads no cached state and does not load anything; the value comes from OrgConfigService for
   * this org id.
   */
  public String getOrgCode() {
    return OrgConfigService.getBaseUrl(this.orgId);
  }
  public String getLocale(final Connection db) {
    this.ensureLoaded(db);
    return this.config.getDefaultLanguage();
  }
  /**
   * Passes the org's default language into getStringForKey. The result is therefore the service
   * name text in that language, or the configured service name when none is found.
   */
  public String getLanguageCode(final Connection db) {
    return this.getStringForKey(this.getLocale(db), db);
  }
  public String getStringForKey(final String languageCode, final Connection db) {
    this.ensureLoaded(db);
    // Falls back to the service name from properties when the config has no text id, when no
    // translations are found, or when the entry for the language is empty.
    return this.lookupFromDb(this.config.getServiceNameTextId(), languageCode, db, OrgTheme::getFallbackName);
  }
  private static String getFallbackName() {
    return RequestContext.getInstance().getProperties().getServiceName();
  }
  /**
   * ensureLoaded must run first because lookupText reads this.texts without loading it.
   */
  public String getDashboardName(final String languageCode, final Connection db) {
    this.ensureLoaded(db);
    return this.lookupText("dashboardName", "50011173", languageCode);
  }
  public String getSignaturePortalName(final String languageCode, final Connection db) {
    this.ensureLoaded(db);
    return this.lookupText("signaturePortalName", "80000000", languageCode);
  }
  public String getSignaturePortalDashboardName(final String languageCode, final Connection db) {
    this.ensureLoaded(db);
    return this.lookupText("signaturePortalDashboardName", "80000002", languageCode);
  }
  /**
   * A missing attribute, or a missing or empty translation for languageCode, falls back to the
   * message stored under altKey. For example, no "dashboardName" text leads to
   * translate("50011173", languageCode).
   */
  protected String lookupText(final String attribute, final String altKey, final String languageCode) {
    final OrgThemeText tag = this.texts.get(attribute);
    if(tag == null) {
      return this.translate(altKey, languageCode);
    }
    return this.pickValue(tag.getTranslations(), languageCode, () -> this.translate(altKey, languageCode));
  }
  /**
   * A null textId returns the fallback without touching the database. A DAO failure is only
   * logged; translations stays null and pickValue then uses the fallback.
   */
  protected String lookupFromDb(final Long textId, final String languageCode, Connection db, final Supplier<String> altSupplier) {
    if(textId == null) {
      return altSupplier.get();
    }
    this.ensureLoaded(db);
    final SecTranslationDao tdao = new SecTranslationDao(this.context, null);
    Map<String, String> translations = null;
    try {
      translations = tdao.findTranslations(textId, db);
    } catch (ServiceException | SQLException e) {
      Log.exception(e);
    }
    return pickValue(translations, languageCode, altSupplier);
  }
  /**
   * A null or empty map, or an empty value, both fall back. For example, with tags {de: "Portal",
   * en: ""}, "de" yields "Portal", while "en" calls altSupplier.
   */
  protected String pickValue(Map<String, String> tags, String languageCode, final Supplier<String> altSupplier) {
    if(MapUtils.isEmpty(tags)) {
      return altSupplier.get();
    }
    String s = tags.get(languageCode);
    if(StringUtils.isNotEmpty(s)) {
      return s;
    }
    return altSupplier.get();
  }
  /**
   * Always returns the same five keys. Each value goes through nullToEmpty, so an org without a
   * given logo still has an entry under that key.
   */
  public Map<String, String> getLogos(Connection conn) {
    Map<String,String> tags = new HashMap<>();
    String tmp = StringUtils.nullToEmpty(this.getServiceLogo(conn));
    tags.put("servicelogo", tmp);
    tmp = StringUtils.nullToEmpty(this.getLoginLogo(conn));
    tags.put("loginlogo", tmp);
    tmp = StringUtils.nullToEmpty(this.getExtSigLogo(conn));
    tags.put("extsiglogo", tmp);
    tmp = StringUtils.nullToEmpty(this.getFavicon(conn));
    tags.put("favicon", tmp);
    tmp = StringUtils.nullToEmpty(this.getFaviconMimeType(conn));
    tags.put("faviconmimetype", tmp);
    return tags;
  }
  public byte[] getServiceLogoBytes(Connection db) {
    this.ensureLoaded(db);
    return this.getImageBytes(this.config.getServiceLogoId(),db);
  }
  public String getServiceLogo(Connection db) {
    this.ensureLoaded(db);
    if(this.config.getServiceLogoId() == null)
      return null;
    
    // The null check above keeps lookups for unset logos out of the cache. Otherwise the bytes are
    // encoded once per image id and reused until encodedLogos is cleared. Two logo slots that
    // point at the same image share one entry.
    return this.encodedLogos.getOrCompute(this.config.getServiceLogoId(), () -> Base64Codec.encode(this.getServiceLogoBytes(db)));
  }
  public byte[] getExtSigLogoBytes(Connection db) {
    this.ensureLoaded(db);
    return this.getImageBytes(this.config.getExtSigLogoId(),db);
  }
  public String getExtSigLogo(Connection db) {
    this.ensureLoaded(db);
    if(this.config.getExtSigLogoId() == null)
      return null;
    
    return this.encodedLogos.getOrCompute(this.config.getExtSigLogoId(), () -> Base64Codec.encode(this.getExtSigLogoBytes(db)));
  }
  public byte[] getLoginLogoBytes(Connection db) {
    this.ensureLoaded(db);
    return this.getImageBytes(this.config.getLoginLogoId(),db);
  }
  public String getLoginLogo(Connection db) {
    this.ensureLoaded(db);
    if(this.config.getLoginLogoId() == null)
      return null;
    
    return this.encodedLogos.getOrCompute(this.config.getLoginLogoId(), () -> Base64Codec.encode(this.getLoginLogoBytes(db)));
  }
  public byte[] getFaviconBytes(Connection db) {
    this.ensureLoaded(db);
    return this.getImageBytes(this.config.getFaviconId(),db);
  }
  public String getFavicon(Connection db) {
    this.ensureLoaded(db);
    if(this.config.getFaviconId() == null)
      return null;

    return this.encodedLogos.getOrCompute(this.config.getFaviconId(), () -> Base64Codec.encode(this.getFaviconBytes(db)));
  }
  public String getFaviconMimeType(Connection db) {
    this.ensureLoaded(db);
    if(this.config.getFaviconId() == null)
      return null;

    // Not cached: the image bytes are examined again on every call.
    return MimeTypeDetector.detect(this.getFaviconBytes(db));
  }
  /**
   * Returns raw bytes and, unlike the logo getters, never goes through encodedLogos.
   */
  public byte[] getLoginImageBytes(Connection db) {
    this.ensureLoaded(db);
    if(this.config.getLoginImageId() == null) {
      return null;
    }
    return this.getImageBytes(this.config.getLoginImageId(),db);
  }
  /**
   * Returns null both for a null id and for an id that is not among this org's loaded images.
   */
  private final byte[] getImageBytes(Long imageId, Connection db) {
    if(imageId == null) {
      return null;
    }
    this.ensureLoaded(db);
    final OrgThemeImage image = this.images.get(imageId);
    if(image != null) {
      return image.getData();
    }
    return null;
  }
  public Map<String, String> getThemeColors(Connection db) {
    this.ensureLoaded(db);
    // Builds a new map from the cached color objects on every call. The style and text getters
    // below return the cached maps themselves.
    return ThemeColorDao.toColorMap(this.colors.values());
  }
  public Map<String, OrgThemeStyle> getThemeStyles(Connection db) {
    this.ensureLoaded(db);
    return this.styles;
  }
  public Map<String, OrgThemeText> getThemeTexts(Connection db) {
    this.ensureLoaded(db);
    return this.texts;
  }
  /**
   * A null tagNames returns an empty map before any loading. Otherwise every requested name gets
   * an entry, even when this.texts has no text under that name.
   */
  public Map<String, String> getTextValues(final String language
      ,Connection db
      , String... tagNames) {
    if(tagNames == null) {
      return Collections.emptyMap();
    }
    this.ensureLoaded(db);
    final Map<String, String> tags = new HashMap<>();
    for (String tagName: tagNames) {
      tags.put(tagName, OrgConfigLookup.getValue(this.texts.get(tagName), language));
    }
    return tags;
  }
  public Map<String, Object> getTextProperties(String language
      , Connection db) {
    this.ensureLoaded(db);
    final Map<String, Object> tags = new HashMap<>();

    // Seeds each legal link key and its "Label" variant with null, so for example "linkImprint"
    // and "linkImprintLabel" are always present. A matching typed text then overwrites them
    // through putAll.
    for (String linkKey: legalLinkKeys) {
      tags.put(linkKey, null);
      tags.put(linkKey + "Label", null);
    }

    for (OrgThemeText tag: this.texts.values()) {
      // Texts without a type are left out here and in getTextList.
      if(tag.getType() == null) {
        continue;
      }
      tags.putAll(OrgConfigLookup.toProperties(tag, language));
    }
    return tags;
  }
  public List<Map<String, Object>> getTextList(String language
      , Connection db) {
    this.ensureLoaded(db);
    return this.texts.values().stream()
        .filter(t -> Objects.nonNull(t.getType()))
        .map(t -> OrgConfigLookup.toMap(t, language))
        .collect(Collectors.toList());
  }
  public List<OrgThemeImage> getImages(Connection db) {
    this.ensureLoaded(db);
    // Images and fonts are returned as new lists, so callers cannot change the cached maps through
    // them.
    return new ArrayList<>(this.images.values());
  }
  public List<OrgThemeFont> getFonts(Connection db) {
    this.ensureLoaded(db);
    return new ArrayList<>(this.fonts.values());
  }
  public void reloadColors(Connection db) throws ServiceException, SQLException {
    ThemeColorDao dao = new ThemeColorDao(this.context, null);
    // Deletes the org's stored colors first. The reload then reads the table again and fills every
    // key still missing from getDefaultColors.
    dao.deleteByOrgId(this.orgId, db);
    this.colors = null;
    this.ensureLoaded(db);
  }
  public void reloadStyles(Connection db) throws ServiceException, SQLException {
    ThemeStyleDao dao = new ThemeStyleDao(this.context, null);
    dao.deleteByOrgId(this.orgId, db);
    this.styles = null;
    this.ensureLoaded(db);
  }
  /**
   * Each clear method resets one or more caches and reloads them at once with the given
   * connection, while holding the instance lock.
   */
  public synchronized void clearConfig(Connection db) {
    this.config = null;
    this.ensureLoaded(db);
  }
  public synchronized void clearColors(Connection db) {
    this.colors = null;
    this.ensureLoaded(db);
  }
  public synchronized void clearStyles(Connection db) {
    this.styles = null;
    this.ensureLoaded(db);
  }
  public synchronized void clearConfigAndTexts(Connection db) {
    this.config = null;
    this.texts = null;
    this.ensureLoaded(db);
  }
  public synchronized void clearConfigAndImages(Connection db) {
    // The encoded logos must go along with the images and config: the logo ids come from config
    // and the bytes from images.
    this.encodedLogos.clear();
    this.config = null;
    this.images = null;
    this.ensureLoaded(db);
  }
  public synchronized void clearFonts(Connection db) {
    this.fonts = null;
    this.ensureLoaded(db);
  }
  public OrgTheme initialize(Connection db) throws ServiceException, SQLException {
    // Every cache is reset here. ensureLoaded at the end therefore reloads them all, including
    // texts created below.
    this.config = null;
    this.styles = null;
    this.colors = null;
    this.texts = null;
    this.images = null;
    this.fonts = null;
    this.encodedLogos.clear();
    OrgConfigService org = new OrgConfigService(this.context, null);
    org.checkOrgConfig(this.orgId, db);
    // Must run before getCustomTranslations, so the custom layout's messages are merged into the
    // default texts created below.
    loadCustomCss();
    final OrgConfigLookup tdao = new OrgConfigLookup(this.context, null);
    // This snapshot is taken before any creation. It only decides which standard texts are
    // missing, and later calls see the created texts only after the final reload.
    final Map<String, OrgThemeText> tags = tdao.findByOrgId(this.orgId, db);
    
    // Fehlende Texte mit den Standard-Uebersetzungen anlegen
    if(!tags.containsKey("serviceName")) {
      // For serviceName and userEntityName, the id returned by createText is written back to the
      // org config, which is where lookups such as getStringForKey find it. The other texts are
      // only created.
      String id = "50011174";
      Map<String,String> nameTrans = this.getCustomTranslations(id);
      id = tdao.createText("serviceName", nameTrans,this.orgId, db);
      org.updateServiceName(Long.valueOf(id),this.orgId, db);
    }
    if(!tags.containsKey("userEntityName")) {
      String id = "59000000";
      Map<String,String> nameTrans = this.getCustomTranslations(id);
      id = tdao.createText("userEntityName", nameTrans,this.orgId, db);
      org.updateUserEntityName(Long.valueOf(id),this.orgId, db);
    }
    if(!tags.containsKey("dashboardName")) {
      String id = "50011173";
      Map<String,String> nameTrans = this.getCustomTranslations(id);
      tdao.createText("dashboardName", nameTrans,this.orgId, db);
    }
    if(!tags.containsKey("signaturePortalName")) {
      String id = "80000000";
      Map<String,String> nameTrans = this.getCustomTranslations(id);
      tdao.createText("signaturePortalName", nameTrans,this.orgId, db);
    }
    if(!tags.containsKey("signaturePortalDashboardName")) {
      String id = "80000002";
      Map<String,String> nameTrans = this.getCustomTranslations(id);
      tdao.createText("signaturePortalDashboardName", nameTrans,this.orgId, db);
    }
    if(!tags.containsKey("metaKeywords")) {
      final String id = "92000002";
      final Map<String,String> nameTrans = this.getCustomTranslations(id);
      tdao.createText("metaKeywords", nameTrans, this.orgId, db);
    }
    if(!tags.containsKey("metaDescription")) {
      final String id = "92000003";
      final Map<String,String> nameTrans = this.getCustomTranslations(id);
      tdao.createText("metaDescription", nameTrans, this.orgId, db);
    }
    // Each link text gets two sets of translations: one for the visible label and one for the link
    // target.
    if(!tags.containsKey("linkImprint")) {
      String labelId = "50010028";
      final String linkId = "50010680";
      Map<String,String> labelTrans = this.getCustomTranslations(labelId);
      Map<String,String> linkTrans = this.getCustomTranslations(linkId);
      tdao.createLink("linkImprint", labelTrans, linkTrans, TextType.LINK, this.orgId, db);
    }
    if(!tags.containsKey("linkPrivacyPolicy")) {
      String labelId = "50010029";
      final String linkId = "50010681";
      Map<String,String> labelTrans = this.getCustomTranslations(labelId);
      Map<String,String> linkTrans = this.getCustomTranslations(linkId);
      tdao.createLink("linkPrivacyPolicy", labelTrans, linkTrans, TextType.LINK, this.orgId, db);
    }
    // The "Ext" links are seeded from the same message keys as linkImprint and linkPrivacyPolicy,
    // but they are stored as separate texts.
    if(!tags.containsKey("linkImprintExt")) {
      String labelId = "50010028";
      final String linkId = "50010680";
      Map<String,String> labelTrans = this.getCustomTranslations(labelId);
      Map<String,String> linkTrans = this.getCustomTranslations(linkId);
      tdao.createLink("linkImprintExt", labelTrans, linkTrans, TextType.LINK, this.orgId, db);
    }
    if(!tags.containsKey("linkPrivacyPolicyExt")) {
      String labelId = "50010029";
      final String linkId = "50010681";
      Map<String,String> labelTrans = this.getCustomTranslations(labelId);
      Map<String,String> linkTrans = this.getCustomTranslations(linkId);
      tdao.createLink("linkPrivacyPolicyExt", labelTrans, linkTrans, TextType.LINK, this.orgId, db);
    }

    return this.ensureLoaded(db);
  }
  /**
   * Loads only the parts that are still null, so repeated calls are cheap. Config failures fall
   * back to a config built from properties. Style and color failures start from an empty mutable
   * map before the defaults are added. Text, image and font failures store an immutable empty map.
   * Returns this for chaining.
   */
  public OrgTheme ensureLoaded(Connection db) {
    if(this.config == null) {
      try {
        this.config = OrgConfigService.loadOrgConfig(this.orgId, this.context, db);
      } catch (ServiceException | SQLException e) {
        Log.error("Org config could not be loaded: " + e.getMessage());
        Log.exception(e);
        this.config = OrgConfigService.newFromProperties(this.orgId, this.context);
      }
    }
    if(this.styles == null) {
      ThemeStyleDao dao = new ThemeStyleDao(this.context, null);
      try {
        this.styles = dao.findByOrgId(this.orgId, db);
      } catch (SQLException e) {
        Log.exception(e);
        this.styles = new HashMap<>();
      }
      // A style missing from the database gets a copy of the default, so the shared default object
      // is never altered. A stored style is replaced by its merge with the default. For example, a
      // stored "H1" alone yields a merged H1 plus copies of H2 through "Body XS".
      for(Map.Entry<String, OrgThemeStyle> entry : getDefaultStyles().entrySet()) {
        if(this.styles.get(entry.getKey()) == null) {
          this.styles.put(entry.getKey(), ThemeStyleDao.copyStyle(entry.getValue()));
        } else {
          this.styles.put(entry.getKey()
              , ThemeStyleDao.mergeStyles(this.styles.get(entry.getKey()), entry.getValue()));
        }
      }
    }
    if(this.colors == null) {
      ThemeColorDao dao = new ThemeColorDao(this.context, null);
      try {
        this.colors = dao.findByOrgId(this.orgId, db);
      } catch (SQLException e) {
        Log.exception(e);
        this.colors = new HashMap<>();
      }
      for(Map.Entry<String, String> entry : getDefaultColors().entrySet()) {
        // Stored colors are kept and only absent keys receive a default. A stored "--primary"
        // stays, while a missing "--secondary" becomes "#10093D".
        this.colors.computeIfAbsent(entry.getKey(), (v) -> ThemeColorDao.createColor(entry.getKey(), entry.getValue()));
      }
    }
    if(this.texts == null) {
      final OrgConfigLookup tdao = new OrgConfigLookup(this.context, null);
      try {
        this.texts = tdao.findByOrgId(this.orgId, db);
      } catch (SQLException | ServiceException e) {
        Log.exception(e);
        this.texts = Collections.emptyMap();
      }
    }
    if(this.images == null) {
      final LogoDao imgdao = new LogoDao(this.context, null);
      try {
        this.images = imgdao.findByOrgId(this.orgId, db);
      } catch (SQLException e) {
        Log.exception(e);
        this.images = Collections.emptyMap();
      } 
    }
    if(this.fonts == null) {
      final FontDao fontdao = new FontDao(this.context, null);
      try {
        this.fonts = fontdao.findByOrgId(this.orgId, db);
      } catch (SQLException e) {
        Log.exception(e);
        this.fonts = Collections.emptyMap();
      }
    }
    // Has no effect once customCss is set. While no layout name is configured, the properties are
    // checked again on each call.
    loadCustomCss();
    return this;
  }

  private final void loadCustomCss() {
    if(this.customCss == null) {
      String cust = this.context.getProperties().getCustomLayoutName();
      // An empty layout name leaves customCss null, and translations then use only the default
      // messages.
      if(StringUtils.isNotEmpty(cust)) {
        this.customCss = new CustomLayout(cust);
      }
    }
  }

  public boolean hasCustomCss() {
    // A built-in layout counts as no custom CSS, even though getCustomCss still returns it.
    return this.customCss != null && !this.customCss.isBuiltin();
  }

  public CustomLayout getCustomCss() {
    return this.customCss;
  }

  @Override
  public CustomLayout getCustomLayout() {
    return getCustomCss();
  }

  @Override
  public void reload(Connection db, boolean force) throws ServiceException, SQLException {
    // A forced reload runs initialize, which recreates missing standard texts and rereads
    // everything. Without force, only the caches that are currently null are filled.
    if (force) {
      initialize(db);
    } else {
      ensureLoaded(db);
    }
  }

  /**
   * Returns null when there is no custom layout, in which case the LocalizedMessages calls receive
   * no override section.
   */
  private final Map<String,String> getCustomCssSection(String code) {
    if(this.customCss == null) {
      return null;
    }
    return this.customCss.getMessages(code);
  }

  public Map<String,String> getCustomTranslations(String key) { 
    if(this.customCss == null) {
      return LocalizedMessages.getTranslations(key);
    }
    // The custom layout's messages for the key are passed to TagMap.merge first and the default
    // translations second.
    return TagMap.merge(this.customCss.getMessagesFor(key)
        , LocalizedMessages.getTranslations(key));
  }

  /** The org's text of the message in the language (the login handlers' name for translate). */
  public String getMessage(String key, String language) {
    return translate(key, language);
  }

  public String getMessage(String key, java.util.Locale locale) {
    // A null Locale becomes a null language, and translateWithParams then picks the "en" custom
    // section.
    return translate(key, locale == null ? null : locale.getLanguage());
  }

  public String translate(String key,String locale) { 
    return this.translateWithParams(key, null, locale, false);
  }

  public String translateWithParams(String key,Map<String,String> params,String locale,boolean pathTranslations) {

    // Only the choice of custom section falls back to "en" for an empty locale; the locale itself
    // is passed to LocalizedMessages unchanged.
    return LocalizedMessages.getMessageWithTags(key, params, locale, pathTranslations
        ,this.getCustomCssSection(StringUtils.defaultIfEmpty(locale, "en")));
  }


  /** The texts of the org under the names the REST resources use (RequestContext.getTextProvider). */
  public String getText(String key, Map<String,String> params, String locale, boolean pathTranslations) {
    return translateWithParams(key, params, locale, pathTranslations);
  }

  public StringBuilder translate(StringBuilder page, String locale) {
    return translateBuilder(page, locale);
  }

  public StringBuilder translateBuilder(CharSequence src, String locale) {
    // Replaces the message tags in the given text, with the same "en" fallback for choosing the
    // custom section as translateWithParams.
    return LocalizedMessages.replaceTags(src, locale
        , this.getCustomCssSection(StringUtils.defaultIfEmpty(locale, "en")));
  }

  static {
    // Default CSS custom properties keyed by variable name. ensureLoaded adds each one for which
    // the org has no stored color.
    Map<String, String> colors = new HashMap<>();
    colors.put("--logo-position", "center");
    colors.put("--border-radius", "6px");
    
    colors.put("--primary", "#2A70E9");
    colors.put("--primary-100", "#EAF1FD");
    colors.put("--primary-200", "#D4E2FB");
    colors.put("--primary-50", "#d1e0fa");

    colors.put("--secondary", "#10093D");

    colors.put("--neutral-0", "#FFFFFF");
    colors.put("--neutral-50", "#F0F2F5");
    colors.put("--neutral-100", "#E1E4EA");
    colors.put("--neutral-200", "#C2C9D6");
    colors.put("--neutral-300", "#A4AEC1");
    colors.put("--neutral-400", "#8693AC");
    colors.put("--neutral-500", "#677898");
    colors.put("--neutral-600", "#536079");
    colors.put("--neutral-700", "#3E485B");
    colors.put("--neutral-800", "#29303D");
    colors.put("--neutral-900", "#15181E");

    colors.put("--text-primary", "#15181E");
    colors.put("--text-secondary", "#FFFFFF");
    colors.put("--text-grey", "#536079");

    colors.put("--login-bg", "#10093D");
    colors.put("--login-text", "#FFFFFF");
    colors.put("--login-svg-bg", "#2A70E9");
    colors.put("--login-svg-primary", "#FFFFFF");
    colors.put("--login-svg-secondary", "#10093D");

    colors.put("--main-bg", "#FFFFFF");
    colors.put("--main-header", "#2A70E9");
    colors.put("--main-header-border", "#2A70E9");
    colors.put("--main-header-text", "#FFFFFF");

    colors.put("--menu-bg", "#FFFFFF");
    colors.put("--menu-text", "#15181E");
    colors.put("--menu-hover-text", "#2A70E9");

    colors.put("--ext-bg", "#FFFFFF");
    colors.put("--ext-header", "#2A70E9");
    colors.put("--ext-header-border", "#2A70E9");
    colors.put("--ext-header-text", "#FFFFFF");

    colors.put("--error-50", "#ffe5e8");
    colors.put("--error-100", "#ffccd2");
    colors.put("--error-200", "#ff99a5");
    colors.put("--error-300", "#ff6678");
    colors.put("--error-400", "#ff334b");
    colors.put("--error-500", "#ff001e");
    colors.put("--error-600", "#cc0018");
    colors.put("--error-700", "#990012");
    colors.put("--error-800", "#66000c");
    colors.put("--error-900", "#330006");

    colors.put("--success-50", "#eafbe9");
    colors.put("--success-100", "#d4f7d4");
    colors.put("--success-200", "#aaefa9");
    colors.put("--success-300", "#7fe77e");
    colors.put("--success-400", "#55df53");
    colors.put("--success-500", "#2ad728");
    colors.put("--success-600", "#22ac20");
    colors.put("--success-700", "#198118");
    colors.put("--success-800", "#115610");
    colors.put("--success-900", "#082b08");

    colors.put("--warning-50", "#fef3e7");
    colors.put("--warning-100", "#fce8cf");
    colors.put("--warning-200", "#f9d19f");
    colors.put("--warning-300", "#f7b96e");
    colors.put("--warning-400", "#f4a23e");
    colors.put("--warning-500", "#f18b0e");
    colors.put("--warning-600", "#c16f0b");
    colors.put("--warning-700", "#915308");
    colors.put("--warning-800", "#603806");
    colors.put("--warning-900", "#301c03");

    colors.put("--status-50", "#fff9e5");
    colors.put("--status-100", "#fff4cc");
    colors.put("--status-200", "#ffe999");
    colors.put("--status-300", "#ffde66");
    colors.put("--status-400", "#FFD333");
    colors.put("--status-500", "#ffc800");
    colors.put("--status-600", "#cca000");
    colors.put("--status-700", "#997800");
    colors.put("--status-800", "#665000");
    colors.put("--status-900", "#332800");

    colors.put("--info-50", "#ebe9fc");
    colors.put("--info-100", "#d8d3f8");
    colors.put("--info-200", "#b0a6f2");
    colors.put("--info-300", "#897aeb");
    colors.put("--info-400", "#624ee4");
    colors.put("--info-500", "#3a21de");
    colors.put("--info-600", "#2f1bb1");
    colors.put("--info-700", "#231485");
    colors.put("--info-800", "#170d59");
    colors.put("--info-900", "#0c072c");
    
    colors.put("--button-icon", "#FFFFFF");
    colors.put("--button-icon-border", "#FFFFFF");
    colors.put("--button-icon-hover", "#F5F7F9");
    colors.put("--button-icon-hover-border", "#F5F7F9");
    colors.put("--button-icon-hover-text", "#10093D");
    colors.put("--button-icon-text", "#10093D");
    
    colors.put("--button-link", "#2A70E9");
    colors.put("--button-link-hover", "#1350B9");
    
    colors.put("--button-primary", "#2A70E9");
    colors.put("--button-primary-border", "#2A70E9");
    colors.put("--button-primary-hover", "#1350B9");
    colors.put("--button-primary-hover-border", "#1350B9");
    colors.put("--button-primary-hover-text", "#FFFFFF");
    colors.put("--button-primary-text", "#FFFFFF");
    colors.put("--button-primary-border-radius", "6px");

    colors.put("--button-secondary", "#E8EBF1");
    colors.put("--button-secondary-border", "#E8EBF1");
    colors.put("--button-secondary-hover", "#D0D6E2");
    colors.put("--button-secondary-hover-border", "#D0D6E2");
    colors.put("--button-secondary-hover-text", "#474B61");
    colors.put("--button-secondary-text", "#474B61");
    colors.put("--button-secondary-border-radius", "6px");

    colors.put("--button-tertiary", "#FFFFFF");
    colors.put("--button-tertiary-border", "#D0D6E2");
    colors.put("--button-tertiary-hover", "#F5F7F9");
    colors.put("--button-tertiary-hover-border", "#D0D6E2");
    colors.put("--button-tertiary-hover-text", "#10093D");
    colors.put("--button-tertiary-text", "#10093D");
    colors.put("--button-tertiary-border-radius", "6px");

    colors.put("--button-login-primary", "#2A70E9");
    colors.put("--button-login-primary-border", "#2A70E9");
    colors.put("--button-login-primary-text", "#FFFFFF");;
    colors.put("--button-login-primary-hover", "#D4E2FB");
    colors.put("--button-login-primary-hover-border", "#D4E2FB");
    colors.put("--button-login-primary-hover-text", "#10093D");
    colors.put("--button-login-primary-border-radius", "8px");

    colors.put("--button-login-secondary", "#10093D");
    colors.put("--button-login-secondary-border", "#FFFFFF");
    colors.put("--button-login-secondary-text", "#FFFFFF");;
    colors.put("--button-login-secondary-hover", "#D4E2FB");
    colors.put("--button-login-secondary-hover-border", "#D4E2FB");
    colors.put("--button-login-secondary-hover-text", "#10093D");
    colors.put("--button-login-secondary-border-radius", "8px");

    // Wrapped as unmodifiable so getDefaultColors cannot be used to change the shared defaults.
    OrgTheme.defaultColors = Collections.unmodifiableMap(colors);

    Map<String, OrgThemeStyle> orgthemestyles = new HashMap<>();
    // Each default style takes a name, a color that refers to the --text-primary variable, a font
    // size in rem and a font weight.
    orgthemestyles.put("H1", ThemeStyleDao.createStyle("H1", "var(--text-primary)", "1.75rem", "700"));
    orgthemestyles.put("H2", ThemeStyleDao.createStyle("H2", "var(--text-primary)", "1.625rem", "700"));
    orgthemestyles.put("H3", ThemeStyleDao.createStyle("H3", "var(--text-primary)", "1.5rem", "700"));
    orgthemestyles.put("H4", ThemeStyleDao.createStyle("H4", "var(--text-primary)", "1.375rem", "600"));

    orgthemestyles.put("Body XL", ThemeStyleDao.createStyle("Body XL", "var(--text-primary)", "1.125rem", "400"));
    orgthemestyles.put("Body L", ThemeStyleDao.createStyle("Body L", "var(--text-primary)", "1rem", "400"));
    orgthemestyles.put("Body M", ThemeStyleDao.createStyle("Body M", "var(--text-primary)", "0.9rem", "400"));
    orgthemestyles.put("Body S", ThemeStyleDao.createStyle("Body S", "var(--text-primary)", "0.8rem", "400"));
    orgthemestyles.put("Body XS", ThemeStyleDao.createStyle("Body XS", "var(--text-primary)", "0.6rem", "300"));

    OrgTheme.defaultStyles = Collections.unmodifiableMap(orgthemestyles);

    // These are the same four link keys that initialize creates. getTextProperties pre-seeds them
    // so they are always present.
    List<String> linkkeys = new ArrayList<>();
    linkkeys.add("linkImprint");
    linkkeys.add("linkPrivacyPolicy");
    linkkeys.add("linkImprintExt");
    linkkeys.add("linkPrivacyPolicyExt");
    OrgTheme.legalLinkKeys = Collections.unmodifiableList(linkkeys);
  }
  

}
