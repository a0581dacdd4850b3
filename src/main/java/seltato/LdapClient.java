package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Client for one LDAP connection, over plain TCP ("ldap") or TLS ("ldaps"). All requests share one
 * socket stream and one message-ID counter, so the public request methods are synchronized to keep
 * a request and its responses from interleaving with another. Attribute and object-class names
 * come from two maps that callers can override, so the same code can follow a directory with a
 * different schema.
 */
public class LdapClient
{
    /**
     * These are the attributes requested from the root entry. Only defaultNamingContext is
     * returned, and the rest are only logged.
     */
    private static final String[] attributeNames = new String[]{"subschemaSubentry", "namingContexts",
        "supportedExtension", "supportedFeatures", "supportedControl", "supportedSASLMechanisms",
        "supportedLDAPVersion", "altServer", "defaultNamingContext", "vendorName",
        "vendorVersion", "ibmdirectoryversion"};

    private int messageId;

    private ConfigLookup ldapUrl;

    private Socket socket;

    private Date lastUsed;

    private InputStream inputStream;

    private OutputStream outputStream;

    private Thread autoCloseThread;

    private Map<String, String> userAttributeNames;

    private Map<String, String> objectClassNames;

    private boolean decodeBinaryAttributes;

    public LdapClient(ConfigLookup url, boolean decodeBinaryAttributes, TlsClientContextProvider clientTlsContext)
        throws IOException
    {
        this(url, decodeBinaryAttributes, clientTlsContext, null, null);
    }

    public LdapClient(ConfigLookup ldapUrl, boolean decodeBinaryAttributes,
        TlsClientContextProvider clientTlsContext, Map<String, String> userAttributeNames,
        Map<String, String> objectClassNames)
        throws IOException
    {
        // The check runs before any connection is opened, and so does the protocol check below.
        // For a URL that is not "ldap" or "ldaps" (ignoring case), no socket is created.
        Objects.requireNonNull(ldapUrl,
            "Cannot initiate an LDAP client since the URL is null.");
        this.ldapUrl = ldapUrl;
        // Open a TCP/IP connection to the LDAP server.
        boolean useSsl = ldapUrl.getProtocol().equalsIgnoreCase("ldaps");
        if(!useSsl && !ldapUrl.getProtocol().equalsIgnoreCase("ldap")){
            throw new IOException("Unknown protocol '" + ldapUrl.getProtocol() + "' in LDAP URL '" + ldapUrl
                + "'.");
        }
        try
        {
            if(useSsl)
            {
                // A TLS context provider is needed only for "ldaps". For "ldap" it may be null.
                Objects.requireNonNull(clientTlsContext,
                    "Cannot initiate an LDAPS client since the TLS client context provider is null.");
                socket = new LdapSslSocket(clientTlsContext.getKeyManagers(),
                    clientTlsContext.getTrustManagers(),
                    clientTlsContext.getProtocols(), ldapUrl.getHost(), ldapUrl.getPort(), false, ldapUrl.getHost());
            }
            else
            {
                socket = SocketConnector.connect(ldapUrl.getHost(),
                    ldapUrl.getPort(), true, 20000);
            }
        }
        catch(Exception ex)
        {
            // Any connection failure comes out as an IOException that carries the host, the port
            // and the original message.
            Log.exception(ex);
            throw new IOException("Connection to LDAP server " + ldapUrl.getHost()
                + ":" + ldapUrl.getPort() + " failed: " + ex.getMessage());
        }
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
        lastUsed = new Date();
        this.decodeBinaryAttributes = decodeBinaryAttributes;
        // Initialize the user attribute names.
        this.userAttributeNames = new HashMap<String, String>();
        this.userAttributeNames.put("memberOf", "memberOf");
        this.userAttributeNames.put("member", "member");
        this.userAttributeNames.put("userGroupCN", "cn");
        this.userAttributeNames.put("ou", "ou");
        this.userAttributeNames.put("sAMAccountName", "sAMAccountName");
        this.userAttributeNames.put("distinguishedName", "distinguishedName");
        this.userAttributeNames.put("objectSid", "objectSid");
        // The defaults come first. Entries from the caller replace them, and a null or empty value
        // keeps the default. Keys without a default, such as "mail", "givenName" or "sn", exist
        // only when the caller supplies them.
        if(userAttributeNames != null)
        {
            // Override the attribute names.
            userAttributeNames.forEach((k, v) -> {
                if(!StringUtils.isNullOrEmpty(v))
                {
                    this.userAttributeNames.put(k, v);
                }
            });
        }
        // Initialize the object classes.
        this.objectClassNames = new HashMap<String, String>();
        this.objectClassNames.put("group", "group");
        this.objectClassNames.put("user", "user");
        this.objectClassNames.put("person", "person");
        this.objectClassNames.put("computer", "computer");
        this.objectClassNames.put("organizationalUnit", "organizationalUnit");
        // This follows the same override rule as for the attribute names: a null or empty value
        // keeps the default class name.
        if(objectClassNames != null)
        {
            // Override the names of the object classes.
            objectClassNames.forEach((k, v) -> {
                if(!StringUtils.isNullOrEmpty(v))
                {
                    this.objectClassNames.put(k, v);
                }
            });
        }
        // Create the auto-close thread.
        autoCloseThread = new Thread(() -> {
            try
            {
                do
                {
                    // Wait one minute.
                    Thread.sleep(60000); // milliseconds
                    // Close the connection if the connection has been idle
                    // longer than 5 minutes.
                }
                while(new Date().getTime() - lastUsed.getTime() <= 300000);
                // close() is synchronized, so it waits until any running request on this
                // connection has finished.
                close();
            }
            catch(InterruptedException e)
            {}
        });
        autoCloseThread.setName("LDAP-Client-Autoclosing-Thread-"
            + ThreadIds.of(autoCloseThread) + ">"
            + ThreadIds.current());
        // Daemon, so an open client does not keep the JVM alive.
        autoCloseThread.setDaemon(true);
        autoCloseThread.start();
    }

    /**
     * @return the defaultNamingContext attribute retrieved from the LDAP
     * server.
     */
    public String getDefaultNamingContext()
        throws ServiceException
    {
        String modifiedAttributeName = "defaultNamingContext";
        // The empty base DN with scope 0 reads the root entry of the server. If several entries
        // carry defaultNamingContext, the last value read wins. Returns null when no entry carries
        // it.
        List<SearchResultEntry> results = search("", attributeNames, 0, 0, 0);
        String result = null;
        for(SearchResultEntry searchResult: results)
        {
            for(String attributeName: searchResult.getAttributeNames())
            {
                String attributeValue = searchResult.getAttributeValue(attributeName);
                Log.finer("LDAP server attribute '" + attributeName
                    + "' = '" + attributeValue + "'.");
                if(modifiedAttributeName.equals(attributeName))
                {
                    result = attributeValue;
                    Log.info("This LDAP server is responsible for the domain '" + result + "'.");
                }
            }
        }
        return result;
    }

    /**
     * @param userBaseDn
     * Base DN for searching for user accounts.
     * @param personsOnly
     * True if only persons are counted.
     * @param isActive
     * True if only enabled user accounts are counted.
     * @return the number of user accounts.
     */
    public synchronized long countUsers(String userBaseDn, boolean personsOnly, boolean isActive)
        throws ServiceException, ParseException
    {
        // Counting goes through countEntries, which receives entries without their values.
        Log.info("Get number of users from LDAP with base DN '" + userBaseDn + "'. (personOnly=" + personsOnly + ", activeOnly=" + isActive + ")");
        // If personsOnly is true list only persons (exclude computer accounts).
        List<LdapFilter> filters = new ArrayList<LdapFilter>();
        filters.add(new EqualityFilter("objectClass", this.objectClassNames.get("user")));
        if(personsOnly)
        {
            filters.add(new EqualityFilter("objectClass", this.objectClassNames.get("person")));
        }
        if(isActive)
        {
            // A user account is active (enabled) if the flag 2 (ACCOUNTDISABLE) of the
            // userAccountControl value is not set.
            LdapFilter accountDisabledFilter = new EqualityFilter("userAccountControl:1.2.840.113556.1.4.803:", "2");
            // The NOT makes accounts without the disable bit count as active.
            filters.add(new NotFilter(accountDisabledFilter));
        }
        // Scope 2 searches the whole subtree. Both limits are 0, so the client sets no size or
        // time limit.
        return this.countEntries(userBaseDn, 2, 0, 0, filters);
    }

    /**
     * @param userBaseDn
     * Base DN for searching for user accounts.
     * @param filterString
     * A filter string that user names should match.
     * @param nameSearch
     * True if also the first name, the last name and the e-mail
     * address are examined.
     * @param exactMatch
     * True if the values have to match exactly, otherwise they have
     * to contain the filter string.
     * @return a list of all user accounts.
     * Each user account has a map of its attribute names and values.
     */
    public synchronized List<Map<String, List<byte[]>>> searchUsers(String userBaseDn, String filterString,
        boolean nameSearch, boolean exactMatch)
        throws ServiceException, ParseException
    {
        return this.searchPersons(userBaseDn, null, null, filterString, nameSearch, exactMatch);
    }

    /**
     * @param userBaseDn
     * Base DN for searching for user accounts.
     * @param filterString
     * A filter string that user names should match.
     * @param groupBaseDn
     * CN or DN of the group the users have to be members of.
     * @param nameSearch
     * True if also the first name, the last name and the e-mail
     * address are examined.
     * @param exactMatch
     * True if the values have to match exactly, otherwise they have
     * to contain the filter string.
     * @return a list of all user accounts.
     * Each user account has a map of its attribute names and values.
     */
    public synchronized List<Map<String, List<byte[]>>> searchUsersInGroup(String userBaseDn, String filterString,
        String groupBaseDn,
        boolean nameSearch, boolean exactMatch)
        throws ServiceException, ParseException
    {
        return searchPersons(userBaseDn, null, groupBaseDn, filterString, nameSearch, exactMatch);
    }

