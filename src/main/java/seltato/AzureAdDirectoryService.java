/*
 * Makes groups from an OIDC identity provider usable as directory groups. loadDirectoryServices
 * builds one instance per provider row found for a directory service id, and each instance reads
 * groups and user memberships through an AzureGroupChecker. Group listing takes the checker from
 * the session when one is held, and otherwise builds an app-credential client from the provider's
 * tenant, client id and secret. Membership lookups use only the session checker, and they cache
 * the resulting group ids in the inherited cache. Hash and equality both come from one key joining
 * the provider id, the fixed org id 2 and the provider name.
 */
package seltato;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * Enables the usage of Azure Ad groups in our UserGroup concept
 *
 */
public class AzureAdDirectoryService extends DirectoryServiceBase {

    /**
     * Supplies the name, connector id, active flag, tenant and client credentials; every accessor
     * dereferences it, so it must be non-null.
     */
    private OidcIdentityProv identityProvider;
    /**
     * May be null; when it is null, or its server context is null, group listing falls back to an
     * app client and membership lookups find no groups.
     */
    private SessionHolder session;
    /**
     * Filled lazily by hashCode; 0 doubles as "not yet computed".
     */
    private int cachedHashCode;

    /**
     * @param directoryServices 
     *            owning directory services
     * @param dirServOrgId 
     *            organisation ID of the directory service
     * @param identityProvider
     *            to be used
     * @param session 
     *            session providing the graph api client, may be null
     */
    public AzureAdDirectoryService(final DirectoryServices directoryServices, final Long dirServOrgId,
            final OidcIdentityProv identityProvider,
            final SessionHolder session) {
        super(directoryServices, dirServOrgId);
        this.identityProvider = identityProvider;
        this.session = session;
    }
    
    /**
     * Each provider row becomes an instance sharing the same DirectoryServices, session and the
     * service id, which is passed as the org id; an SQLException is rethrown wrapped in a
     * ServiceException.
     */
    public static List<? extends Directory> loadDirectoryServices(DirectoryServices directoryServices, Connection connection, Long dirServColD, SessionHolder session) throws ServiceException {
        OidcIdentityProvDao oidcIdentityProviderDao = new OidcIdentityProvDao(RequestContext.getInstance(), null);
        List<OidcIdentityProv> allProviders;
        try {
            allProviders = oidcIdentityProviderDao.findByServiceId(dirServColD, connection);
        } catch (SQLException e) {
            throw new ServiceException("Error while querying all oidc identity providers for directory service usage", e);
        }
        // With no rows the shared immutable empty list is returned, so callers must not add to the
        // result.
        if (allProviders.isEmpty()) return Collections.emptyList();
        return allProviders.stream().map(prov -> new AzureAdDirectoryService(directoryServices, dirServColD, prov, session)).collect(Collectors.toList());
    }

    /**
     * @return provider
     */
    public OidcIdentityProv getIdentityProvider() {
        return this.identityProvider;
    }

    @Override
    public DirectoryType getType() {
        return DirectoryType.AZUREAD;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // The key is read from the provider only on the first call, so later changes to the
        // provider's id or name leave the hash unchanged; a key hashing to 0 is simply recomputed
        // each time with the same result.
        if (this.cachedHashCode == 0) {
            this.cachedHashCode = hashKey().hashCode();
        }
        return this.cachedHashCode;
    }

