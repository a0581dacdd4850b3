/*
 * Holds a SecSign ID together with its personal and address values, a flag for each value,
 * certificate data and feature switches, and moves these between other types. Values arrive from
 * record-set arrays through load or loadPartial. Feature switches, title and date come from
 * PortalOptions through applyOptions. validate checks lengths, copy hands out only the flagged
 * values, and toSearchParams pours the state into a search object. The flags and switches are
 * Boolean objects, so each may be null as well as true or false, and copy compares them with
 * Boolean.TRUE so that null counts as unset.
 */
package seltato;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.mobile.portal.bo.PortalOptions;
import welroren.user.bo.UserCertificate;

public class SecSignIdData implements Cloneable {

    private String              secSignId;
    private String              secSignIdType;
    /**
     * Each has flag decides in copy whether the matching value is carried over; null and false
     * both leave it out.
     */
    private Boolean             hasFirstName;
    private String              firstName;
    private Boolean             hasMiddleName;
    private String              middleName;
    private Boolean             hasFamilyName;
    private String              familyName;
    private Boolean             hasEmailAddress;
    private String              emailAddress;
    private Boolean             hasCompanyName;
    private Boolean             hasCity;
    private String              companyName;
    private Boolean             hasState;
    private String              city;
    private Boolean             hasCountry;
    private String              state;
    private Boolean             hasZipCode;
    private String              country;
    /**
     * hasCountryFlag and hasZipCodeFlag are separate from hasCountry and hasZipCode. load,
     * toSearchParams and their getters carry them, but copy ignores them.
     */
    private Boolean             hasCountryFlag;
    private String              zipCode;
    private Boolean             hasZipCodeFlag;
    /**
     * Filled by load and passed on by toSearchParams.
     */
    private byte[]              certificateBytes;
    /**
     * These feature switches stay null until applyOptions or a matching setter assigns them.
     */
    private Boolean             documentsEnabled;
    private Boolean             foldersEnabled;
    private Boolean             sharingEnabled;
    private Boolean             uploadEnabled;
    private Boolean             downloadEnabled;
    private Boolean             deleteEnabled;
    private Boolean             commentsEnabled;
    private Boolean             signingEnabled;
    private Boolean             invitationsEnabled;
    private Boolean             notificationsEnabled;
    private Boolean             publicFoldersEnabled;
    private Boolean             versioningEnabled;
    private Boolean             auditEnabled;
    private Boolean             archiveEnabled;
    private Boolean             searchEnabled;
    /**
     * The title and creation date are assigned by applyOptions or by their setters.
     */
    private String              secSignIdTitle;
    private Date                creationDate;

    /**
     * The setter and getter store and return the same array reference.
     */
    private UserCertificate[]   userCertificates;

    /**
     * Every field starts null, so each flag reads as neither true nor false until it is loaded or
     * set.
     */
    public SecSignIdData() {
    }

    public String getSecSignId() {
        return this.secSignId;
    }

    public void setSecSignId(String secSignId) {
        this.secSignId = secSignId;
    }

    public UserCertificate[] getUserCertificates() {
        return this.userCertificates;
    }