    /**
     * @param userBaseDn
     * Base DN for searching for user accounts.
     * @param nameSearch
     * True if also the first name and the last name is examined
     * wether it contains the filterString.
     * @return a list of all user accounts.
     * Each user account has a map of its attribute names and values.
     */
    public synchronized List<Map<String, List<byte[]>>> searchUsersByName(String userBaseDn,
        String filterString, boolean nameSearch)
        throws ServiceException, ParseException
    {
        return searchUsers(userBaseDn, filterString, nameSearch, false);
    }

    /**
     * @param userBaseDn
     * Base DN for searching for user accounts.
     * @return a list of all user accounts.
     * Each user account has a map of its attribute names and values.
     */
    public synchronized List<Map<String, List<byte[]>>> searchAllUsers(String userBaseDn)
        throws ServiceException, ParseException
    {
        return searchPersonsUnflagged(userBaseDn, null, null,
            null, false);
    }

    /**
     * @param userBaseDn
     * Base DN for searching for user accounts.
     * @param ouDn
     * Name or DN of the organizational unit used as user base DN.
     * @param groupDn
     * CN or DN of the group the users have to be members of.
     * @return a list of all user accounts.
     * Each user account has a map of its attribute names and values.
     */
    public synchronized List<Map<String, List<byte[]>>> searchUsersMatching(String userBaseDn,
        String ouDn, String groupDn)
        throws ServiceException, ParseException
    {
        return searchPersonsUnflagged(userBaseDn, ouDn, groupDn, null, false);
    }

    /**
     * @param userBaseDn
     * Base DN for searching for user accounts.
     * @param ouDn
     * Name or DN of the organizational unit used as user base DN.
     * @param groupDn
     * CN or DN of the group the users have to be members of.
     * @param filterString
     * A filter string that user names should match.
     * @param nameSearch
     * True if also the first name, the last name and the e-mail
     * address are examined.
     * @param exactMatch
     * True if the values have to match exactly, otherwise they have
     * to contain the filter string.
     * @return a list of all user accounts.
     * Each user account has a map of its attribute names and values.
     */
    private final synchronized List<Map<String, List<byte[]>>> searchPersons(String userBaseDn, String ouDn, String groupDn,
        String filterString, boolean nameSearch, boolean exactMatch)
        throws ServiceException, ParseException
    {
        List<LdapFilter> filters = new ArrayList<LdapFilter>();
        // Filter for persons.
        filters.add(new EqualityFilter("objectClass", this.objectClassNames.get("person")));
        if(ouDn != null)
        {
            // Check whether the OU DN is usable as base DN or whether this
            // is just an OU name that needs to be translated into an OU DN.
            if(!ouDn.toLowerCase().endsWith(userBaseDn.toLowerCase()))
            {
                SearchResultEntry entry = findOrganizationalUnit(userBaseDn, ouDn);
                if(entry == null)
                {
                    throw new ServiceException("Organizational unit '" + ouDn + "' not found in base DN '"
                        + userBaseDn + "'.");
                }
                ouDn = entry.getAttributeValue("distinguishedName");
            }
            Log.finer("Use organizational unit '" + ouDn + " as user base DN. (former userBaseDN was '" + userBaseDn + "')");
            // The OU replaces the base DN before the group is resolved, so a group given by name
            // is then looked up inside the OU.
            userBaseDn = ouDn;
        }
        if(groupDn != null)
        {
            // This follows the same rule as for the OU: a value ending with the current base DN is
            // used as a DN, and anything else is looked up as a group CN.
            if(!groupDn.toLowerCase().endsWith(userBaseDn.toLowerCase()))
            {
                SearchResultEntry usergroup = findUsergroup(userBaseDn, groupDn);
                if(usergroup == null)
                {
                    throw new ServiceException("Usergroup '" + groupDn + "' not found in base DN '"
                        + userBaseDn + "'.");
                }
                groupDn = usergroup.getAttributeValue("distinguishedName");
            }
            filters.add(new EqualityFilter(userAttributeNames.get("memberOf"), groupDn));
        }
        // Only filter for the user name if the filter string is not empty.
        if(!StringUtils.isNullOrEmpty(filterString))
        {
            List<LdapFilter> nameFilters = new ArrayList<LdapFilter>();
            if(exactMatch)
            {
                nameFilters.add(new EqualityFilter(userAttributeNames.get("sAMAccountName"), filterString));
                if(nameSearch)
                {
                    AndFilter fullNameFilter = buildNameFilter(filterString);
                    if(null != fullNameFilter)
                    {
                        nameFilters.add(fullNameFilter);
                    }
                    // An e-mail filter is added only when the caller mapped "mail" in
                    // userAttributeNames, because there is no default for it.
                    if(userAttributeNames.get("mail") != null)
                    {
                        nameFilters.add(new EqualityFilter(userAttributeNames.get("mail"), filterString));
                    }
                }
            }
            else
            {
                nameFilters.add(new SubstringFilter(
                    userAttributeNames.get("sAMAccountName"),
                    filterString));
                if(nameSearch)
                {
                    // Examine first and last name containing the filter-string.
                    nameFilters.add(new SubstringFilter(
                        "givenName", filterString));
                    nameFilters.add(new SubstringFilter(
                        "sn", filterString));
                    // Also examine e-mail addresses.
                    nameFilters.add(new SubstringFilter(
                        "mail", filterString));
                }
            }
            // Several name filters are grouped into one AndFilter, which becomes a single entry in
            // the outer list. The entries of that list are combined with AND.
            if(nameFilters.size() > 1)
            {
                AndFilter fullFilter = new AndFilter();
                for(LdapFilter nameFilter: nameFilters)
                {
                    fullFilter.add(nameFilter);
                }
                filters.add(fullFilter);
            }
            else
            {
                // Use the only filter as it is.
                filters.add(nameFilters.get(0));
            }
        }
        // attributesToGet null returns all attributes. Each entry becomes a map from attribute
        // name to raw value bytes.
        String[] attributesToGet = null;
        int resultLimit = 0; // no size limit
        int maxSearchSecs = 30;
        boolean typesOnly = false;
        List<Map<String, List<byte[]>>> resultList = new LinkedList<Map<String, List<byte[]>>>();
        List<SearchResultEntry> entries = doSearch(userBaseDn, attributesToGet, 2, resultLimit, maxSearchSecs, typesOnly, filters);
        for(SearchResultEntry entry: entries)
        {
            Map<String, List<byte[]>> attributes = new HashMap<String, List<byte[]>>();
            for(String attributeName: entry.getAttributeNames())
            {
                List<byte[]> attributeValues = entry.getAttributeValues(attributeName);
                attributes.put(attributeName, attributeValues);
            }
            resultList.add(attributes);
        }
        return resultList;
    }

    /**
     * @param filterString
     * A full name whose words are split into first name and last name
     * at each space.
     * @return the name filter or null if the filter string contains no space.
     * @throws ParseException
     */
    private final AndFilter buildNameFilter(String filterString)
        throws ParseException
    {
        AndFilter nameFilter = null;
        String[] filterParts = filterString.split(" ");
        if(filterParts.length > 1)
        {
            nameFilter = new AndFilter();
            int numberOfAndAttributes = 1;
            // The loop starts at 1, so the first-name part always holds at least one word.
            for(int spaceIndex = numberOfAndAttributes; spaceIndex < filterParts.length; spaceIndex++)
            {
                // One alternative of first name and last name for each split position.
                OrFilter firstNameAndLastNameFilter = new OrFilter();
                String firstNameFilterPart = "";
                String lastNameFilterPart = "";
                for(int beforeIndex = 0; beforeIndex < filterParts.length; beforeIndex++)
                {
                    if(beforeIndex < spaceIndex)
                    {
                        firstNameFilterPart = firstNameFilterPart + " " + filterParts[beforeIndex];
                    }
                    else
                    {
                        lastNameFilterPart = lastNameFilterPart + " " + filterParts[beforeIndex];
                    }
                }
                // Concatenation starts with a leading space, and trim() removes it.
                firstNameFilterPart = firstNameFilterPart.trim();
                lastNameFilterPart = lastNameFilterPart.trim();
                firstNameAndLastNameFilter.add(new EqualityFilter(userAttributeNames.getOrDefault("givenName", "givenName"),
                    firstNameFilterPart));
                firstNameAndLastNameFilter.add(new EqualityFilter(userAttributeNames.getOrDefault("sn", "sn"),
                    lastNameFilterPart));
                nameFilter.add(firstNameAndLastNameFilter);
            }
        }
        return nameFilter;
    }

    private final synchronized List<Map<String, List<byte[]>>> searchPersonsUnflagged(String userBaseDn, String ouDn,
        String groupDn, String filterString,
        boolean nameSearch)
        throws ServiceException, ParseException
    {
        return searchPersons(userBaseDn, ouDn, groupDn, filterString,
            nameSearch, false);
    }

    /**
     * @param userBaseDn
     * Base DN for searching for the organizational unit.
     * @param ouName
     * Name of organizational unit to be searched for.
     * @return searchResultEntry
     */
    private final SearchResultEntry findOrganizationalUnit(String userBaseDn, String ouName)
        throws ServiceException, ParseException
    {
        Log.info("Get organizational unit '" + ouName + "' from LDAP with base DN '" + userBaseDn
            + "'.");
        List<LdapFilter> searchFilters = new ArrayList<LdapFilter>();
        // The OU is matched by its exact name, and only the first entry is requested. Returns null
        // when none is found.
        searchFilters.add(new EqualityFilter("objectClass", this.objectClassNames.get("organizationalUnit")));
        searchFilters.add(new EqualityFilter(this.userAttributeNames.get("ou"), ouName));
        int resultLimit = 1;
        int maxSearchSecs = 30;
        boolean typesOnly = false;
        List<SearchResultEntry> searchResults = doSearch(userBaseDn,
            new String[]{"*"},
            2,
            resultLimit,
            maxSearchSecs,
            typesOnly,
            searchFilters);
        if(searchResults != null && !searchResults.isEmpty())
        {
            return searchResults.get(0);
        }
        return null;
    }