    private String hashKey() {
        // Example: provider id 7 named Staff gives "7:2:Staff", because getConnectorOrgId always
        // returns 2; a null id or name appears as "null" in the string.
        return getConnectorId()+":"+getConnectorOrgId()+":"+getName();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    @SuppressWarnings("null")
    public boolean equals(final Object obj) {
        // Rejects null and foreign types before the casts below.
        if(!(obj instanceof AbstractDirectoryService)) {
            return false;
        }
        // Equality rests only on the directory type and the joined key string, not on comparing
        // the provider objects.
        return BooleanUtils.areEqual(((AbstractDirectoryService) obj).getType(), this.getType())
                && obj instanceof AzureAdDirectoryService
                && hashKey().equals(((AzureAdDirectoryService) obj).hashKey());
    }

    /**
     * Replacing the session changes which graph client later calls use, but not the hash or
     * equality.
     */
    public void setSession(SessionHolder session) {
        this.session = session;
    }

    @Override
    public boolean isEnabled() {
        return BooleanUtils.isTrue(this.identityProvider.getActive());
    }

    @Override
    public List<? extends DirectoryUser> listGroupsByName(final String searchString,
            final Connection connection, final boolean throwExceptions)
            throws ServiceException {
        // Resolved before the try block, so a missing client together with a null connection
        // surfaces as its own ServiceException rather than as a parse error.
        final AzureGroupChecker azureGroupChecker = resolveGraphClient(connection);
        JsonArray groupResponse;
        try {
            // Requests only the id and displayName fields, which are the two fields parseElement
            // reads.
            groupResponse = azureGroupChecker.searchGroups(searchString, "id", "displayName"); //$NON-NLS-1$
            return parseElements(groupResponse, connection);
        } catch (ParseException e) {
            throw new ServiceException("Error while parsing graph api client result", e);
        }
    }

    
    @Override
    public List<? extends DirectoryUser> listGroupsByNamePrefix(
            final String searchString, final Connection connection,
            final boolean throwExceptions) throws ServiceException {
        final AzureGroupChecker azureGroupChecker = resolveGraphClient(connection);
        JsonArray groupResponse;
        try {
            // Prefix listing goes through listGroups, while listGroupsByName uses searchGroups;
            // the result is parsed the same way.
            groupResponse = azureGroupChecker.listGroups(searchString, new String[] {"id", "displayName"}); //$NON-NLS-1$
            return parseElements(groupResponse, connection);
        } catch (ParseException e) {
            throw new ServiceException("Error while parsing graph api client result", e);
        }
    }

    /**
     * Parses all json objects and adds them from a groupResponse
     * 
     * @param groupResponse
     * @param connection 
     * @return groups
     */
    protected List<? extends DirectoryUser> parseElements(final JsonArray groupResponse, Connection connection) {
        // Wraps the array iterator in a sequential stream of unknown size; a non-object element
        // aborts the whole list with a RuntimeException wrapping the ServiceException, because the
        // lambda cannot throw checked exceptions.
        return StreamSupport.stream(
                Spliterators.spliteratorUnknownSize(groupResponse.iterator(), 0), false)
                .map(t ->  {
                    try {
                        return parseElement(t);
                    } catch (ServiceException e) {
                        throw new RuntimeException("Error while parsing graph api client result", e);
                    }
                })
                .collect(Collectors.toList());
    }
    
    /**
     * Reads id and displayName from the object's map; if either key is absent, get returns null
     * and toString throws. The new group has no internal group id or org id yet, hence the two
     * nulls.
     */
    private final DirectoryUser parseElement(final Object t) throws ServiceException {
        if(t instanceof JsonObject) {
            final JsonObject obj = (JsonObject)t;
            final Map<?, ?> map = obj.getMap();
            final String extGroupId = map.get("id").toString(); //$NON-NLS-1$
            final String duName = StringUtils.sanitize(map.get("displayName").toString()); //$NON-NLS-1$
            return new AzureAdDirectoryServiceGroup(this, extGroupId, duName, null, null);
        } else {
            throw new ServiceException("Unexpected JSON result: "+t);
        }
    }

    /**
     * @param connection
     * @return a graph api client
     * @throws ServiceException 
     */
    protected AzureGroupChecker resolveGraphClient(final Connection connection) throws ServiceException {
        // The session client is preferred; the connection is checked only when the fallback app
        // client is needed.
        final Optional<AzureGroupChecker> graphClient = getGraphClient();
        if(graphClient.isPresent()) {
            return graphClient.get();
        } else if(connection == null) {
            throw new ServiceException("Error while using graph API client, delegated token expected, but needed DB connection for app access token fallback was null");
        } else {
            return createGraphClient(connection);
        }
    }

    /**
     * @return an optional containing a graph api client from the session
     */
    protected Optional<AzureGroupChecker> getGraphClient() {
        // Empty when there is no session or the session holds no client.
        return Optional.ofNullable(this.session != null ? this.session.getServerContext() : null);
    }

    /**
     * @param connection 
     * @return a graph api client
     */
    protected AzureGroupChecker createGraphClient(Connection connection) {
        // Builds an app-access client from the provider's tenant, client id and secret, plus the
        // request context's proxy and URL-connection setting; the connection argument is not read.
        boolean useJdkUrlConnection = RequestContext.getInstance().getConfig().isUseJdkUrlConnection();
        return new AzureGroupChecker(this.identityProvider.getTenant(), RequestContext.getInstance().getProxy(), this.identityProvider.getClientId(), this.identityProvider.getClientSecret(), null, useJdkUrlConnection);
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "AzureAdDirectoryService [provider=" + this.identityProvider + "]";
    }

    @Override
    public String getName() {
        return this.getIdentityProvider().getName();
    }

    @Override
    protected Long getConnectorId() {
        return this.getIdentityProvider().getId();
    }

    @Override
    protected Long getConnectorOrgId() {
        // The same constant for every instance; it is part of the hash key, so changing it changes
        // equality for all instances.
        return 2L;
    }

    @Override
    protected DirectoryUser createUserGroup(GenericUserGroup group, ExtUserGroup extUserGroup, Connection connection) {
        // Without an ExtUserGroup the result carries only the internal group id, with the external
        // id, name and org id null; with one, the ExtUserGroup's own id fills the org-id slot.
        // group must be non-null.
        String externalUserGroupId = null;
        String externalUserGroupName = null;
        Long directoryServiceOrgId = null;
        if (extUserGroup != null) {
            externalUserGroupId = extUserGroup.getExternalGroupId();
            directoryServiceOrgId = extUserGroup.getId();
            externalUserGroupName = extUserGroup.getName();
        }
        return new AzureAdDirectoryServiceGroup(this, externalUserGroupId, externalUserGroupName,
                group.getId(), directoryServiceOrgId);
    }

    @Override
    public List<? extends DirectoryUser> listDirectoryGroups(String userName, String userDn, Connection connection, boolean throwExceptions) throws ServiceException {
        List<DirectoryUser> filteredResult = new ArrayList<>();
        
        // Starts empty, so if the lookup fails while throwExceptions is false the loop below
        // matches nothing and an empty list is returned.
        Set<String> allPossibleGroupMemberships = Collections.emptySet();
        
        try {
            allPossibleGroupMemberships = getUserGroupIds(userName);
        } catch (ServiceException | ParseException e) {
            if(throwExceptions) {
                throw new ServiceException("Error while fetching all member groups for username "+userName+" with DN='"+userDn+"'.", e);
            }
        }
        
        // Every known group is listed, and only Azure groups whose external id is in the user's
        // set are kept; other DirectoryUser types are skipped.
        Set<? extends DirectoryUser> allGroups = listAllGroups(connection, throwExceptions);
        for(DirectoryUser du : allGroups) {
            if(!(du instanceof AzureAdDirectoryServiceGroup)) {
                continue;
            }
            AzureAdDirectoryServiceGroup azureAdDirectoryServiceGroup = (AzureAdDirectoryServiceGroup) du;
            // Example: if the user's ids are {a, b} and the known groups have external ids a and
            // c, only group a is returned.
            if(allPossibleGroupMemberships.contains(azureAdDirectoryServiceGroup.getExternalGroupId(connection))) {
                filteredResult.add(du);
            }
        }
        
        return filteredResult;
    }

    /**
     * @param userName
     * @return The group IDs the user is member of
     * @throws ServiceException
     * @throws ParseException 
     */
    @SuppressWarnings("unchecked")
    public Set<String> getUserGroupIds(String userName) throws ServiceException, ParseException {
        // The key includes the provider name, so providers that see the same user name keep
        // separate entries. If the inherited cache is null, every call queries the client.
        final String key = ResultCache.buildCacheKey(new Object[] {getName(), "userMemberGroups", userName});
        if(cache != null && cache.containsKey(key)) {
            // The unchecked cast holds because this method stores only Set<String> values under
            // keys built this way.
            return (Set<String>) cache.get((Object) key);
        }
        
        AzureGroupChecker client = null;
        // There is no app-client fallback here, unlike resolveGraphClient.
        if(this.session != null) {
            client = this.session.getServerContext();
        }
        
        if(client == null) {
            Log.info("No graph api client is available, the current used might not have logged in via azure ad");
            // The empty set is not cached, so a later call made with a session client retries the
            // lookup.
            return Collections.emptySet();
        }
        
        final String[] usersGroups = client.getMemberGroupIds(userName);
        
        // Copied into a HashSet so that contains is a hash lookup; duplicate ids from the client
        // collapse into one entry.
        final HashSet<String> groups = new HashSet<>(Arrays.asList(usersGroups));
        
        if(cache != null) {
            cache.put(key, groups);
        }
        
        return groups;
    }

    @Override
    public boolean isMemberOfAnyGroup(final String userName, final String userDN, final Set<DirectoryUser> directoryUsers,
            final InetAddress clientIP, final List<UserGroupIpRange> ipRanges,
            final Connection connection, final boolean throwExceptions)
            throws ServiceException {
        // Null or empty input is decided before any graph lookup.
        if(directoryUsers == null || directoryUsers.isEmpty()) {
            Log.debug("No user groups were given, so user with name "+userName+" is not a member of the empty user group set.");
            return false;
        }
        
        try {
            final Set<String> userGroups = getUserGroupIds(userName);
            
            for(final DirectoryUser directoryUser: directoryUsers) {
                // The cast assumes every given DirectoryUser is an Azure group; any other type
                // throws ClassCastException, which the catch below does not handle.
                final AzureAdDirectoryServiceGroup directoryServiceGroup = (AzureAdDirectoryServiceGroup) directoryUser;
                directoryServiceGroup.getExternalGroupId(connection);

                if (userGroups.contains(directoryServiceGroup.getDisplayName())) {
                    // The first matching group that also allows the client address ends the loop
                    // with true; a match rejected by the IP ranges is only logged, and the loop
                    // goes on.
                    if (directoryServiceGroup.isAddressAllowed(clientIP,
                            ipRanges)) {
                        return true;
                    } else {
                        Log.debug("User " + userName + ", userGroup "
                                + directoryServiceGroup.getDisplayName()
                                + ", org "
                                + this.orgId
                                + " would have been a member of the group, but will be ignored because of the client's IP address.");
                    }
                }
            }
            Log.debug("User " + userName
                    + " is member of the following user groups " + userGroups
                    + " but only the following groups were checked: "
                    + directoryUsers);
            return false;
        } catch (ServiceException | ParseException e) {
            Log.error(e);
            
            if(throwExceptions) {
                throw new ServiceException("Error while checking group membership. Reason: "+e.getLocalizedMessage(), e);
            }
        }
        return false;
    }
    
    @Override
    public AzureAdDirectoryService clone() {
        // The copy shares the same provider object and session reference; its cached hash starts
        // at 0 and is recomputed on demand.
        return new AzureAdDirectoryService(this.provider, this.orgId, this.identityProvider, this.session);
    }

	@Override
	public String getBaseDn() {
		// Always null for this directory type, so callers must handle a null base DN.
		return null;
	}
}