    public void setUserCertificates(UserCertificate[] userCertificates) {
        this.userCertificates = userCertificates;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setFirstName(String aFirstName) {
        this.firstName = aFirstName;
    }

    public Boolean getHasFirstName() {
        return this.hasFirstName;
    }

    public void setHasFirstName(Boolean aHasFirstName) {
        this.hasFirstName = aHasFirstName;
    }

    public String getMiddleName() {
        return this.middleName;
    }

    public void setMiddleName(String aMiddleName) {
        this.middleName = aMiddleName;
    }

    public Boolean getHasMiddleName() {
        return this.hasMiddleName;
    }

    public void setHasMiddleName(Boolean aHasMiddleName) {
        this.hasMiddleName = aHasMiddleName;
    }

    public String getFamilyName() {
        return this.familyName;
    }

    public void setFamilyName(String aFamilyName) {
        this.familyName = aFamilyName;
    }

    public Boolean getHasFamilyName() {
        return this.hasFamilyName;
    }

    public void setHasFamilyName(Boolean aHasFamilyName) {
        this.hasFamilyName = aHasFamilyName;
    }

    public String getEmailAddress() {
        return this.emailAddress;
    }

    public void setEmailAddress(String aEmailAddress) {
        this.emailAddress = aEmailAddress;
    }

    public Boolean getHasEmailAddress() {
        return this.hasEmailAddress;
    }

    public void setHasEmailAddress(Boolean aHasEmailAddress) {
        this.hasEmailAddress = aHasEmailAddress;
    }

    public Boolean getHasCompanyName() {
        return this.hasCompanyName;
    }

    public void setHasCompanyName(Boolean aHasCompanyName) {
        this.hasCompanyName = aHasCompanyName;
    }

    public String getCompanyName() {
        return this.companyName;
    }

    public void setCompanyName(String aCompanyName) {
        this.companyName = aCompanyName;
    }

    public Boolean getHasCity() {
        return this.hasCity;
    }

    public void setHasCity(Boolean aHasCity) {
        this.hasCity = aHasCity;
    }

    public String getCountry() {
        return this.country;
    }

    public void setCountry(String aCountry) {
        this.country = aCountry;
    }

    public Boolean getHasCountry() {
        return this.hasCountry;
    }

    public void setHasCountry(Boolean aHasCountry) {
        this.hasCountry = aHasCountry;
    }

    public String getCity() {
        return this.city;
    }

    public void setCity(String aCity) {
        this.city = aCity;
    }

    public Boolean getHasState() {
        return this.hasState;
    }

    public void setHasState(Boolean aHasState) {
        this.hasState = aHasState;
    }

    public String getState() {
        return this.state;
    }

    public void setState(String aState) {
        this.state = aState;
    }

    public Boolean getHasZipCode() {
        return this.hasZipCode;
    }

    public void setHasZipCode(Boolean aHasZipCode) {
        this.hasZipCode = aHasZipCode;
    }

    public String getZipCode() {
        return this.zipCode;
    }

    public void setZipCode(String aZipCode) {
        this.zipCode = aZipCode;
    }

    public Boolean getHasZipCodeFlag() {
        return this.hasZipCodeFlag;
    }

    public void setHasZipCodeFlag(Boolean aHasZipCodeFlag) {
        this.hasZipCodeFlag = aHasZipCodeFlag;
    }

    public Boolean getHasCountryFlag() {
        return this.hasCountryFlag;
    }

    public void setHasCountryFlag(Boolean aHasCountryFlag) {
        this.hasCountryFlag = aHasCountryFlag;
    }

    public Boolean getFoldersEnabled() {
        return this.foldersEnabled;
    }

    public void setFoldersEnabled(Boolean aFoldersEnabled) {
        this.foldersEnabled = aFoldersEnabled;
    }

    public Boolean getSharingEnabled() {
        return this.sharingEnabled;
    }

    public void setSharingEnabled(Boolean aSharingEnabled) {
        this.sharingEnabled = aSharingEnabled;
    }

    public Boolean getUploadEnabled() {
        return this.uploadEnabled;
    }

    public void setUploadEnabled(Boolean aUploadEnabled) {
        this.uploadEnabled = aUploadEnabled;
    }

    public Boolean getDownloadEnabled() {
        return this.downloadEnabled;
    }

    public void setDownloadEnabled(Boolean aDownloadEnabled) {
        this.downloadEnabled = aDownloadEnabled;
    }

    public Boolean getDeleteEnabled() {
        return this.deleteEnabled;
    }

    public void setDeleteEnabled(Boolean aDeleteEnabled) {
        this.deleteEnabled = aDeleteEnabled;
    }

    public Boolean getCommentsEnabled() {
        return this.commentsEnabled;
    }

    public void setCommentsEnabled(Boolean aCommentsEnabled) {
        this.commentsEnabled = aCommentsEnabled;
    }

    public Boolean getSigningEnabled() {
        return this.signingEnabled;
    }

    public void setSigningEnabled(Boolean aSigningEnabled) {
        this.signingEnabled = aSigningEnabled;
    }

    public Boolean getInvitationsEnabled() {
        return this.invitationsEnabled;
    }

    public void setInvitationsEnabled(Boolean aInvitationsEnabled) {
        this.invitationsEnabled = aInvitationsEnabled;
    }

    public Boolean getNotificationsEnabled() {
        return this.notificationsEnabled;
    }

    public void setNotificationsEnabled(Boolean aNotificationsEnabled) {
        this.notificationsEnabled = aNotificationsEnabled;
    }

    public Boolean getPublicFoldersEnabled() {
        return this.publicFoldersEnabled;
    }

    public void setPublicFoldersEnabled(Boolean aPublicFoldersEnabled) {
        this.publicFoldersEnabled = aPublicFoldersEnabled;
    }

    public Boolean getVersioningEnabled() {
        return this.versioningEnabled;
    }

    public void setVersioningEnabled(Boolean aVersioningEnabled) {
        this.versioningEnabled = aVersioningEnabled;
    }

    public Boolean getSearchEnabled() {
        return this.searchEnabled;
    }

    public void setSearchEnabled(Boolean aSearchEnabled) {
        this.searchEnabled = aSearchEnabled;
    }

    public String getSecSignIdTitle() {
        return secSignIdTitle;
    }

    public void setSecSignIdTitle(String secSignIdTitle) {
        this.secSignIdTitle = secSignIdTitle;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Boolean getAuditEnabled() {
        return this.auditEnabled;
    }

    public Boolean getArchiveEnabled() {
        return this.archiveEnabled;
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares the byte and certificate arrays, the
     * Date and every other referenced object with this instance.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Checks field lengths in a fixed order and throws a RestException, naming the field and an
     * error code, at the first failure only; later fields are not examined.
     */
    public void validate() throws RestException {
        String theSecSignIdValue = getSecSignId();
        // The SecSign ID is the only required value, and null fails with REQUIRED before any
        // length check runs.
        if (theSecSignIdValue == null) {
            throw new RestException("SecSignId", BoErrorType.REQUIRED.intValue());
        }

        // String.length counts UTF-16 chars, so an ID of 256 chars fails while one of exactly 255
        // passes.
        if (theSecSignIdValue.length() > 255) {
            throw new RestException("SecSignId", BoErrorType.TOO_LONG.intValue());
        }

        String theFirstNameValue = getFirstName();
        // Optional values skip the check when null; only non-null strings longer than 255 fail.
        if (theFirstNameValue != null && theFirstNameValue.length() > 255) {
            throw new RestException("firstName", BoErrorType.TOO_LONG.intValue());
        }

        String theMiddleNameValue = getMiddleName();
        if (theMiddleNameValue != null && theMiddleNameValue.length() > 255) {
            throw new RestException("middleName", BoErrorType.TOO_LONG.intValue());
        }

        String theFamilyNameValue = getFamilyName();
        if (theFamilyNameValue != null && theFamilyNameValue.length() > 255) {
            throw new RestException("familyName", BoErrorType.TOO_LONG.intValue());
        }

        String theEmailAddressValue = getEmailAddress();
        if (theEmailAddressValue != null && theEmailAddressValue.length() > 255) {
            throw new RestException("emailAddress", BoErrorType.TOO_LONG.intValue());
        }

        String theCompanyNameValue = getCompanyName();
        if (theCompanyNameValue != null && theCompanyNameValue.length() > 255) {
            throw new RestException("companyName", BoErrorType.TOO_LONG.intValue());
        }

        String theCityValue = getCity();
        if (theCityValue != null && theCityValue.length() > 255) {
            throw new RestException("city", BoErrorType.TOO_LONG.intValue());
        }

        String theZipCodeValue = getZipCode();
        // The zip code has the tighter limit of 20: a 20-char code passes, while a 21-char code
        // throws TOO_LONG.
        if (theZipCodeValue != null && theZipCodeValue.length() > 20) {
            throw new RestException("zipCode", BoErrorType.TOO_LONG.intValue());
        }

        String theStateValue = getState();
        if (theStateValue != null && theStateValue.length() > 255) {
            throw new RestException("state", BoErrorType.TOO_LONG.intValue());
        }

        String theCountryValue = getCountry();
        if (theCountryValue != null && theCountryValue.length() > 255) {
            throw new RestException("country", BoErrorType.TOO_LONG.intValue());
        }
    }


    /**
     * Copies the SecSign ID and only those values whose flag is set.
     */
    public SecSignIdData copy() {

        // The result starts as a fresh instance, so its flags, type, certificate data and feature
        // switches all remain null; only the ID and the flagged values are filled.
        SecSignIdData theResult = new SecSignIdData();
        theResult.setSecSignId(secSignId);

        // Boolean.TRUE.equals treats a null flag as unset without throwing. For example, if
        // hasFirstName is null and firstName is set, the copy's firstName stays null.
        if (Boolean.TRUE.equals(getHasFirstName())) {
            theResult.setFirstName(getFirstName());
        }

        if (Boolean.TRUE.equals(getHasFamilyName())) {
            theResult.setFamilyName(getFamilyName());
        }

        if (Boolean.TRUE.equals(getHasMiddleName())) {
            theResult.setMiddleName(getMiddleName());
        }

        if (Boolean.TRUE.equals(getHasEmailAddress())) {
            theResult.setEmailAddress(getEmailAddress());
        }

        if (Boolean.TRUE.equals(getHasCompanyName())) {
            theResult.setCompanyName(getCompanyName());
        }

        if (Boolean.TRUE.equals(getHasCity())) {
            theResult.setCity(getCity());
        }

        if (Boolean.TRUE.equals(getHasState())) {
            theResult.setState(getState());
        }

        if (Boolean.TRUE.equals(getHasCountry())) {
            theResult.setCountry(getCountry());
        }

        // The zip code follows hasZipCode, not hasZipCodeFlag.
        if (Boolean.TRUE.equals(getHasZipCode())) {
            theResult.setZipCode(getZipCode());
        }

        return theResult;
    }

    /**
     * Fills this instance from position index of each parallel array in the record set,
     * overwriting the ID, type, has flags, values and certificate bytes. The feature switches,
     * title, date and user certificates keep whatever they held before. An index outside any
     * array's length throws ArrayIndexOutOfBoundsException.
     */
    public void load(SecSignIdRecordSet theSet, int index) {

        this.secSignId = theSet.getSecSignIds()[index];
        this.secSignIdType = theSet.getSecSignIdTypes()[index];

        this.hasFirstName = theSet.getHasFirstNames()[index];
        this.firstName = theSet.getFirstNames()[index];

        this.hasMiddleName = theSet.getHasMiddleNames()[index];
        this.middleName = theSet.getMiddleNames()[index];

        this.hasFamilyName = theSet.getHasFamilyNames()[index];
        this.familyName = theSet.getFamilyNames()[index];

        this.hasEmailAddress = theSet.getHasEmailAddresses()[index];
        this.companyName = theSet.getCompanyNames()[index];

        this.hasState = theSet.getHasStates()[index];
        this.city = theSet.getCities()[index];

        this.hasCountry = theSet.getHasCountries()[index];
        this.zipCode = theSet.getZipCodes()[index];

        this.hasZipCodeFlag = theSet.getHasZipCodeFlags()[index];
        this.state = theSet.getStates()[index];

        this.hasZipCode = theSet.getHasZipCodes()[index];
        this.country = theSet.getCountries()[index];

        this.hasCountryFlag = theSet.getHasCountryFlags()[index];
        this.emailAddress = theSet.getEmailAddresses()[index];

        this.hasCity = theSet.getHasCities()[index];
        this.hasCompanyName = theSet.getHasCompanyNames()[index];

        // The stored array is the same object the record set holds, not a copy.
        this.certificateBytes = theSet.getCertificateBytes()[index];
        this.hasCountryFlag = theSet.getHasCountryFlags()[index];
    }

    /**
     * Copies only the ID, type and plain values from position index. Every flag and the
     * certificate bytes keep their previous values, so calling loadPartial after load leaves the
     * earlier flags in place.
     */
    public void loadPartial(SecSignIdPartialRecordSet theSet, int index) {

        this.secSignId = theSet.getSecSignIds()[index];
        this.secSignIdType = theSet.getSecSignIdTypes()[index];

        this.firstName = theSet.getFirstNames()[index];
        this.middleName = theSet.getMiddleNames()[index];
        this.familyName = theSet.getFamilyNames()[index];
        this.emailAddress = theSet.getEmailAddresses()[index];

        this.companyName = theSet.getCompanyNames()[index];
        this.city = theSet.getCities()[index];
        this.zipCode = theSet.getZipCodes()[index];
        this.state = theSet.getStates()[index];
        this.country = theSet.getCountries()[index];
    }
    
    /**
     * Writes this instance's values into the given search object, or into a new one when the
     * argument is null, and returns that object. A passed object is changed in place and has its
     * field list replaced.
     */
    public SecSignIdSearchParams toSearchParams( SecSignIdSearchParams aSearchParams )
    {
    	// The mask array names the eleven fields the search should consider, and a new array is
    	// created on each call.
    	int[] masks = new int[] { SecSignIdSearchParams.FIELD_SECSIGNID_TYPE,
                				  SecSignIdSearchParams.FIELD_FIRST_NAME,
                				  SecSignIdSearchParams.FIELD_MIDDLE_NAME,
                				  SecSignIdSearchParams.FIELD_FAMILY_NAME,
                				  SecSignIdSearchParams.FIELD_COMPANY_NAME,
                				  SecSignIdSearchParams.FIELD_STATE,
                				  SecSignIdSearchParams.FIELD_ZIP_CODE,
                				  SecSignIdSearchParams.FIELD_CITY,
                				  SecSignIdSearchParams.FIELD_COUNTRY,
                				  SecSignIdSearchParams.FIELD_EMAIL_ADDRESS,
                				  SecSignIdSearchParams.FIELD_CERTIFICATE };

    	// Reusing the caller's object means any earlier values in it are overwritten field by
    	// field.
    	SecSignIdSearchParams theSearchParams = (aSearchParams == null ? new SecSignIdSearchParams( ) : aSearchParams );

        theSearchParams.setFields( masks );
        
        // Values are passed on as they are, null included, so a field that was never loaded
        // reaches the search object as null.
        theSearchParams.setSecSignIdType( secSignIdType );
        theSearchParams.setFirstName( firstName );
        theSearchParams.setMiddleName( middleName );
        theSearchParams.setFamilyName( familyName );
        theSearchParams.setHasFirstName( hasFirstName );
        theSearchParams.setHasMiddleName( hasMiddleName );
        theSearchParams.setHasFamilyName( hasFamilyName );
        theSearchParams.setHasEmailAddress( hasEmailAddress );
        
    	theSearchParams.setCompanyName( companyName );
    	theSearchParams.setHasState( hasState );
    	theSearchParams.setState( state );

    	theSearchParams.setZipCode( zipCode );
    	theSearchParams.setCity( city );
    	theSearchParams.setHasZipCode( hasZipCode );

    	theSearchParams.setHasZipCodeFlag( hasZipCodeFlag );
    	
    	theSearchParams.setHasCountry( hasCountry );
        // The country goes through its getter, which returns the same field that the direct reads
        // around it use.
        theSearchParams.setCountry( getCountry() );
    	theSearchParams.setHasCountryFlag( hasCountryFlag );

        theSearchParams.setEmailAddress( emailAddress );
        theSearchParams.setHasCompanyName( hasCompanyName );

         theSearchParams.setCertificateBytes( certificateBytes );

        return theSearchParams;
    }

    /**
     * Copies feature switches, title and creation date from the options object. A null argument
     * returns at once and leaves every field unchanged.
     */
    public void applyOptions( PortalOptions aOptions )
    {
        if ( aOptions == null )
        {
            return;
        }

        // Every switch is overwritten, so values set earlier through the setters are lost once
        // options are applied.
        downloadEnabled    = aOptions.isDownloadEnabled();
        deleteEnabled      = aOptions.isDeleteEnabled();
        documentsEnabled   = aOptions.isDocumentsEnabled();
        uploadEnabled      = aOptions.isUploadEnabled();
        sharingEnabled     = aOptions.isSharingEnabled();
        foldersEnabled     = aOptions.isFoldersEnabled();

        commentsEnabled       = aOptions.isCommentsEnabled();

        signingEnabled        = aOptions.isSigningEnabled();
        invitationsEnabled    = aOptions.isInvitationsEnabled();
        notificationsEnabled  = aOptions.isNotificationsEnabled();
        publicFoldersEnabled  = aOptions.isPublicFoldersEnabled();
        versioningEnabled     = aOptions.isVersioningEnabled();
        searchEnabled         = aOptions.isSearchEnabled();

        secSignIdTitle =  aOptions.getSecSignIdTitle();
        // Stores whatever Date the getter returns, by reference.
        creationDate   =  aOptions.getCreationDate();

        auditEnabled      = aOptions.isAuditEnabled();
        archiveEnabled    = aOptions.isArchiveEnabled();
        
    }

    /**
     * Builds the ID followed by ten quoted values in parentheses, leaving out flags and
     * certificates. String concatenation prints null fields as null, so an instance with only the
     * ID A set gives a result starting A ('null', 'null'.
     */
    @Override
    public String toString()
    {
        return this.secSignId + " ('"+ secSignIdType + "', '" + firstName + "', '" + middleName + "', '" + familyName + "', '" + emailAddress + "', '" + companyName + "', '" + zipCode + "', '" + city + "', '" + state + "', '" + country + "')";
    }

}