    /**
     * @param userBaseDn
     * Base DN for searching for the organizational units.
     * @return the sorted names of the organizational units.
     */
    public synchronized List<String> getOrganizationalUnits(String userBaseDn)
        throws ServiceException, ParseException
    {
        Log.info("Get organizational units from LDAP with base DN '" + userBaseDn + "'.");
        List<LdapFilter> searchFilters = Collections.singletonList(
            new EqualityFilter("objectClass", this.objectClassNames.get("organizationalUnit")));
        int resultLimit = 0; // No size limit.
        int maxSearchSecs = 30;
        boolean typesOnly = false;
        List<SearchResultEntry> searchResults = doSearch(userBaseDn,
            new String[]{"*"},
            2,
            resultLimit,
            maxSearchSecs,
            typesOnly,
            searchFilters);
        // Only the first "ou" value of each entry is used, and entries without it are skipped.
        // Sorting uses String order, which is case-sensitive.
        List<String> ouNames = new ArrayList<String>();
        for(SearchResultEntry resultEntry: searchResults)
        {
            List<byte[]> ouNameValues = resultEntry.getAttributeValues(userAttributeNames.get("ou"));
            if(ouNameValues != null && !ouNameValues.isEmpty())
            {
                ouNames.add(new String(ouNameValues.get(0), StandardCharsets.UTF_8));
            }
        }
        Collections.sort(ouNames);
        return Collections.unmodifiableList(ouNames);
    }

    /**
     * @param groupBaseDn
     * Base DN for searching for usergroups.
     * @return a list of all usergroups.
     * Each usergroup has a map of its attribute names and values.
     */
    public synchronized List<Map<String, List<byte[]>>> searchGroups(
        String groupBaseDn, boolean excludeBuiltinGroups)
        throws ServiceException, ParseException
    {
        LdapFilter groupFilter = null;
        return searchGroupsWithFilter(groupBaseDn, excludeBuiltinGroups, groupFilter);
    }

    /**
     * @param groupBaseDn
     * Base DN for searching for usergroups.
     * @return a list of the usergroups with the given CN.
     * Each usergroup has a map of its attribute names and values.
     */
    public synchronized List<Map<String, List<byte[]>>> searchGroupsByCn(
        String groupBaseDn, boolean excludeBuiltinGroups, String cnFilter)
        throws ServiceException, ParseException
    {
        LdapFilter groupFilter = new EqualityFilter(userAttributeNames.get("userGroupCN"), cnFilter);
        return searchGroupsWithFilter(groupBaseDn, excludeBuiltinGroups, groupFilter);
    }

    /**
     * @param groupBaseDn
     * Base DN for searching for usergroups.
     * @return a list of the usergroups whose CN contains the filter.
     * Each usergroup has a map of its attribute names and values.
     */
    public synchronized List<Map<String, List<byte[]>>> searchGroupsByCnContaining(
        String groupBaseDn, boolean excludeBuiltinGroups, String cnFilter)
        throws ServiceException, ParseException
    {
        LdapFilter groupFilter = new SubstringFilter(userAttributeNames.get("userGroupCN"), cnFilter);
        return searchGroupsWithFilter(groupBaseDn, excludeBuiltinGroups, groupFilter);
    }

    /**
     * @param groupBaseDn
     * Base DN for searching for organizational units.
     * @return a list of the organizational units whose name contains the given name.
     * Each organizational unit has a map of its attribute names and values.
     */
    public synchronized List<Map<String, List<byte[]>>> searchGroupsInOrganizationalUnit(
        String groupBaseDn, String organizationalUnitName)
        throws ServiceException, ParseException
    {
        // The name is used as it is in a substring filter.
        LdapFilter organizationalUnitFilter = new SubstringFilter(userAttributeNames.get("ou"),
            organizationalUnitName);
        return searchOrganizationalUnits(groupBaseDn, organizationalUnitFilter);
    }

    /**
     * @param groupBaseDn
     * Base DN for searching for usergroups.
     * @param excludeBuiltinGroups
     * @param usergroupFilter
     * An additional filter for the usergroups. Can be null.
     * @return a list of all usergroups.
     * Each usergroup has a map of its attribute names and values.
     */
    public synchronized List<Map<String, List<byte[]>>> searchGroupsWithFilter(
        String groupBaseDn, boolean excludeBuiltinGroups, LdapFilter usergroupFilter)
        throws ServiceException, ParseException
    {
        Log.info("Get usergroups from LDAP with base DN '" + groupBaseDn + "'.");
        List<LdapFilter> filters = new ArrayList<LdapFilter>();
        // Filter for groups.
        filters.add(new EqualityFilter("objectClass",
            this.objectClassNames.get("group")));
        if(usergroupFilter != null)
        {
            // Add filter for the usergroup.
            filters.add(usergroupFilter);
        }
        // Built-in groups are excluded by two objectClass values.
        if(excludeBuiltinGroups)
        {
            // Exclude objectclass builtinDomain.
            filters.add(new NotFilter(new EqualityFilter("objectClass",
                "builtinDomain")));
            filters.add(new NotFilter(new EqualityFilter("objectClass",
                "Builtin")));
        }
        int resultLimit = 0; // No size limit.
        int maxSearchSecs = 30;
        boolean typesOnly = false;
        List<SearchResultEntry> searchResults = doSearch(groupBaseDn,
            null,
            2,
            resultLimit,
            maxSearchSecs,
            typesOnly,
            filters);
        List<Map<String, List<byte[]>>> listOfUsergroups = new LinkedList<Map<String, List<byte[]>>>();
        for(SearchResultEntry entry: searchResults)
        {
            Map<String, List<byte[]>> attributeMap = new HashMap<String, List<byte[]>>();
            for(String attributeName: entry.getAttributeNames())
            {
                List<byte[]> attributeValues = entry.getAttributeValues(attributeName);
                attributeMap.put(attributeName, attributeValues);
            }
            listOfUsergroups.add(attributeMap);
        }
        return listOfUsergroups;
    }

    /**
     * @param ouBaseDn
     * Base DN for searching for organizational units.
     * @return a list of all organizational units.
     * Each organizational unit has a map of its attribute names and values.
     */
    public synchronized List<Map<String, List<byte[]>>> searchOrganizationalUnits(
        String ouBaseDn, LdapFilter ouFilter)
        throws ServiceException, ParseException
    {
        Log.info("Get organizational units from LDAP with base DN '" + ouBaseDn + "'.");
        List<LdapFilter> filters = new ArrayList<LdapFilter>();
        // Filter for organizational units.
        filters.add(new EqualityFilter("objectClass",
            this.objectClassNames.get("organizationalUnit")));
        if(ouFilter != null)
        {
            // Add the additional filter.
            filters.add(ouFilter);
        }
        int resultLimit = 0; // No size limit.
        int maxSearchSecs = 30;
        boolean typesOnly = false;
        List<SearchResultEntry> searchResults = doSearch(ouBaseDn,
            null,
            2,
            resultLimit,
            maxSearchSecs,
            typesOnly,
            filters);
        List<Map<String, List<byte[]>>> listOfUsergroups = new LinkedList<Map<String, List<byte[]>>>();
        for(SearchResultEntry entry: searchResults)
        {
            Map<String, List<byte[]>> attributeMap = new HashMap<String, List<byte[]>>();
            for(String attributeName: entry.getAttributeNames())
            {
                List<byte[]> attributeValues = entry.getAttributeValues(attributeName);
                attributeMap.put(attributeName, attributeValues);
            }
            listOfUsergroups.add(attributeMap);
        }
        return listOfUsergroups;
    }

    /**
     * @param usergroupBaseDn
     * Base DN for searching for usergroups.
     * @param excludeBuiltinGroups
     * @return the list of names of the usergroups.
     */
    public synchronized List<String> getUsergroupNames(String usergroupBaseDn,
        boolean excludeBuiltinGroups)
        throws ServiceException, ParseException
    {
        return getUsergroupNamesByAttribute(usergroupBaseDn, userAttributeNames.get("userGroupCN"), excludeBuiltinGroups);
    }

    /**
     * @param usergroupBaseDn
     * Base DN for searching for usergroups.
     * @param excludeBuiltinGroups
     * @param name
     * Attribute whose values are used as usergroup names.
     * @return the list of names of the usergroups.
     */
    public synchronized List<String> getUsergroupNamesByAttribute(
        String usergroupBaseDn, String name, boolean excludeBuiltinGroups)
        throws ServiceException, ParseException
    {
        Log.info("Get usergroups names from LDAP with base DN '" + usergroupBaseDn
            + "'. Use attribute '" + name + "' as usergroup name.");
        List<Map<String, List<byte[]>>> listOfUsergroups = searchGroups(usergroupBaseDn,
            excludeBuiltinGroups);
        // Each group contributes the first value of the attribute, and groups without it are
        // skipped. The list keeps the server's order.
        List<String> listOfUsergroupNames = new ArrayList<String>();
        for(Map<String, List<byte[]>> attributes: listOfUsergroups)
        {
            List<byte[]> usergroupNameBytes = attributes.get(name);
            if(usergroupNameBytes != null && !usergroupNameBytes.isEmpty())
            {
                String usergroupName = new String(usergroupNameBytes.get(0), StandardCharsets.UTF_8);
                listOfUsergroupNames.add(usergroupName);
            }
        }
        return Collections.unmodifiableList(listOfUsergroupNames);
    }

