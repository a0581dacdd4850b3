package seltato;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgConfig;

/**
 * Service for managing the org config
 *
 */
public class OrgConfigService extends AbstractDao<OrgConfig> {

    /**
     * Process-wide caches shared by all instances, mapping hostname to orgId and orgId to base
     * URL. They are only replaced as a whole by refreshHostnameCache, which runs after every
     * saveOrgConfig.
     */
    private static volatile Map<String, Long> hostnameToOrgId = new ConcurrentHashMap<>();
    private static volatile Map<Long, String> orgIdToBaseUrl = new ConcurrentHashMap<>();

    public OrgConfigService(RequestContext requestContext, DaoSettings daoSettings) {
        super(requestContext, daoSettings);
    }

    @Override
    protected OrgConfig create() {
        return new OrgConfig();
    }

    /**
     * Get the Config for the org with id 'orgid'. If no entry for the org exists,
     * a new default config is returned.
     *
     * @param orgId      The orgid
     * @param connection An open and unused connection
     * @return The orgconfig
     * @throws SQLException     while getting org config
     * @throws ServiceException while getting org config
     */
    public @NotNull
    OrgConfig getOrgConfig(Long orgId, Connection connection) throws SQLException, ServiceException {
        Objects.requireNonNull(orgId, "Cannot get OrgConfig. OrgID is null.");

        OrgConfig orgConfig = findOrgConfig(orgId, connection);
        if (orgConfig != null) {
            return orgConfig;
        }

        // The default config is built in memory and not saved. fillDefaults may still have
        // inserted logo image rows for this org.
        return createDefaultOrgConfig(orgId, connection);
    }

    /**
     * Get the OrgConfig of the org with the given id from the database
     *
     * @param orgId      The orgid
     * @param connection An open and unused connection
     * @return The orgconfig
     * @throws SQLException Database Exception
     */
    private final OrgConfig findOrgConfig(Long orgId, Connection connection) throws SQLException {
        Objects.requireNonNull(orgId, "Cannot get OrgConfig. OrgID is null.");
        OrgConfig filter = new OrgConfig();
        filter.setOrgId(orgId);
        List<OrgConfig> orgConfigs = find(filter, connection);
        if (CollectionHelpers.isNotEmpty(orgConfigs)) {
            // If several rows match the org, the first one returned by find is used.
            return orgConfigs.get(0);
        }
        return null;
    }

    /**
     * Check if the config for the org with id 'orgid' exists.
     * If not, create and insert the default org config into the database.
     * If a mandatory value is missing, add default values.
     */
    public OrgConfig checkOrgConfig(Long orgId, Connection connection) throws ServiceException, SQLException {
        Objects.requireNonNull(orgId, "Cannot check OrgConfig values. OrgId is null.");
        OrgConfig orgConfigFromDB = findOrgConfig(orgId, connection);

        if (orgConfigFromDB == null) {
            OrgConfig newDefaultOrgConfig = createDefaultOrgConfig(orgId, connection);

            Log.debug("No org config exists for org '" + orgId + "'. Create and insert into db default org config: " + newDefaultOrgConfig);
            try {
                saveOrgConfig(newDefaultOrgConfig, connection);
            } catch (MalformedURLException | DatabaseException e) {
                throw new ServiceException("Cannot insert new default org config for org '" + orgId + "': " + e.getMessage(), e);
            }
            return newDefaultOrgConfig;
        }

        Log.debug("Check org config: " + orgConfigFromDB);
        // The config is written back only when fillDefaults changed it. This relies on computeHash
        // covering every field that fillDefaults may set.
        boolean wasChanged = fillDefaults(orgConfigFromDB, connection);
        if (!wasChanged) {
            return orgConfigFromDB;
        }

        try {
            saveOrgConfig(orgConfigFromDB, connection);
        } catch (DatabaseException | MalformedURLException e) {
            throw new ServiceException("Cannot update org config for org '" + orgId + "': " + e.getMessage(), e);
        }
        return orgConfigFromDB;
    }

