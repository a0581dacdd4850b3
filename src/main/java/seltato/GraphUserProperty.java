/*
 * Lists user property names of the Microsoft Graph API. Each constant carries the exact name sent
 * to Graph, for example in a select list of member properties.
 */
package seltato;

/**
 * Each constant name is the Graph name with an upper-case first letter, e.g. GivenName for
 * "givenName". name() and valueOf use the Java form, so only getGraphName gives the text Graph
 * expects.
 */
public enum GraphUserProperty {
    AboutMe("aboutMe"),
    AccountEnabled("accountEnabled"),
    AgeGroup("ageGroup"),
    AssignedLicenses("assignedLicenses"),
    AssignedPlans("assignedPlans"),
    Birthday("birthday"),
    BusinessPhones("businessPhones"),
    City("city"),
    CompanyName("companyName"),
    ConsentProvidedForMinor("consentProvidedForMinor"),
    Country("country"),
    CreatedDateTime("createdDateTime"),
    CreationType("creationType"),
    Department("department"),
    DisplayName("displayName"),
    EmployeeHireDate("employeeHireDate"),
    EmployeeId("employeeId"),
    EmployeeOrgData("employeeOrgData"),
    EmployeeType("employeeType"),
    FaxNumber("faxNumber"),
    GivenName("givenName"),
    HireDate("hireDate"),
    Id("id"),
    Identities("identities"),
    ImAddresses("imAddresses"),
    Interests("interests"),
    IsResourceAccount("isResourceAccount"),
    JobTitle("jobTitle"),
    LegalAgeGroupClassification("legalAgeGroupClassification"),
    LicenseAssignmentStates("licenseAssignmentStates"),
    LastPasswordChangeDateTime("lastPasswordChangeDateTime"),
    /**
     * Mail, GivenName and Surname are the properties read when listing group members.
     */
    Mail("mail"),
    MailboxSettings("mailboxSettings"),
    MailNickname("mailNickname"),
    MobilePhone("mobilePhone"),
    MySite("mySite"),
    OfficeLocation("officeLocation"),
    OnPremisesDistinguishedName("onPremisesDistinguishedName"),
    OnPremisesDomainName("onPremisesDomainName"),
    OnPremisesExtensionAttributes("onPremisesExtensionAttributes"),
    OnPremisesImmutableId("onPremisesImmutableId"),
    OnPremisesLastSyncDateTime("onPremisesLastSyncDateTime"),
    OnPremisesProvisioningErrors("onPremisesProvisioningErrors"),
    OnPremisesSamAccountName("onPremisesSamAccountName"),
    OnPremisesSecurityIdentifier("onPremisesSecurityIdentifier"),
    OnPremisesSyncEnabled("onPremisesSyncEnabled"),
    OnPremisesUserPrincipalName("onPremisesUserPrincipalName"),
    OtherMails("otherMails"),
    PasswordPolicies("passwordPolicies"),
    PasswordProfile("passwordProfile"),
    PastProjects("pastProjects"),
    PostalCode("postalCode"),
    PreferredLanguage("preferredLanguage"),
    PreferredName("preferredName"),
    ProvisionedPlans("provisionedPlans"),
    ProxyAddresses("proxyAddresses"),
    Responsibilities("responsibilities"),
    Schools("schools"),
    ShowInAddressList("showInAddressList"),
    SignInSessionsValidFromDateTime("signInSessionsValidFromDateTime"),
    Skills("skills"),
    State("state"),
    StreetAddress("streetAddress"),
    Surname("surname"),
    UsageLocation("usageLocation"),
    UserPrincipalName("userPrincipalName"),
    UserType("userType"),
    /**
     * From Calendar onward the entries name objects linked to a user, such as calendars, drives, a
     * manager or messages, rather than plain fields of the user.
     */
    Calendar("calendar"),
    CalendarGroups("calendarGroups"),
    CalendarView("calendarView"),
    Calendars("calendars"),
    Contacts("contacts"),
    ContactFolders("contactFolders"),
    CreatedObjects("createdObjects"),
    DirectReports("directReports"),
    Drive("drive"),
    Drives("drives"),
    Events("events"),
    InferenceClassification("inferenceClassification"),
    MailFolders("mailFolders"),
    Manager("manager"),
    MemberOf("memberOf"),
    Messages("messages"),
    Outlook("outlook"),
    OwnedDevices("ownedDevices"),
    OwnedObjects("ownedObjects"),
    Photo("photo"),
    RegisteredDevices("registeredDevices");
    
    /**
     * Fixed per constant at declaration and used as-is, so its spelling and case must match
     * Graph's.
     */
    private final String graphName;
    
    GraphUserProperty(String graphName) {
        this.graphName = graphName;
    }

    /**
     * Returns the Graph spelling; for example, Mail gives "mail" and OnPremisesSamAccountName
     * gives "onPremisesSamAccountName".
     */
    public String getGraphName() {
        return graphName;
    }

}