    /**
     * @param usergroupBaseDn
     * Base DN for searching for usergroups.
     * @param cn
     * CN of the usergroup to be searched for.
     * @return searchResultEntry
     */
    private final SearchResultEntry findUsergroup(String usergroupBaseDn, String cn)
        throws ServiceException, ParseException
    {
        Log.info("Get usergroup '" + cn + "' from LDAP with base DN '"
            + usergroupBaseDn + "'.");
        List<LdapFilter> searchFilters = new ArrayList<LdapFilter>();
        // The group is matched by its exact CN, and only the first entry is requested. Returns
        // null when none is found.
        searchFilters.add(new EqualityFilter("objectClass", this.objectClassNames.get("group")));
        searchFilters.add(new EqualityFilter(userAttributeNames.get("userGroupCN"), cn));
        int resultLimit = 1;
        int maxSearchSecs = 30;
        boolean typesOnly = false;
        List<SearchResultEntry> searchResults = doSearch(usergroupBaseDn,
            new String[]{"*"},
            2,
            resultLimit,
            maxSearchSecs,
            typesOnly,
            searchFilters);
        if(searchResults != null && !searchResults.isEmpty())
        {
            return searchResults.get(0);
        }
        return null;
    }

    public synchronized List<String> getUsergroupsOfUser(String userBaseDn, String usergroupBaseDn,
        String userName, boolean returnNamesOnly, int nestingLevels, Directory ldapCache)
        throws ServiceException, ParseException
    {
        Log.info("Get usergroups the user '" + userName + "' is member of within user base DN '" + userBaseDn + "'.");
        // Get a list of all usergroups to which a user is
        // directly a member with its CN or DN.
        LdapFilter objectClassFilter = new EqualityFilter("objectClass", this.objectClassNames.get("user"));
        LdapFilter userNameFilter = new EqualityFilter(this.userAttributeNames.get("sAMAccountName"), userName);
        List<LdapFilter> searchFilters = new ArrayList<LdapFilter>();
        searchFilters.add(objectClassFilter);
        searchFilters.add(userNameFilter);
        List<String> userGroupNames = new ArrayList<String>();
        // Search the distinguished names of all groups of which the user is a direct member.
        List<String> directUserGroupDns = searchAttribute(userBaseDn,
            searchFilters,
            userAttributeNames.get("memberOf"));
        if(directUserGroupDns != null)
        {
            String userGroupCnAttributeName = userAttributeNames.get("userGroupCN");
            String distinguishedNameAttributeName = userAttributeNames.get("distinguishedName");
            for(String directUserGroupDn: directUserGroupDns)
            {
                // With nesting, each direct group is read again to get its CN and the groups that
                // hold it. Those groups are then followed up with one level fewer.
                if(nestingLevels > 0)
                {
                    // Get the CN and the DNs of the groups that hold it for each group.
                    LdapFilter userGroupObjectClassFilter = new EqualityFilter("objectClass", this.objectClassNames.get("group"));
                    LdapFilter userGroupDnFilter = new EqualityFilter(distinguishedNameAttributeName,
                        directUserGroupDn);
                    List<LdapFilter> userGroupFilters = new ArrayList<LdapFilter>();
                    userGroupFilters.add(userGroupObjectClassFilter);
                    userGroupFilters.add(userGroupDnFilter);
                    Map<String, List<String>> searchAttributes = searchAttributes(
                        usergroupBaseDn,
                        userGroupFilters,
                        new String[]{userGroupCnAttributeName,
                            userAttributeNames.get("memberOf")});
                    List<String> userGroupCnValues;
                    if(returnNamesOnly)
                    {
                        // Get the CN of the directUserGroup.
                        userGroupCnValues = searchAttributes.get(userGroupCnAttributeName);
                        if(userGroupCnValues != null)
                        {
                            userGroupNames.addAll(userGroupCnValues);
                        }
                    }
                    else
                    {
                        userGroupNames.add(directUserGroupDn);
                    }
                    // Get the optional DNs of the groups that hold this usergroup.
                    List<String> userGroupMemberValues = searchAttributes.get(userAttributeNames.get("memberOf"));
                    if(!CollectionHelpers.isEmpty(userGroupMemberValues))
                    {
                        Collection<String> memberUserGroupDns;
                        if(nestingLevels < 1)
                        {
                            // No further nesting has to be followed.
                            memberUserGroupDns = userGroupMemberValues;
                        }
                        else
                        {
                            // Get the DNs of the holding user-groups recursively.
                            memberUserGroupDns
                                = getParentGroupsOfObjects(userGroupMemberValues,
                                nestingLevels - 1);
                        }
                        if(memberUserGroupDns != null)
                        {
                            if(returnNamesOnly)
                            {
                                // Get the CNs of the nested user groups.
                                for(String memberUserGroupDn: memberUserGroupDns)
                                {
                                    // Each CN needs one more search. lookupUsergroupName throws
                                    // unless the group has exactly one CN.
                                    String nestedUserGroupCn = lookupUsergroupName(memberUserGroupDn);
                                    if(nestedUserGroupCn != null)
                                    {
                                        userGroupNames.add(nestedUserGroupCn);
                                    }
                                }
                            }
                            else
                            {
                                // Use the distinguished names for the user object.
                                userGroupNames.addAll(memberUserGroupDns);
                            }
                        }
                    }
                }
                else
                {
                    if(returnNamesOnly)
                    {
                        // Return only CNs and no DNs.
                        String userGroupCn = lookupUsergroupName(directUserGroupDn);
                        if(userGroupCn != null)
                        {
                            userGroupNames.add(userGroupCn);
                        }
                    }
                    else
                    {
                        userGroupNames.add(directUserGroupDn);
                    }
                }
            }
        }
        return userGroupNames;
    }

    /**
     * @return the given group DNs and, up to nestingLevels levels above them, the DNs of the
     * groups that hold them.
     */
    private final Collection<String> getParentGroupsOfObjects(List<String> userGroupDns, int nestingLevels)
        throws ServiceException, ParseException
    {
        Set<String> parentDnSet = new HashSet<String>(userGroupDns);
        if(nestingLevels > 0)
        {
            for(String userGroupDn: userGroupDns)
            {
                parentDnSet.addAll(getParentGroupsOfObjects(findGroupAttribute(userGroupDn,
                    userAttributeNames.get("distinguishedName"), userGroupDn,
                    userAttributeNames.get("memberOf")), nestingLevels - 1));
            }
        }
        return parentDnSet;
    }

    /**
     * Escapes a value for use inside a DN. Backslashes are doubled first. If this step ran later,
     * it would also double the backslashes added below. Each leading and trailing space becomes "\
     * ", and the inner text is copied trimmed. For example, "  a b " becomes "\ \ a b\ ". The
     * escapes added here contain only backslash and space, so the character replacements at the
     * end never touch them. An empty value gives an empty result.
     */
    private static String escapeDnValue(String dnValue)
    {
        StringBuilder sb = new StringBuilder();
        dnValue = dnValue.replace("\\", "\\\\");
        for(int i = 0; i < dnValue.length(); i++)
        {
            if(dnValue.charAt(i) == ' ')
            {
                sb.append("\\ ");
            }
            else
            {
                sb.append(dnValue.substring(i).trim());
                break;
            }
        }
        for(int i = dnValue.length() - 1; i >= 0; i--)
        {
            if(dnValue.charAt(i) == ' ')
            {
                sb.append("\\ ");
            }
            else
            {
                break;
            }
        }
        // Each of these characters gets a preceding backslash. For example, "Sales, EU" becomes
        // "Sales\, EU".
        return sb.toString()
            .replace(",", "\\,")
            .replace("#", "\\#")
            .replace("+", "\\+")
            .replace("<", "\\<")
            .replace(">", "\\>")
            .replace(";", "\\;")
            .replace("\"", "\\\"")
            .replace("=", "\\=");
    }

    /**
     * @param usergroupDn
     * DN of the user group.
     * @return the cn of the user group.
     * @throws ParseException
     */
    public String lookupUsergroupName(String usergroupDn)
        throws ServiceException, ParseException
    {
        String userGroupCnAttributeName = userAttributeNames.get("userGroupCN");
        String userGroupDnAttributeName = userAttributeNames.get("distinguishedName");
        Log.finer("Looking up the " + userGroupCnAttributeName
            + " of the user group with " + userGroupDnAttributeName
            + " '" + usergroupDn + "'");
        // The group's own DN is both the search base and the filter value.
        List<String> userGroupCNs = this.findGroupAttribute(usergroupDn,
            userGroupDnAttributeName,
            usergroupDn, userGroupCnAttributeName);
        // No CN and several CNs both end in a ServiceException.
        if(userGroupCNs.size() != 1)
        {
            throw new ServiceException("Found " + userGroupCNs.size()
                + " values of " + userGroupCnAttributeName
                + " for the user group with " + userGroupDnAttributeName
                + "  '" + usergroupDn + "' instead of 1.");
        }
        String userGroupCN = userGroupCNs.get(0);
        Log.finer("The " + userGroupCnAttributeName + " of the user group with " + userGroupDnAttributeName
            + " '" + usergroupDn + "' is '" + userGroupCN + "'.");
        return userGroupCN;
    }