    /**
     * Create or update the given orgConfig in the database
     *
     * @param orgConfig The orgConfig
     * @param connection An open and unused connection
     * @throws SQLException     while reading from database
     * @throws ServiceException validation error
     * @throws DatabaseException While updating the org config
     * @throws MalformedURLException While validating the base url
     */
    public void saveOrgConfig(OrgConfig orgConfig, Connection connection) throws SQLException, DatabaseException, ServiceException, MalformedURLException {
        Objects.requireNonNull(orgConfig, "Cannot create or update OrgConfig. OrgConfig is null.");
        Objects.requireNonNull(orgConfig.getOrgId(), "Cannot create or update OrgConfig. OrgId in OrgConfig is null.");

        if (orgConfig.getBaseUrl() != null) {
            // cut trailing slash
            String baseUrl = StringUtils.trimTrailing(orgConfig.getBaseUrl(), "/");
            orgConfig.setBaseUrl(baseUrl);

            // check if the hostname is not yet set in another org
            List<OrgConfig> orgConfigs = find(new OrgConfig(), connection);
            if (orgConfigs != null && !orgConfigs.isEmpty()) {
                String newHostname = new URL(baseUrl).getHost();

                for (OrgConfig otherOrgConfig : orgConfigs) {
                    String otherBaseURL = otherOrgConfig.getBaseUrl();
                    if (otherBaseURL != null) {
                        String otherHostname = new URL(otherBaseURL).getHost();

                        // Hosts are compared ignoring case, and getHost drops port and path, so
                        // base URLs that differ only in those still collide. The org's own row
                        // never conflicts. A malformed base URL stored for another org aborts the
                        // save with MalformedURLException.
                        if (otherHostname.equalsIgnoreCase(newHostname) && !otherOrgConfig.getOrgId().equals(orgConfig.getOrgId())) {
                            throw new ServiceException("Can't update OrgConfig for orgId " + orgConfig.getOrgId() + " because the BaseURL hostname " + otherHostname + " is already set on OrgId " + otherOrgConfig.getOrgId());
                        }
                    }
                }
            }
        }

        OrgConfig orgConfigFilter = new OrgConfig();
        orgConfigFilter.setOrgId(orgConfig.getOrgId());
        if (count(orgConfigFilter, connection) > 0L) {
            // An existing row is updated from a copy whose orgId is cleared, and the row is
            // selected only through orgConfigFilter. Any result other than exactly one updated row
            // is an error.
            OrgConfig newValues = AbstractDao.copyValues(orgConfig, new OrgConfig(), null);
            newValues.setOrgId(null);

            long updatedRows = update(newValues, orgConfigFilter, connection);
            if (updatedRows != 1L) {
                throw new ServiceException("Can't update OrgConfig for orgId " + orgConfig.getOrgId() + " because there are " + updatedRows + " rows that would be updated.");
            }
        } else {
            insert(orgConfig, connection, false);
        }

        // The caches for all orgs are rebuilt after each save, so hostname lookups see the new
        // base URL at once.
        refreshHostnameCache(requestContext, connection);
    }