    /**
     * @param usergroupBaseDn
     * The base DN to search
     * @param usergroupName
     * The CN or DN of the group.
     * @param usergroupNameIsCn
     * True if usergroupName is a CN otherwise its recognized as
     * a DN.
     * @param resolveMemberNames
     * True if the sAMAccountNames are returned, otherwhise the
     * DNs are returned.
     * @param nestingLevels
     * Maximum number of nested user groups to be included
     * 0 = no
     * 1 = only one nesting
     * 2-n = more nesting
     * @param getUsers
     * True if user members are returned, otherwise group members.
     * @return the members of the user group.
     */
    public synchronized Collection<String> getUsergroupMembers(String usergroupBaseDn,
        String usergroupName, boolean usergroupNameIsCn, boolean resolveMemberNames,
        int nestingLevels, boolean getUsers,
        Directory ldapCache)
        throws ServiceException, ParseException
    {
        Log.fine("Get " + (getUsers ? "user" : "group") + " members of LDAP usergroup '"
            + usergroupName + "' with base DN '" + usergroupBaseDn + "'.");
        String memberAttributeName = userAttributeNames.get("member");
        // Either the common name or the distinguished name can be used to identify the usergroup.
        String groupIdentifierAttributeName = userAttributeNames.get(
            usergroupNameIsCn ? "userGroupCN" : "distinguishedName");
        // Get the DNs of all usergroup members.
        List<String> memberDns = findGroupAttribute(usergroupBaseDn,
            groupIdentifierAttributeName,
            usergroupName,
            memberAttributeName);
        int nrOfDirectMembers;
        if(memberDns == null)
        {
            nrOfDirectMembers = 0;
        }
        else{
            nrOfDirectMembers = memberDns.size();
        }
        Log.finer("The " + nrOfDirectMembers + (getUsers ? " user" : " group")
            + " members of LDAP usergroup '" + usergroupName + "' with base DN '" + usergroupBaseDn
            + "' are: " + memberDns);
        // The distinguishedName of group members from a Windows Domain Controller can be something
        // like CN=S-1-5-21-...,CN=ForeignSecurityPrincipals,DC=...
        if(null != memberDns)
        {
            // Member DNs under CN=ForeignSecurityPrincipals are rewritten to the member's DN in
            // its own domain. For example,
            // "CN=S-1-5-21-1-2-3-1104,CN=ForeignSecurityPrincipals,DC=x" yields the SID
            // "S-1-5-21-1-2-3-1104" and the domain SID "S-1-5-21-1-2-3". ldapCache must not be
            // null when such members occur. If no client is found for that domain, the original DN
            // is kept.
            List<String> convertedMemberDns = new ArrayList<String>();
            for(String memberDn: memberDns)
            {
                int posCnForeignSecurityPrincipals
                    = memberDn.indexOf("CN=ForeignSecurityPrincipals");
                // The match must lie past index 0, because the SID part in front of it is needed.
                if(posCnForeignSecurityPrincipals > 0)
                {
                    // We have got a DN starting with 'CN=S-1-5'.
                    // Extract the stringified SID.
                    // I.e., strip the leading 'CN=' and the ',' before 'CN=ForeignSecurityPrincipals'.
                    if(memberDn.startsWith("CN="))
                    {
                        // This strips "CN=" (3 characters) and the comma that sits right before
                        // "CN=ForeignSecurityPrincipals".
                        String stringifiedFullSid
                            = memberDn.substring(3, posCnForeignSecurityPrincipals - 1);
                        // Split the SID into the domain SID and the user or group SID.
                        int posLastHyphen = stringifiedFullSid.lastIndexOf('-');
                        if(0 <= posLastHyphen)
                        {
                            if(posLastHyphen < stringifiedFullSid.length())
                            {
                                String domainSid = stringifiedFullSid.substring(0, posLastHyphen);
                                Log.finer("The foreign security principal SID='" + stringifiedFullSid
                                    + "' has to be looked up in the domain having the SID='" + domainSid + "'.");
                                Directory ldapClient = ldapCache.findGroup(domainSid);
                                if(null == ldapClient)
                                {
                                    Log.error("No LDAP connection configured to a Windows Domain Controller for the domain having SID '"
                                        + domainSid + "'. Hence cannot resolve the user group member '"
                                        + memberDn + "'.");
                                    convertedMemberDns.add(memberDn);
                                }
                                else
                                {
                                    String rewrittenMemberDn = ldapClient.getDnForObjectSid(stringifiedFullSid);
                                    convertedMemberDns.add(rewrittenMemberDn);
                                }
                            }
                            else{
                                Log.error("The foreign security principal SID='" + stringifiedFullSid
                                    + "' does not contain user/group part after the rightmost '-'.");
                                convertedMemberDns.add(memberDn);
                            }
                        }
                        else{
                            Log.error("The foreign security principal SID='" + stringifiedFullSid
                                + "' does not contain a '-' and thus cannot be split into domain SID and user/group SID.");
                            convertedMemberDns.add(memberDn);
                        }
                    }
                    else{
                        // A foreign principal that does not start with "CN=" is only logged and is
                        // left out of convertedMemberDns, so it drops out of the result.
                        Log.warn("The foreign security principal '" + memberDn + "' does not start with 'CN='.");
                    }
                }
                else{
                    // Nothing to convert.
                    convertedMemberDns.add(memberDn);
                }
            }
            memberDns = convertedMemberDns;
        }
        Collection<String> resolvedMemberDns;
        // At nestingLevels 0 the direct member DNs are returned as they are. Otherwise each member
        // is resolved with one level fewer. The result is then a set without duplicates, and its
        // order is not kept.
        if(nestingLevels > 0)
        {
            resolvedMemberDns
                = getMembersOfObjects(memberDns, objectClassNames.get(getUsers ? "user"
                    : "group"),
                ldapCache,
                nestingLevels - 1);
        }
        else{
            // No further nesting has to be followed.
            resolvedMemberDns = memberDns;
        }
        // Names are looked up under usergroupBaseDn. A member outside that base, or one without a
        // sAMAccountName, is returned by its DN instead.
        if(resolveMemberNames)
        {
            Log.finer("Will look up sAMAccountName for each distinguished name of user group members.");
            List<String> resolvedMemberNames = new ArrayList<String>(resolvedMemberDns.size());
            for(String memberDn: resolvedMemberDns)
            {
                // sAMAccountNames are used to identify the users.
                List<String> resolvedDn;
                if(getUsers)
                {
                    resolvedDn = findUserAttribute(usergroupBaseDn,
                        this.userAttributeNames.get("distinguishedName"),
                        memberDn,
                        this.userAttributeNames.get("sAMAccountName"));
                }
                else{
                    resolvedDn = findGroupAttribute(usergroupBaseDn,
                        this.userAttributeNames.get("distinguishedName"),
                        memberDn,
                        this.userAttributeNames.get("sAMAccountName"));
                }
                if(CollectionHelpers.isEmpty(resolvedDn))
                {
                    // If the member has no sAMAccountName then use the DN.
                    resolvedMemberNames.add(memberDn);
                }
                else{
                    // If the member has one or more sAMAccountNames then use the first one.
                    resolvedMemberNames.add(resolvedDn.get(0));
                }
            }
            return resolvedMemberNames;
        }
        else{
            Log.finer("Return distinguished names of user group members.");
            return resolvedMemberDns;
        }
    }

    /**
     * @param userGroupDns
     * Distinguished names of the LDAP objects whose
     * user group members are to be resolved and returned.
     * @param objectclass
     * Object class of the members to be returned.
     * @param ldapCache
     * A cache for potentially several LdapClients.
     * Can be null if the user group does not have
     * foreign members from another domain which means
     * that the members of the user group are in the same
     * domain as the user group itself.
     * @param nestingLevels
     * Maximum number of nested user groups to be included
     * 0 = no
     * 1 = only one nesting
     * 2-n = more nesting
     * @return Collection of user group members of the LDAP objects.
     * @throws ParseException
     */
    private final Collection<String> getMembersOfObjects(List<String> userGroupDns, String objectclass,
        Directory ldapCache, int nestingLevels)
        throws ServiceException, ParseException
    {
        Log.fine("Get " + objectclass + " members of the LDAP objects '" + userGroupDns + ".");
        // A HashSet removes members reached through several groups, and it also stops loops from
        // adding entries again. The recursion depth is limited by nestingLevels alone.
        Set<String> memberDnSet = new HashSet<String>();
        for(String userGroupDn: userGroupDns)
        {
            // The distinguished name of the user group is the base DN for the search.
            Log.fine("Get members of the LDAP object '" + userGroupDn + "' in base DN '"
                + userGroupDn + "'.");
            // A null cache means every DN is resolved on this connection.
            Directory usergroupMemberLdapClient
                = ldapCache == null ? null : ldapCache.findUser(userGroupDn);
            if(null == usergroupMemberLdapClient)
            {
                // We can use the current LDAP connection to get all users.
                Log.finer("No specific LDAP connection configured to a Windows Domain Controller for the base DN '"
                    + userGroupDn + "'. Will use the current LDAP connection.");
                // null is passed here as the cache. Nested groups below this DN are therefore also
                // resolved on this connection only.
                Collection<String> memberDns = getGroupMembers(userGroupDn, objectclass,
                    usergroupMemberLdapClient, nestingLevels);
                memberDnSet.addAll(memberDns);
            }
            else{
                // We found an LDAP connection to another domain to resolve a foreign security principal.
                Collection<String> groupClassMemberDns = usergroupMemberLdapClient
                    .getGroupMembers(userGroupDn, objectclass, nestingLevels);
                memberDnSet.addAll(groupClassMemberDns);
            }
        }
        return memberDnSet;
    }

    /**
     * @param userGroupDn
     * Distinguished name of the LDAP object whose
     * user group members are to be resolved and returned.
     * @param objectclass
     * Object class of the members to be returned.
     * @param ldapCache
     * A cache for potentially several LdapClients.
     * Can be null if the user group does not have
     * foreign members from another domain which means
     * that the members of the user group are in the same
     * domain as the user group itself.
     * @param nestingLevels
     * Maximum number of nested user groups to be included
     * 0 = no
     * 1 = only one nesting
     * 2-n = more nesting
     * @return Collection of user group members of the LDAP object.
     * @throws ParseException
     */
    public Collection<String> getGroupMembers(String userGroupDn,
        String objectclass, Directory ldapCache,
        int nestingLevels)
        throws ServiceException, ParseException
    {
        Log.fine("Get " + objectclass + " members of the LDAP object '" + userGroupDn + ".");
        String groupClass = this.objectClassNames.get("group");
        HashSet<String> memberDnSet = new HashSet<String>();
        // The distinguished name of the user group is the base DN for the search.
        Log.fine("Get members of the LDAP object '" + userGroupDn + "' in base DN '"
            + userGroupDn + "'.");
        List<LdapFilter> filters
            = Collections.singletonList(new EqualityFilter(userAttributeNames.get("distinguishedName"),
            userGroupDn));
        Map<String, List<String>> attributes = searchAttributes(
            userGroupDn,
            filters,
            new String[]{userAttributeNames.get("member"),
                "objectClass"});
        List<String> groupMemberDns = Collections.unmodifiableList(attributes.get(userAttributeNames.get("member")));
        // These values are lower-cased. Both objectclass and the group class name therefore match
        // only when they are given in lower case, as the defaults "user" and "group" are.
        Set<String> objectClasses = CollectionHelpers.lowerCaseSet(attributes.get("objectClass"));
        Log.finer("The " + objectclass + " members of LDAP object '" + userGroupDn + "' in base DN '"
            + userGroupDn + "' are: " + groupMemberDns);
        Log.finer("The LDAP objectClass of the group member '" + userGroupDn + "' is: "
            + objectClasses + ".");
        if(!CollectionHelpers.isEmpty(objectClasses))
        {
            if(objectclass == null || objectclass.equals("*")
                || objectClasses.contains(objectclass))
            {
                memberDnSet.add(userGroupDn);
            }
            if(objectClasses.contains(groupClass))
            {
                Collection<String> nestedUserGroupDns;
                // With no levels left, member DNs are returned without checking their object
                // class.
                if(nestingLevels < 1)
                {
                    // No further nesting has to be followed.
                    nestedUserGroupDns = groupMemberDns;
                }
                else{
                    // Get the member DNs of nested user-groups recursively.
                    nestedUserGroupDns
                        = getMembersOfObjects(groupMemberDns,
                        objectclass,
                        ldapCache,
                        nestingLevels - 1);
                }
                if(!CollectionHelpers.isEmpty(nestedUserGroupDns))
                {
                    memberDnSet.addAll(nestedUserGroupDns);
                }
            }
        }
        return memberDnSet;
    }

    /**
     * @param baseDn
     * Base DN for searching for a user whose schema is queried.
     * @param excludeSystemAttributes
     * Set to true in order to remove attributes assumed to be
     * system attributes.
     * @return a sorted list of user attribute types.
     */
    public synchronized List<String> getUserAttributeTypes(String baseDn,
        boolean excludeSystemAttributes)
        throws ServiceException, ParseException
    {
        Log.info("Get user attribute types from LDAP with base DN '" + baseDn + "'. (excludeSystemAttributes=" + excludeSystemAttributes + ")");
        // Query the LDAP server for the schema.
        // Read the subschemaSubentry attribute of a user object.
        List<LdapFilter> searchFilters
            = Collections.singletonList(new EqualityFilter("objectClass",
            this.objectClassNames.get("user")));
        // Only one user entry is read, and its subschemaSubentry points to the schema entry that
        // is queried next.
        String[] schemaAttributeNames = new String[]{"subschemaSubentry"};
        // Limit the search to one object if there are several users
        // form which we take the schema attributes.
        int resultLimit = 1;
        int maxSearchSecs = 30;
        boolean typesOnly = false;
        List<SearchResultEntry> searchResults = doSearch(baseDn,
            schemaAttributeNames,
            2,
            resultLimit,
            maxSearchSecs,
            typesOnly,
            searchFilters);
        if(!searchResults.isEmpty())
        {
            // The LDAP server has returned results.
            SearchResultEntry searchResult = searchResults.get(0);
            // There is only one attribute requested and thus returned.
            List<byte[]> schemaDns = searchResult.getAttributeValues("subschemaSubentry");
            // If there are several results for subschemaSubentry we will use only the first
            // one.
            String schemaDn = new String(schemaDns.get(0),
                StandardCharsets.UTF_8);
            Log.info("Query schema '" + schemaDn + "' for (user) attributetypes.");
            List<LdapFilter> schemaFilters
                = Collections.singletonList(new EqualityFilter("objectClass", "subSchema"));
            schemaAttributeNames = new String[]{"attributetypes"};
            searchResults = doSearch(schemaDn,
                schemaAttributeNames,
                2,
                0, // unlimited return values.
                maxSearchSecs,
                typesOnly,
                schemaFilters);
            if(!searchResults.isEmpty())
            {
                List<String> attributeNames = new ArrayList<String>();
                // The LDAP server has returned results.
                searchResult = searchResults.get(0);
                List<byte[]> attributeTypes = searchResult.getAttributeValues("attributeTypes");
                for(byte[] attributeTypeBytes: attributeTypes)
                {
                    String attributeType = new String(attributeTypeBytes,
                        StandardCharsets.UTF_8);
                    Log.finer("Found attribute name: " + attributeType);
                    // RFC 4512 defines the LDIF/LDAP value for an attribute type description as follows
                    // attributetypes:
                    // NAME 'cn' DESC 'RFC4519: common name' SUP name
                    // NAME 'sn' DESC 'RFC4519: surname' SUP name
                    // The attribute name is the first quoted part.
                    String[] attributeTypeParts = attributeType.split("'");
                    attributeNames.add(attributeTypeParts[1]);
                }
                if(excludeSystemAttributes)
                {
                    Iterator<String> it = attributeNames.iterator();
                    while(it.hasNext())
                    {
                        String attributeName = it.next();
                        // Check wether the attribute has to be removed from the result list.
                        boolean systemAttribute = attributeName.startsWith("aCS")
                            || attributeName.startsWith("dns") || attributeName.startsWith("dNS")
                            || attributeName.startsWith("domain") || attributeName.startsWith("dhcp")
                            || attributeName.startsWith("cOM") || attributeName.startsWith("dSUI")
                            || attributeName.startsWith("fRS") || attributeName.startsWith("fSMO")
                            || attributeName.startsWith("gPC") || attributeName.startsWith("ipsec")
                            || attributeName.startsWith("lDAP") || attributeName.startsWith("lSA")
                            || attributeName.startsWith("meeting") || attributeName.startsWith("MSMQ-")
                            || attributeName.startsWith("mS-DS-") || attributeName.startsWith("ms-DS-")
                            || attributeName.startsWith("mS-SQL") || attributeName.startsWith("ms-net-")
                            || attributeName.startsWith("mSMQ") || attributeName.startsWith("msAuthz-")
                            || attributeName.startsWith("msCOM-") || attributeName.startsWith("msDFS-")
                            || attributeName.startsWith("msDFSR-") || attributeName.startsWith("msDRM-")
                            || attributeName.startsWith("msDNS-") || attributeName.startsWith("msDS-")
                            || attributeName.startsWith("msDs-") || attributeName.startsWith("msExch")
                            || attributeName.startsWith("msFRS-") || attributeName.startsWith("msFVE-")
                            || attributeName.startsWith("msIIS-") || attributeName.startsWith("msImaging-")
                            || attributeName.startsWith("msKds-") || attributeName.startsWith("msPKI")
                            || attributeName.startsWith("msNP") || attributeName.startsWith("msRADIUS")
                            || attributeName.startsWith("msRAS") || attributeName.startsWith("msRRAS")
                            || attributeName.startsWith("msds-") || attributeName.startsWith("msi")
                            || attributeName.startsWith("msSFU") || attributeName.startsWith("msSPP-")
                            || attributeName.startsWith("msTAPI-") || attributeName.startsWith("msTPM")
                            || attributeName.startsWith("msTS") || attributeName.startsWith("msWMI-")
                            || attributeName.startsWith("netboot") || attributeName.startsWith("nT")
                            || attributeName.startsWith("print") || attributeName.startsWith("pKI")
                            || attributeName.startsWith("pKT") || attributeName.startsWith("rID")
                            || attributeName.startsWith("rpc");
                        // If the attribute is a system attribute then remove it
                        // from the result.
                        if(systemAttribute)
                        {
                            Log.finer("Removed attribute '" + attributeName + "' as an assumed system attribute.");
                            it.remove();
                        }
                    }
                }
                // The names are sorted in natural String order, and the list cannot be modified.
                attributeNames.sort(null);
                return Collections.unmodifiableList(attributeNames);
            }
        }
        return Collections.emptyList();
    }

    public synchronized List<String> findUserAttribute(String userBaseDn,
        String attributeName, String attributeValue, String outputAttributeName)
        throws ServiceException, ParseException
    {
        LdapFilter objectClassFilter = new EqualityFilter("objectClass", this.objectClassNames.get("user"));
        LdapFilter userFilter = new EqualityFilter(attributeName, attributeValue);
        List<LdapFilter> searchFilters = new ArrayList<LdapFilter>();
        searchFilters.add(objectClassFilter);
        searchFilters.add(userFilter);
        return searchAttribute(userBaseDn, searchFilters, outputAttributeName);
    }

    public synchronized String getDnForObjectSid(String userBaseDn, String objectSid)
        throws ServiceException, ParseException
    {
        // No match and several matches both end in a ServiceException, because searchAttribute
        // returns an empty list rather than null.
        List<String> dns = searchAttribute(userBaseDn,
            Collections.singletonList(new EqualityFilter(userAttributeNames.get("objectSid"), objectSid)),
            userAttributeNames.get("distinguishedName"));
        if(null == dns)
        {
            return null;
        }
        if(dns.size() == 1)
        {
            return dns.get(0);
        }else{
            throw new ServiceException("Found " + dns.size() + " DNs for the objectSid '" + objectSid + "'.");
        }
    }