    /**
     * Build up the links between hostname and orgid. This is reloaded after changing an orgConfig.
     * @param requestContext The request context
     * @param connection        An open and unused connection
     */
    public static void refreshHostnameCache(RequestContext requestContext, Connection connection) {
        // New entries are collected in local maps, and the shared caches are only touched after
        // collection ends.
        Map<String, Long> newHostnameToOrgid = new HashMap<>();
        Map<Long, String> newOrgIdToBaseUrl = new HashMap<>();

        OrgDao orgDao = new OrgDao(requestContext, null);
        OrgConfigService orgConfigService = new OrgConfigService(requestContext, null);

        try {
            Long[] orgIds = orgDao.getOrgIds(connection);

            if (orgIds == null || orgIds.length <= 0) {
                if (requestContext.getProperties().getInstallationState() > 0) {
                    Log.error("The SecSign ID Webserver cannot operate without a configured base url.");
                }
            } else {
                for (Long orgId : orgIds) {
                    // For orgs without a row, getOrgConfig returns defaults, so the first org can
                    // take its base URL from properties here without it being saved.
                    OrgConfig orgConfig = orgConfigService.getOrgConfig(orgId, connection);
                    String baseUrl = orgConfig.getBaseUrl();

                    if (StringUtils.isNotEmpty(baseUrl)) {
                        String hostname = new URL(baseUrl).getHost();

                        // saveOrgConfig keeps hostnames unique across orgs, so each hostname is
                        // expected to map to a single org.
                        newHostnameToOrgid.put(hostname, orgId);
                        newOrgIdToBaseUrl.put(orgId, baseUrl);
                    } else {
                        Log.debug("No base url set for OrgId " + orgId);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure ends collection. The caches below are still replaced with whatever was
            // gathered before the failure, which may be nothing.
            Log.exception(e);
            Log.error("Can't update Hostname to OrgId cache");
        }

        // replace cache with new one
        hostnameToOrgId = new ConcurrentHashMap<>(newHostnameToOrgid);

        // replace cache with new one
        orgIdToBaseUrl = new ConcurrentHashMap<>(newOrgIdToBaseUrl);
    }

    /**
     * Get the orgId associated with the given hostname.
     * If there is no orgId for the hostname, the orgId of the first org is returned.
     * In installer mode (no org exists) 1 is returned.
     */
    public static Long getOrgIdForHostname(String hostName) {
        Long orgId = null;
        if (hostName != null) {
            // The lookup uses the exact host string and is case-sensitive, unlike the
            // case-insensitive check in saveOrgConfig. A null or unknown host falls back to the
            // first org, and then to 1.
            orgId = hostnameToOrgId.get(hostName);
        }
        if (orgId == null) {
            // let's just use the orgId of the first organization
            orgId = OrgDao.getFirstOrgId();
            if (orgId == null) {
                // this should only be usable before the installer creates the first org
                orgId = 1L;
                Log.warn("The OrgId of the first org is not in the cache. This should only happen in installer mode. Using 1 instead.");
            }
            Log.warn("No OrgId found for hostname " + hostName + " will use the orgid " + orgId + " of the first org.");
        }
        return orgId;
    }

    /**
     * Get the Base URL of the org with id 'orgId' from the cache.
     * If there is no base url in the cache under the given orgId, the base url of the first org
     * is returned without trailing slash ('').
     * In installer mode (no org exists) '' is returned.
     * @param orgId The orgId
     * @return the base url without trailing slash ('')
     */
    public static String getBaseUrl(Long orgId) {
        // Never returns null. An unknown org falls back to the first org's base URL, and a missing
        // URL becomes "".
        String baseUrl = getCachedBaseUrl(orgId);
        if (baseUrl != null) {
            return stripTrailingSlash(baseUrl);
        }

        Log.warn("No Base URL found for orgid " + orgId + ". Will use the base url of the first org.");
        Long fallbackOrgId = OrgDao.getFirstOrgId();
        if (fallbackOrgId == null) {
            // this should only be usable before the installer creates the first org
            fallbackOrgId = 1L;
            Log.warn("The OrgId of the first org is not in the cache. This should only happen in installer mode. Using 1 instead.");
        }
        baseUrl = orgIdToBaseUrl.get(fallbackOrgId);
        return stripTrailingSlash(baseUrl);
    }

    /**
     * If the given url has no trailing slash, then the given url is returned unchanged
     * Else the trailing slash is removed.
     */
    static String stripTrailingSlash(String url) {
        // Null maps to "", so callers of getBaseUrl never see null.
        if (url == null) {
            return "";
        }
        if (url.isEmpty()) {
            return url;
        }
        return StringUtils.removeSuffix(url, "/");
    }

    /**
     * Get the Base URL of the org with id 'orgId' from the cache.
     *
     * @param orgId The orgId
     * @return The base url or null
     */
    public static String getCachedBaseUrl(Long orgId) {
        return orgId == null ? null : orgIdToBaseUrl.get(orgId);
    }

    public static OrgConfig fromMap(Map<String, Object> filterMap) throws ConfigException {
        return AbstractDao.populateFromMap(filterMap, new OrgConfig());
    }

    /**
     * Load config of the org with the given id.
     * If there is no entry for the org in the database, the default config is returned.
     *
     * @param orgId The orgId
     * @param requestContext The requestContext
     * @param connection The connection
     * @return The OrgConfig
     * @throws SQLException While interacting with the database
     * @throws ServiceException While interacting with the database
     */
    public static OrgConfig loadOrgConfig(Long orgId, RequestContext requestContext, Connection connection) throws ServiceException, SQLException {
        OrgConfigService orgConfigService = new OrgConfigService(requestContext, null);

        OrgConfig orgConfig = null;
        try {
            // A SQLException is logged and swallowed here. The default config is then built, which
            // can throw again on the same connection.
            orgConfig = orgConfigService.getOrgConfig(orgId, connection);
        } catch (SQLException ex) {
            Log.exception(ex);
        }

        if (orgConfig != null) {
            return orgConfig;
        }

        return orgConfigService.createDefaultOrgConfig(orgId, connection);
    }

    /**
     * Create a new OrgConfig object with
     * the given org id, language, region and base url.
     *
     * @param requestContext The requestContext, used to get the default language, region and base url from properties
     * @param orgId          The orgId
     * @return The new OrgConfig
     */
    public static OrgConfig newFromProperties(Long orgId, RequestContext requestContext) {
        // Built only from properties; nothing is read from or written to the database.
        OrgConfig newOrgConfig = new OrgConfig();
        newOrgConfig.setOrgId(orgId);

        ConfigProperties props = requestContext.getProperties();
        newOrgConfig.setLanguage(props.getLanguage());
        newOrgConfig.setRegion(props.getRegion());
        newOrgConfig.setBaseUrl(props.getBaseUrl());
        newOrgConfig.setOrgDefault(props.getOrgDefault());

        return newOrgConfig;
    }

    /**
     * Create the default config for the org with id 'orgId'.
     *
     * @param orgId      The orgid
     * @param connection An open and unused connection
     * @return The default org config
     * @throws ServiceException while creating default org config
     * @throws SQLException     while creating default org config
     */
    private final OrgConfig createDefaultOrgConfig(Long orgId, Connection connection) throws ServiceException, SQLException {
        Objects.requireNonNull(orgId, "Cannot create default OrgConfig. OrgID is null.");
        OrgConfig orgConfig = new OrgConfig();
        orgConfig.setOrgId(orgId);

        fillDefaults(orgConfig, connection);

        return orgConfig;
    }

    /**
     * Set default values for all unset values of the given org config.
     *
     * @return true if the org config was changed
     */
    private final boolean fillDefaults(OrgConfig orgConfigFromDB, Connection connection) throws ServiceException, SQLException {
        Objects.requireNonNull(orgConfigFromDB, "Cannot check OrgConfig values. OrgConfig is null.");
        Objects.requireNonNull(orgConfigFromDB.getOrgId(), "Cannot check OrgConfig values. OrgId in orgConfig is null.");

        int hashBefore = computeHash(orgConfigFromDB);

        TextService textService = new TextService(requestContext, daoSettings);
        OrgConfigLookup orgConfigLookup = new OrgConfigLookup(requestContext, daoSettings);
        ConfigProperties props = requestContext.getProperties();

        // defaultLanguage also selects the language of the default meta description below.
        String defaultLanguage = props.getLanguage();
        // Default Language
        if (orgConfigFromDB.getLanguage() == null) {
            orgConfigFromDB.setLanguage(defaultLanguage);
        }

        // Default Region
        if (orgConfigFromDB.getRegion() == null) {
            orgConfigFromDB.setRegion(props.getRegion());
        }

        if (orgConfigFromDB.getServiceNameTextId() == null) {
        }

        // Default Meta Description
        if (orgConfigFromDB.getMetaDescription() == null) {
            String defaultMetaDescription = LocalizedMessages.getMessage("92000000", defaultLanguage, false);
            orgConfigFromDB.setMetaDescription(defaultMetaDescription);
        }

        // Meta Robots
        if (orgConfigFromDB.getMetaRobots() == null) {
            // Be default we don't want to be indexed by web crawler.
            String defaultMetaRobots = "noindex, nofollow";
            orgConfigFromDB.setMetaRobots(defaultMetaRobots);
        }

        // A config starts disabled unless the flag was already set.
        if (orgConfigFromDB.getEnabledFlag() == null) {
            orgConfigFromDB.setEnabledFlag(Boolean.FALSE);
        }

        // This block runs if any of the five logo ids is missing. On every such call it inserts
        // new image rows for all bundled logos, even those whose ids are already set. Only the
        // null ids are then overwritten.
        if (orgConfigFromDB.getServiceLogoId() == null || orgConfigFromDB.getExtSignaturePageLogoId() == null || orgConfigFromDB.getLoginLogoId() == null || orgConfigFromDB.getSecSignAppLogoId() == null || orgConfigFromDB.getFavIconId() == null) {
            // Read the default logo from disk...
            String logoFilePath = props.getLogoFilePath();
            byte[] logoFile = null;
            if (StringUtils.isNotEmpty(logoFilePath)) {
                // An unreadable logo file is logged and skipped, which leaves serviceLogoId null
                // as the last fallback.
                try {
                    logoFile = FileReader.readFile(logoFilePath);
                } catch (IOException e) {
                    Log.exception(e);
                }
            }

            final LogoDao logoDao = new LogoDao(requestContext, daoSettings);
            Long serviceLogoId = null;
            if (logoFile != null) {
                serviceLogoId = logoDao.insertImage("Service Logo", null, logoFile, orgConfigFromDB.getOrgId(), connection);
            }

            // Default Dashboard Logo
            HttpResponse dashboardLogoResponse = null;
            try {
                dashboardLogoResponse = SecSignIdServer.loadResource("images/secsignlogo_w.png", orgConfigFromDB.getOrgId(), false);
            } catch (IOException e) {
                Log.exception(e);
            }
            Long dashboardLogoId = null;
            if (dashboardLogoResponse != null) {
                dashboardLogoId = logoDao.insertImage("Dashboard Logo", null, dashboardLogoResponse.getData(), orgConfigFromDB.getOrgId(), connection);
            }

            // Default Signature Page Logo
            HttpResponse extSigPageLogoResponse = null;
            try {
                extSigPageLogoResponse = SecSignIdServer.loadResource("images/SecSign-Icon-Logo-white.svg", orgConfigFromDB.getOrgId(), false);
            } catch (IOException e) {
                Log.exception(e);
            }
            Long extSigPageLogoId = null;
            if (extSigPageLogoResponse != null) {
                extSigPageLogoId = logoDao.insertImage("Ext Signature Page Logo", null, extSigPageLogoResponse.getData(), orgConfigFromDB.getOrgId(), connection);
            }

            // Default Login Logo
            HttpResponse loginLogoResponse = null;
            try {
                loginLogoResponse = SecSignIdServer.loadResource("login/img/logo.svg", orgConfigFromDB.getOrgId(), false);
            } catch (IOException e) {
                Log.exception(e);
            }
            Long loginLogoId = null;
            if (loginLogoResponse != null) {
                loginLogoId = logoDao.insertImage("Dashboard Login Logo", null, loginLogoResponse.getData(), orgConfigFromDB.getOrgId(), connection);
            }

            if (orgConfigFromDB.getServiceLogoId() == null) {
                // Each bundled resource falls back to the logo file from properties, and the app
                // logo only ever uses that file. If both are missing the id stays null, so this
                // block runs again on the next check.
                orgConfigFromDB.setServiceLogoId(dashboardLogoId != null ? dashboardLogoId : serviceLogoId);
                orgConfigFromDB.setServiceLogoTypeId(Long.valueOf(3L));
            }
            if (orgConfigFromDB.getExtSignaturePageLogoId() == null) {
                orgConfigFromDB.setExtSignaturePageLogoId(extSigPageLogoId != null ? extSigPageLogoId : serviceLogoId);
                orgConfigFromDB.setExtSignaturePageLogoTypeId(Long.valueOf(1L));
            }
            if (orgConfigFromDB.getLoginLogoId() == null) {
                orgConfigFromDB.setLoginLogoId(loginLogoId != null ? loginLogoId : serviceLogoId);
                orgConfigFromDB.setLoginLogoTypeId(Long.valueOf(1L));
            }
            if (orgConfigFromDB.getSecSignAppLogoId() == null) {
                orgConfigFromDB.setSecSignAppLogoId(serviceLogoId);
            }
            if (orgConfigFromDB.getFavIconId() == null) {
                orgConfigFromDB.setFavIconId(dashboardLogoId != null ? dashboardLogoId : serviceLogoId);
            }
        }

        // Only the first org gets the base URL from properties, and only when that value is
        // non-empty.
        if (orgConfigFromDB.getBaseUrl() == null && OrgDao.isFirstOrg(orgConfigFromDB.getOrgId(), requestContext, connection)) {
            // Always set the base url on the first org!
            String baseUrl = props.getBaseUrl();
            Log.info("The base url in org config of first org '" + orgConfigFromDB.getOrgId() + "' is not set. Will use the base url from properties '" + baseUrl + "'.");
            if (StringUtils.isNotEmpty(baseUrl)) {
                orgConfigFromDB.setBaseUrl(baseUrl);
            } else {
                Log.warn("The base url of the org config of first org '" + orgConfigFromDB.getOrgId() + "' cannot be updated. No base url configured in properties.");
            }
        }

        int hash = computeHash(orgConfigFromDB);
        return hash != hashBefore;
    }

    private static int computeHash(OrgConfig orgConfig) {
        List<Object> values = new ArrayList<>();
        for (String name : orgConfig.defAttributes()) {
            values.add(orgConfig.getAttribute(name));
        }
        return values.hashCode();
    }

    /**
     * Update the image/logo with the given imageId.
     * Updates the orgconfig with the given orgId with the given imageId.
     * If no org config was updated, the org config of the org is checked and created.
     *
     * @param messageTemplateImageId The id of the updated ID
     * @param imageTypeShortName     the image short name
     * @param orgId The orgId
     * @param connection An open and unused connection
     * @throws ServiceException While updating the db
     * @throws java.sql.SQLException While updating the db
     */
    public void updateImage(Long messageTemplateImageId, String imageTypeShortName, Long orgId, Connection connection) throws ServiceException, SQLException {
        Objects.requireNonNull(orgId, "Cannot update image in org config. OrgId is null.");
        Objects.requireNonNull(messageTemplateImageId, "Cannot update image in org config. OrgThemeImageId is null.");
        if (!LogoDao.isValidImageType(imageTypeShortName)) {
            throw new ServiceException("Cannot update image in org config. The given type '" + imageTypeShortName + "' is not valid.");
        }

        OrgConfig orgConfig1 = new OrgConfig();
        // Type names match ignoring case. Any other name that isValidImageType accepts is stored
        // as the favicon.
        if (imageTypeShortName.equalsIgnoreCase("servicelogo")) {
            orgConfig1.setServiceLogoId(messageTemplateImageId);
            orgConfig1.setServiceLogoTypeId(Long.valueOf(3L));
        } else if (imageTypeShortName.equalsIgnoreCase("applogo")) {
            orgConfig1.setSecSignAppLogoId(messageTemplateImageId);
        } else if (imageTypeShortName.equalsIgnoreCase("loginlogo")) {
            orgConfig1.setLoginLogoId(messageTemplateImageId);
            orgConfig1.setLoginLogoTypeId(Long.valueOf(1L));
        } else {
            orgConfig1.setFavIconId(messageTemplateImageId);
        }

        OrgConfig orgConfig2 = new OrgConfig();
        orgConfig2.setOrgId(orgId);

        long updateCount;
        try {
            updateCount = update(orgConfig1, orgConfig2, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot update orgconfig for org with id '" + orgId + "': " + e.getMessage(), e);
        }
        // If no row exists for the org, checkOrgConfig creates and saves a default config. More
        // than one updated row is an error.
        if (updateCount == 0L) {
            checkOrgConfig(orgId, connection);
            try {
                updateCount = update(orgConfig1, orgConfig2, connection);
            } catch (DatabaseException e) {
                throw new ServiceException("Cannot update orgconfig for org with id '" + orgId + "': " + e.getMessage(), e);
            }
        }
        if (updateCount > 1L) {
            throw new ServiceException("Updated " + updateCount + " entries in database for org with id '" + orgId + "'. Must be exactly 1!");
        }
    }

    /**
     * Update the service name in the org with the given orgId with the given textId.
     *
     * @param maybeTextId the id of the updated text
     * @param orgId The orgId to update. Must be exactly 1!
     * @param connection An open and unused connection
     * @throws ServiceException While updating the db
     * @throws java.sql.SQLException While updating the db
     */
    public void updateServiceName(Long maybeTextId, Long orgId, Connection connection) throws ServiceException, SQLException {
        Objects.requireNonNull(orgId, "Cannot update service name in org config. OrgId is null.");
        Objects.requireNonNull(maybeTextId, "Cannot update service name in org config. TextId is null.");

        OrgConfig filterThisOrgConfig = new OrgConfig();
        filterThisOrgConfig.setOrgId(orgId);

        OrgConfig newValues = new OrgConfig();
        newValues.setServiceNameTextId(maybeTextId);

        long updateCount;
        try {
            updateCount = update(newValues, filterThisOrgConfig, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot update service name in org config: " + e.getMessage(), e);
        }
        // Requires exactly one existing row. An org without a saved config fails here; no config
        // is created for it.
        if (updateCount != 1L) {
            throw new ServiceException("Updated " + updateCount + " entries in OrgConfig. Must be exactly 1!");
        }
    }

    /**
     * Update the user entity name in the org with the given orgId with the given textId.
     *
     * @param maybeTextId the id of the updated text
     * @param orgId The orgId to update. Must be exactly 1!
     * @param connection An open and unused connection
     * @throws ServiceException While updating the db
     * @throws java.sql.SQLException While updating the db
     */
    public void updateUserEntityName(Long maybeTextId, Long orgId, Connection connection) throws ServiceException, SQLException {
        Objects.requireNonNull(orgId, "Cannot update user entity name in org config. OrgId is null.");
        Objects.requireNonNull(maybeTextId, "Cannot update name entity name in org config. TextId is null.");

        OrgConfig filterThisOrgConfig = new OrgConfig();
        filterThisOrgConfig.setOrgId(orgId);

        OrgConfig newValues = new OrgConfig();
        newValues.setUserEntityNameTextId(maybeTextId);

        long updateCount;
        try {
            updateCount = update(newValues, filterThisOrgConfig, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot update user name entity name in org config: " + e.getMessage(), e);
        }
        // Same rule as updateServiceName: exactly one existing row must be updated.
        if (updateCount != 1L) {
            throw new ServiceException("Updated " + updateCount + " entries in OrgConfig. Must be exactly 1!");
        }
    }

    /**
     * Remove references to the org theme image 'orgThemeImageId' in the org config for org 'orgId'.
     * For this set 'FavIconId', 'LoginLogoId', 'ServiceLogoId' and 'SecSignAppLogoId' to default
     * where they reference the image.
     *
     * @param orgThemeImageId The org theme imageId
     * @param orgId The orgId of the config to update. Must be exactly 1!
     * @param connection An open and unused connection
     * @throws SQLException     while updating the db to remove the references.
     * @throws ServiceException while updating the db to remove the references.
     */
    public void removeThemeImageReference(Long orgThemeImageId, Long orgId, Connection connection) throws SQLException, ServiceException {
        Objects.requireNonNull(orgId, "Cannot delete org theme image reference in org config. OrgId is null.");
        Objects.requireNonNull(orgThemeImageId, "Cannot delete org theme image reference in org config. OrgThemeImageId is null.");
        List<String> columnsToSetDefault = new ArrayList<>();

        // getOrgConfig returns a default rather than null when no row exists, and the update below
        // then requires exactly one row.
        OrgConfig orgConfigFromDB = getOrgConfig(orgId, connection);
        if (orgConfigFromDB == null) {
            // Nothing to do
            return;
        }

        // Only columns that currently reference this image are reset to their column defaults. If
        // none do, nothing is written.
        if (BooleanUtils.isEqual(orgConfigFromDB.getFavIconId(), orgThemeImageId)) {
            columnsToSetDefault.add("FavIconId");
        }
        if (BooleanUtils.isEqual(orgConfigFromDB.getLoginLogoId(), orgThemeImageId)) {
            columnsToSetDefault.add("LoginLogoId");
        }
        if (BooleanUtils.isEqual(orgConfigFromDB.getServiceLogoId(), orgThemeImageId)) {
            columnsToSetDefault.add("ServiceLogoId");
        }
        if (BooleanUtils.isEqual(orgConfigFromDB.getSecSignAppLogoId(), orgThemeImageId)) {
            columnsToSetDefault.add("SecSignAppLogoId");
        }

        if (columnsToSetDefault.isEmpty()) {
            // Nothing to update
            return;
        }

        OrgConfig filter = new OrgConfig();
        filter.setOrgId(orgId);

        OrgConfig newValues = new OrgConfig();
        newValues.setColumnsToDefault(columnsToSetDefault.toArray(new String[0]));

        // Update to default values
        long updateCount;
        try {
            updateCount = update(newValues, filter, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot update org config and remove reference to org theme image: " + e.getMessage(), e);
        }
        if (updateCount != 1L) {
            throw new ServiceException("Updated " + updateCount + " entries in org config to remove reference to org theme image. Must be exactly 1!");
        }
    }
}