    public synchronized String getObjectSidForDn(String dn)
        throws ServiceException, ParseException
    {
        // The DN is both the base and the filter value. The SID comes back decoded by
        // decodeAttributeValue, so it is a SID string or Base64 depending on
        // decodeBinaryAttributes.
        List<String> objectSids = searchAttribute(dn,
            Collections.singletonList(new EqualityFilter(userAttributeNames.get("distinguishedName"), dn)),
            userAttributeNames.get("objectSid"));
        if(null == objectSids)
        {
            return null;
        }
        if(objectSids.size() == 1)
        {
            return objectSids.get(0);
        }else{
            throw new ServiceException("Found " + objectSids.size() + " objectSids for the DN '" + dn + "'.");
        }
    }

    public synchronized List<String> findGroupAttribute(String usergroupBaseDn, String attributeName,
        String attributeValue, String outputAttributeName)
        throws ServiceException, ParseException
    {
        LdapFilter objectClassFilter = new EqualityFilter("objectClass", this.objectClassNames.get("group"));
        LdapFilter usergroupFilter = new EqualityFilter(attributeName, attributeValue);
        List<LdapFilter> searchFilters = new ArrayList<LdapFilter>();
        searchFilters.add(objectClassFilter);
        searchFilters.add(usergroupFilter);
        return searchAttribute(usergroupBaseDn, searchFilters, outputAttributeName);
    }

    private final List<String> searchAttribute(String baseDn, List<LdapFilter> searchFilters,
        String outputAttributeName)
        throws ServiceException
    {
        Map<String, List<String>> attributes = searchAttributes(baseDn,
            searchFilters,
            new String[]{outputAttributeName});
        // The get never returns null here, because searchAttributes adds a list for every
        // requested name.
        List<String> result = Collections.unmodifiableList(attributes.get(outputAttributeName));
        return result;
    }

    private final Map<String, List<String>> searchAttributes(String baseDn, List<LdapFilter> searchFilters,
        String[] outputAttributeNames)
        throws ServiceException
    {
        // Get the attribute.
        List<SearchResultEntry> searchResults = searchWithFilters(baseDn, outputAttributeNames,
            2, 0, 0,
            searchFilters);
        // Map attribute names to result values. Add an empty list of results for each
        // requested attribute name. If the LDAPserver provides no result for an attribute
        // name then an empty list is returned (instead of returning null).
        Map<String, List<String>> attributeMapping = new HashMap<String, List<String>>();
        // Every requested name gets an empty list up front. Callers therefore always get a list
        // back, never null, even when the server returns no value. searchAttribute and
        // getGroupMembers rely on this when they wrap the list with Collections.unmodifiableList.
        for(String attributeName: outputAttributeNames)
        {
            attributeMapping.put(attributeName, new ArrayList<String>());
        }
        collectAttributeRanges(searchResults, attributeMapping, baseDn, searchFilters, outputAttributeNames);
        return attributeMapping;
    }

    /**
     * Reads values that the server may return in chunks (ranged retrieval). If an attribute
     * arrives empty but with a range, the values sit under "name;range=<range>". For a range
     * "0-1499", the next request asks for "name;range=1500-*". A range ending in "*" is the last
     * chunk, so no further request is made. Each chunk recurses once and appends to the same lists
     * in attributeMapping, so the recursion depth grows with the number of chunks.
     */
    private final void collectAttributeRanges(List<SearchResultEntry> searchResults, Map<String, List<String>> attributeMapping,
        String baseDn, List<LdapFilter> searchFilters, String[] outputAttributeNames)
        throws ServiceException
    {
        // Collect the attribute values.
        for(SearchResultEntry searchResult: searchResults)
        {
            for(String attributeName: outputAttributeNames)
            {
                List<byte[]> attributeValuesBytes = searchResult.getAttributeValues(attributeName);
                String nextRange = null;
                if(attributeValuesBytes == null || attributeValuesBytes.isEmpty())
                {
                    // No attribute value is returned or it has the type default range.
                    String range = searchResult.getAttributeRange(attributeName);
                    if(null != range)
                    {
                        // The attribute is multi-valued and LDAP returns only
                        // part of the values due to size limits.
                        Log.finer("The LDAP search for the attribute '" + attributeName
                            + "' has returned the result range '" + range + "'.");
                        attributeValuesBytes = searchResult.getAttributeValues(attributeName
                            + ";range="
                            + range);
                        int rangeSeparatorIndex = range.indexOf('-');
                        if(0 > rangeSeparatorIndex)
                        {
                            throw new ServiceException("The LDAP search for the attribute '"
                                + attributeName
                                + "' has returned the result range '" + range
                                + "'. There is no '-' in the range.");
                        }
                        // This takes the part after '-', which is the last index of this chunk.
                        // "*" marks the final chunk. Any other text that is not an integer aborts
                        // with a ServiceException.
                        String rangeFirstIndexString = range.substring(rangeSeparatorIndex + 1);
                        if(!"*".equals(rangeFirstIndexString))
                        {
                            // Get the next range for the attribute values.
                            int endIndex;
                            try
                            {
                                endIndex = Integer.parseInt(rangeFirstIndexString);
                            }
                            catch(Exception e)
                            {
                                throw new ServiceException("The LDAP search for the attribute '"
                                    + attributeName
                                    + "' has returned the result range '" + range
                                    + "'. The end of the range is no integer: "
                                    + e.getMessage());
                            }
                            // For example, an end of 1499 gives "1500-*". The follow-up search
                            // asks only for this one attribute, under the same base DN and
                            // filters.
                            nextRange = endIndex + 1 + "-*";
                        }
                    }
                }
                if(attributeValuesBytes != null)
                {
                    List<String> attributeValues = attributeMapping.get(attributeName);
                    for(byte[] bytes: attributeValuesBytes)
                    {
                        String valueString = decodeAttributeValue(attributeName, bytes, searchResult.getObjectName());
                        attributeValues.add(valueString);
                    }
                    if(nextRange != null)
                    {
                        Log.finer("Searching for the next range '" + nextRange + "' of attribute '"
                            + attributeName + "' values.");
                        // Call the search recursively with requesting the additional attribute
                        // values of the next range.
                        List<SearchResultEntry> nextSearchResults = searchWithFilters(baseDn, new String[]{attributeName
                            + ";range="
                            + nextRange},
                            2, 0, 0,
                            searchFilters);
                        collectAttributeRanges(nextSearchResults,
                            attributeMapping,
                            baseDn,
                            searchFilters,
                            outputAttributeNames);
                    }
                }
            }
        }
    }

    /**
     * @param baseDn
     * @param attributeToGet
     * @param scope
     * @param sizeLimit
     * @param timeLimit
     * @return the search result entries.
     */
    public synchronized List<SearchResultEntry> search(String baseDn, String[] attributeToGet,
        int scope, int sizeLimit, int timeLimit)
        throws ServiceException
    {
        List<LdapFilter> searchFilters
            = Collections.singletonList(new PresenceFilter("objectclass"));
        return doSearch(baseDn, attributeToGet, scope, sizeLimit, timeLimit, false, searchFilters);
    }

    /**
     * @param baseDn
     * @param attributeToGet
     * @param scope
     * @param sizeLimit
     * @param timeLimit
     * @param searchFilters
     * List of search filters combined with AND-operator.
     * @return the search result entries.
     */
    public synchronized List<SearchResultEntry> searchWithFilters(String baseDn,
        String[] attributeToGet, int scope, int sizeLimit, int timeLimit,
        List<LdapFilter> searchFilters)
        throws ServiceException
    {
        return doSearch(baseDn, attributeToGet, scope, sizeLimit, timeLimit, false, searchFilters);
    }

    /**
     * Searches LDAP.
     * @param baseDn
     * The base distinguished name to search.
     * @param attributeToGet
     * The name(s) of the attribute(s) to put in the search result.
     * If null then all attributes are returned.
     * @param scope
     * 0 - base object
     * 1 - single level
     * 2 - whole subtree
     * @param sizeLimit
     * Maximum number of search results to be returned.
     * 0 (zero) means unlimited.
     * The server may return less than sizeLimit entries.
     * @param timeLimit
     * Time limit in seconds for the operation.
     * @param typesOnly
     * Set to true to retrive only attribute names.
     * @param searchFilters
     * A filter to limit the search
     * Must not be null.
     * @throws ServiceException
     * If the search could not be sent or its response could not be read.
     */
    private final List<SearchResultEntry> doSearch(String baseDn, String[] attributeToGet,
        int scope, int sizeLimit, int timeLimit, boolean typesOnly, List<LdapFilter> searchFilters)
        throws ServiceException
    {
        // A leading "/" is removed, for example from a URL path like "/DC=ex,DC=com".
        if(baseDn.startsWith("/"))
        {
            baseDn = baseDn.substring(1);
        }
        Objects.requireNonNull(searchFilters, "No LDAP filter specified.");
        if(searchFilters.isEmpty())
        {
            throw new ServiceException("Specified LDAP filter list is empty.");
        }
        // The search filters are joined into one filter combined with AND, so every entry in the
        // list must match.
        LdapFilter filter = LdapFilter.combine(searchFilters);
        Log.finer("LDAP searching using filter '" + filter.toString() + "'.");
        // Message IDs start at 1 and grow by one for each request on this connection, including
        // bind and unbind.
        SearchRequest searchRequest = new SearchRequest(++messageId);
        if(attributeToGet != null)
        {
            Log.finer("LDAP searching for attribute '" + Arrays.toString(attributeToGet)
                + "' in base DN '" + baseDn + "'.");
            searchRequest.setAttributes(Arrays.asList(attributeToGet));
        }
        else{
            Log.finer("LDAP searching for all attributes of an entry in base DN '"
                + baseDn + "'.");
        }
        searchRequest.setBaseDn(baseDn);
        // 3 selects derefAlways in the LDAP search request, so aliases are dereferenced both while
        // searching and when locating the base.
        searchRequest.setDerefAliases(3);
        searchRequest.setFilter(filter);
        searchRequest.setScope(scope);
        searchRequest.setSizeLimit(sizeLimit);
        searchRequest.setTimeLimit(timeLimit);
        searchRequest.setTypesOnly(typesOnly);
        try
        {
            // Write the request to the socket.
            searchRequest.write(outputStream);
        }
        catch(Exception ex)
        {
            Log.exception(ex);
            throw new ServiceException("Error sending the search to the LDAP server: " + ex);
        }
        // Read the server response for the search results.
        LinkedList<SearchResultEntry> listOfSearchResults = new LinkedList<SearchResultEntry>();
        boolean searchDone = false;
        // Reads responses until SearchResultDone arrives. An ExtendedResponse ends the search with
        // a ServiceException. Referrals are logged and not followed, so entries held by other
        // servers are missing from the result.
        while(!searchDone)
        {
            LdapMessage ldapMessage;
            try
            {
                ldapMessage = LdapMessage.readMessage(inputStream);
            }
            catch(Exception ex)
            {
                Log.exception(ex);
                throw new ServiceException("Response from LDAP server cannot be parsed: " + ex);
            }
            if(ldapMessage instanceof SearchResultEntry)
            {
                SearchResultEntry searchResult = (SearchResultEntry) ldapMessage;
                listOfSearchResults.add(searchResult);
            }
            else if(ldapMessage instanceof ExtendedResponse)
            {
                ExtendedResponse extendedResponse = (ExtendedResponse) ldapMessage;
                throw new ServiceException(
                    "Received error message during search from LDAP server. Result code is "
                        + extendedResponse.getResultCode() + ", name of response is '"
                        + extendedResponse.getResponseName() + "' with message: "
                        + extendedResponse.getDiagnosticMessage());
            }
            else if(ldapMessage instanceof SearchResultDone)
            {
                // A results done message has arrived.
                SearchResultDone searchDoneMessage = (SearchResultDone) ldapMessage;
                Log.finer("LDAP search finished with result code " + searchDoneMessage.getResultCode()
                    + " (number of results: " + listOfSearchResults.size()
                    + ")");
                if(searchDoneMessage.getDiagnosticMessage() != null)
                {
                    Log.finer(searchDoneMessage.getDiagnosticMessage());
                }
                searchDone = true;
            }
            else if(ldapMessage instanceof SearchResultReference)
            {
                SearchResultReference searchResultReference = (SearchResultReference) ldapMessage;
                Log.finest("Ignored the LDAP search result reference to "
                    + Arrays.asList(searchResultReference.getReferences()));
            }
            else{
                Log.warn("Ignored LDAP response message type " + ldapMessage);
            }
        }
        // The caller gets a list it cannot modify, with entries in the order they arrived.
        return Collections.unmodifiableList(listOfSearchResults);
    }

    /**
     * Counts LDAP entries.
     * @param baseDn
     * The base distinguished name to search.
     * @param scope
     * 0 - base object
     * 1 - single level
     * 2 - whole subtree
     * @param sizeLimit
     * Maximum number of search results to be returned.
     * 0 (zero) means unlimited.
     * The server may return less than sizeLimit entries.
     * @param timeLimit
     * Time limit in seconds for the operation.
     * @param searchFilters
     * A filter to limit the search
     * Must not be null.
     * @throws ServiceException
     * If the search could not be sent or its response could not be read.
     */
    private final long countEntries(String baseDn, int scope, int sizeLimit,
        int timeLimit, List<LdapFilter> searchFilters)
        throws ServiceException
    {
        if(baseDn.startsWith("/"))
        {
            baseDn = baseDn.substring(1);
        }
        Objects.requireNonNull(searchFilters, "No LDAP filter specified.");
        if(searchFilters.isEmpty())
        {
            throw new ServiceException("Specified LDAP filter list is empty.");
        }
        LdapFilter filter = LdapFilter.combine(searchFilters);
        Log.finer("LDAP counting using filter '" + filter.toString() + "'.");
        SearchRequest searchRequest = new SearchRequest(++messageId);
        searchRequest.setBaseDn(baseDn);
        searchRequest.setDerefAliases(3);
        searchRequest.setFilter(filter);
        searchRequest.setScope(scope);
        searchRequest.setSizeLimit(sizeLimit);
        searchRequest.setTimeLimit(timeLimit);
        // typesOnly is set because only the number of entries is needed, not their values.
        searchRequest.setTypesOnly(true);
        try
        {
            searchRequest.write(outputStream);
        }
        catch(Exception ex)
        {
            Log.exception(ex);
            throw new ServiceException("Error sending the search to the LDAP server: " + ex);
        }
        long entriesCount = 0;
        // Read the server response for the search results.
        boolean searchDone = false;
        // The loop ends only on 5 or 24. 4 counts one entry. 24 ends the count with a
        // ServiceException. Any other value is read and skipped.
        while(!searchDone)
        {
            int resultCode;
            try
            {
                resultCode = LdapMessage.readResultCode(inputStream);
            }
            catch(Exception ex)
            {
                Log.exception(ex);
                throw new ServiceException("Response from LDAP server cannot be parsed: " + ex);
            }
            switch(resultCode)
                {
                case 4:
                    entriesCount++;
                    break;
                case 5:
                    searchDone = true;
                    break;
                case 24:
                    throw new ServiceException(
                        "Received error message during count from LDAP server (extended response).");
                default:
                    break;
                }
        }
        return entriesCount;
    }

    /**
     * objectGUID and objectSid are matched ignoring case. With decodeBinaryAttributes set they
     * become GUID or SID strings, otherwise Base64. Every other attribute is decoded as UTF-8.
     */
    public String decodeAttributeValue(String attributeName, byte[] attributeValue, String dn)
        throws ServiceException
    {
        boolean isObjectGuid = "objectGUID".equalsIgnoreCase(attributeName);
        boolean isObjectSid = "objectSid".equalsIgnoreCase(attributeName);
        if(this.decodeBinaryAttributes && isObjectGuid)
        {
            try
            {
                return GuidParser.toGuidString(attributeValue);
            }
            catch(ParseException e)
            {
                throw new ServiceException("The objectGUID value of the attribute '" + attributeName
                    + "' for LDAP object in DN '" + dn
                    + "' could not be interpreted as a GUID:" + e.getMessage());
            }
        }
        else if(this.decodeBinaryAttributes && isObjectSid)
        {
            try
            {
                return SidParser.toSidString(attributeValue);
            }
            catch(ParseException e)
            {
                throw new ServiceException("The objectSid value of the attribute '" + attributeName
                    + "' for LDAP object in DN '" + dn
                    + "' could not be interpreted as a SID:" + e.getMessage());
            }
        }
        else if(isObjectGuid || isObjectSid)
        {
            return Base64Codec.encode(attributeValue);
        }else{
            return new String(attributeValue, StandardCharsets.UTF_8);
        }
    }

    /**
     * Authenticates at the LDAP server with a bind request.
     * @param dn
     * @param password
     * @throws ServiceException
     */
    public synchronized void bind(String dn, String password)
        throws ServiceException
    {
        // Send the bind request to the server.
        BindRequest.bind(dn, password, inputStream, outputStream, ++messageId);
    }

    /**
     * Close the connection to LDAP server.
     */
    public synchronized void close()
    {
        // When the client is already closed, nothing happens, so calling this more than once is
        // harmless.
        if(outputStream == null || socket == null)
        {
            return;
        }
        // If the socket is already closed, no unbind is sent. Only the fields are cleared and the
        // thread is stopped.
        if(socket.isClosed() || socket.isOutputShutdown())
        {
            inputStream = null;
            outputStream = null;
            socket = null;
            // Close auto-close daemon thread.
            if(autoCloseThread != null)
            {
                // Stop the thread.
                autoCloseThread.interrupt();
                autoCloseThread = null;
            }
            // Closing the connection is done.
            return;
        }
        try
        {
            // Send unbind request.
            UnbindRequest unbindRequest = new UnbindRequest(++messageId);
            // An LDAP unbind has no response, so nothing is read afterwards.
            unbindRequest.write(outputStream);
        }
        catch(Exception ex)
        {
            Log.error("Error unbinding from LDAP server: " + ex);
            // The finally block still runs after this return, so the socket is closed even when
            // the unbind fails.
            return;
        }
        finally{
            // Close auto-close daemon thread.
            if(autoCloseThread != null)
            {
                // Stop the thread.
                autoCloseThread.interrupt();
                autoCloseThread = null;
            }
            // After this the client cannot be used again, and isConnected reports false.
            inputStream = null;
            outputStream = null;
            try
            {
                socket.close();
            }
            catch(IOException ioe)
            {
                Log.error("Error closing the socket to the LDAP server: " + ioe);
            }
            // Closing the connection is done.
            socket = null;
        }
    }

    /**
     * @return true if this LDAP client is connected to an LDAP server.
     */
    public boolean isConnected()
    {
        // A client that has been closed has a null socket and reports false.
        Socket currentSocket = socket;
        if(currentSocket != null)
        {
            return !currentSocket.isClosed();
        }
        return false;
    }

    /**
     * Updates the date of the last use of this LDAP client.
     */
    public void updateLastUsed()
    {
        lastUsed = new Date();
    }

    @Override
    public String toString()
    {
        return "LDAP server at " + ldapUrl.toString();
    }
}
