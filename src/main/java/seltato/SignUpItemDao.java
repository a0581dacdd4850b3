/*
 * Provides database access for sign-up form items and static helpers that link those items to eID
 * identity data. Instances persist items through the inherited AbstractDao operations.
 * deleteBySignUpConfId removes all items of one sign-up configuration. The static helpers build
 * the default item list, copy eID attributes into an IdProfile, and preset item values from eID
 * attributes. createFromConf turns a configuration's items into an AttributeRequestBuilder by
 * mapping each column to an eID attribute and merging the mandatory flags. Both name and street
 * splitting use the same rule: the first word of the given names is the first name, and the last
 * word of the street line is the house number.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import welroren.user.bo.IdProfile;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SignUpItem;

public class SignUpItemDao extends AbstractDao<SignUpItem> {

    /**
     * Sets a display alias only when the item has none. Columns named "ext_<n>" take their label
     * from PersonDataType. For example, "ext_12" looks up type 12. If that lookup yields
     * "UNKNOWN", the description of PersonDataType row 12 is loaded instead. Any other name must
     * equal a SignUpColumn constant exactly, otherwise valueOf throws IllegalArgumentException. A
     * non-numeric suffix after "ext_" makes Integer.valueOf throw NumberFormatException.
     */
    public static void applyFallbackAlias(SignUpItem currentItem, RequestContext requestContext, Connection connection) {

        String currentAlias = currentItem.getColumnAlias();
        String name = currentItem.getColumnName();

        if (StringUtils.isNotEmpty(currentAlias)) {
            return;
        }

        Log.debug("Determining the fallback visual name for the signup item: " + name);

        if (name.startsWith("ext_")) {
            String fallbackAlias = PersonDataType.getPersonDataTypeAsString(Integer.valueOf(name.substring(4)));
            // "UNKNOWN" means no built-in type exists for that number, so the database row with
            // the same id is the next source.
            if ("UNKNOWN".equals(fallbackAlias)) {
                Long id = Long.valueOf(name.substring(4));
                PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao(requestContext, null);
                try {
                    fallbackAlias = personDataTypeDao.findById(id, connection).getDescription();
                } catch (SQLException | ServiceException e) {
                    // The error is only logged, so fallbackAlias keeps "UNKNOWN" and that text
                    // becomes the alias.
                    Log.error(e, "Failed to load a fallback alias to show on the SignUp page for the PersonDataType: " + id);
                }
            }
            currentItem.setColumnAlias(fallbackAlias);
        } else {
            currentItem.setColumnAlias(SignUpColumn.valueOf(name).getLabel());
        }
    }

    public SignUpItemDao(RequestContext requestContext, DaoSettings daoSettings) {
        super(requestContext, daoSettings);
    }

    @Override
    protected SignUpItem create() {
        return new SignUpItem();
    }

    @Override
    public void save(Entity entity, Connection conn) throws ServiceException, FieldValidationException, SQLException {
        saveEntity(entity, conn, false);
    }

    /**
     * A null id is rejected before the example is built. Otherwise the example carries only
     * signUpConfId, so the deletion targets the items of that configuration, and the method
     * returns whatever deleteByExample reports.
     */
    public long deleteBySignUpConfId(Long signUpConfId, Connection conn) throws ServiceException, SQLException {

        if (signUpConfId == null) {
            throw new ServiceException("No valid signUpConfigId provided for deletion of signUpItems!");
        }

        SignUpItem deletionExample = new SignUpItem();
        deletionExample.setSignUpConfId(signUpConfId);

        return deleteByExample(deletionExample, conn);

    }

    /**
     * Builds a new list on each call with column indices 0 to 2. The email column is mandatory and
     * serves as the user name. First and last name are optional and not used for the user name.
     */
    public static List<SignUpItem> createDefaultItems() {
        List<SignUpItem> defaultItems = new ArrayList<>();

        SignUpItem emailColumn = new SignUpItem();
        emailColumn.setColumnIndex(0);
        emailColumn.setColumnName("email");
        emailColumn.setMandatoryColumn(Boolean.TRUE);
        emailColumn.setForUserName(Boolean.TRUE);
        defaultItems.add(emailColumn);

        SignUpItem firstNameColumn = new SignUpItem();
        firstNameColumn.setColumnIndex(1);
        firstNameColumn.setColumnName("firstname");
        firstNameColumn.setMandatoryColumn(Boolean.FALSE);
        firstNameColumn.setForUserName(Boolean.FALSE);
        defaultItems.add(firstNameColumn);

        SignUpItem lastNameColumn = new SignUpItem();
        lastNameColumn.setColumnIndex(2);
        lastNameColumn.setColumnName("lastname");
        lastNameColumn.setMandatoryColumn(Boolean.FALSE);
        lastNameColumn.setForUserName(Boolean.FALSE);
        defaultItems.add(lastNameColumn);

        return defaultItems;

    }

    /**
     * Copies only non-empty eID attributes, so profile fields whose attribute is empty keep their
     * previous values.
     */
    public static void fillProfileFromEid(IdProfile idProfile, EidAttributeReader eidAttributes) {

        String fullGivenNames = eidAttributes.getGivenNames();
        if (StringUtils.isNotEmpty(fullGivenNames)) {

            // Splits on single spaces. For example, "Anna Maria Luise" gives first name "Anna" and
            // middle name "Maria Luise". A single word becomes the first name, and the middle name
            // is set to null.
            String[] firstAndMiddleNames = fullGivenNames.split(" ");
            idProfile.setFirstName(firstAndMiddleNames.length > 1 ? firstAndMiddleNames[0] : fullGivenNames);
            // Skips the first word plus one character for the separating space, which keeps all
            // remaining given names together.
            idProfile.setMiddleName(firstAndMiddleNames.length > 1 ? fullGivenNames.substring(firstAndMiddleNames[0].length() + 1) : null);

        }

        String lastName = eidAttributes.getFamilyNames();
        if (StringUtils.isNotEmpty(lastName)) {
            idProfile.setLastName(lastName);
        }

        String title = eidAttributes.getAcademicTitle();
        if (StringUtils.isNotEmpty(title)) {
            idProfile.setTitle(title);
        }

        String birthDateString = eidAttributes.getDateOfBirth();
        if (StringUtils.isNotEmpty(birthDateString)) {

            // A new SimpleDateFormat is created per call because instances of that class are not
            // thread-safe. It expects the form "yyyy-MM-dd".
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY);
            try {
                Date birthDate = format.parse(birthDateString);
                idProfile.setBirthDate(birthDate);
            } catch (ParseException e) {
                // An unparsable date is logged and skipped, so the profile's birth date stays as
                // it was.
                Log.error("SignUp: Failed to parse the birthDate form the eId Ident response. Date: " + birthDateString);
            }

        }

        String birthPlace = eidAttributes.getPlaceOfBirth();
        if (StringUtils.isNotEmpty(birthPlace)) {
            idProfile.setBirthPlace(birthPlace);
        }

        String fullAddress = eidAttributes.getStreet();
        if (StringUtils.isNotEmpty(fullAddress)) {

            // the last word of the street line is taken as the house number
            String[] addressSplit = fullAddress.split(" ");
            int numberIndex = addressSplit.length - 1;

            // Removes the last word and the space before it. For example, "Lange Straße 12" gives
            // address1 "Lange Straße" and address2 "12". A one-word street goes wholly into
            // address1, and address2 becomes null.
            String address1 = addressSplit.length > 1 ? fullAddress.substring(0, fullAddress.length() - addressSplit[numberIndex].length() - 1) : fullAddress;
            String address2 = addressSplit.length > 1 ? addressSplit[numberIndex] : null;

            idProfile.setAddress1(address1);
            idProfile.setAddress2(address2);

        }

        String city = eidAttributes.getCity();
        if (StringUtils.isNotEmpty(city)) {
            idProfile.setCity(city);
        }

        String zipCode = eidAttributes.getZipCode();
        if (StringUtils.isNotEmpty(zipCode)) {
            idProfile.setZipCode(zipCode);
        }

        String state = eidAttributes.getState();
        if (StringUtils.isNotEmpty(state)) {
            idProfile.setState(state);
        }

        String country = eidAttributes.getCountry();
        if (StringUtils.isNotEmpty(country)) {
            idProfile.setCountry(country);
        }

    }

    /**
     * Fills preset values for the columns it recognizes and marks each of them immutable, even
     * when the preset is null. Other columns are left untouched. Unlike fillProfileFromEid, values
     * are not checked for emptiness, the birth date stays as the raw string, and birthcountry
     * takes the nationality. Given names and street must be non-null, because both are split
     * before the loop.
     */
    public static void applyPresetValues(EidAttributeReader eidAttributes, List<SignUpItem> signUpItems) {
        if (signUpItems == null || signUpItems.isEmpty()) {
            return;
        }

        String fullGivenNames = eidAttributes.getGivenNames();
        // Split once before the loop so that firstname and middlename share the result, using the
        // same rule as fillProfileFromEid.
        String[] fullGivenNamesSplit = fullGivenNames.split(" ");

        String fullAddress = eidAttributes.getStreet();
        String[] fullAddressSplit = fullAddress.split(" ");
        // Index of the last word, which is treated as the house number in the address1 and
        // address2 cases.
        int numberIndex = fullAddressSplit.length - 1;

        for (SignUpItem signUpItem : signUpItems) {

            switch (signUpItem.getColumnName()) {
                case "firstname":
                    signUpItem.setPresetValue(fullGivenNamesSplit.length > 1 ? fullGivenNamesSplit[0] : fullGivenNames);
                    signUpItem.setImmutable(true);
                    break;
                case "middlename":
                    signUpItem.setPresetValue(fullGivenNamesSplit.length > 1 ? fullGivenNames.substring(fullGivenNamesSplit[0].length() + 1) : null);
                    signUpItem.setImmutable(true);
                    break;
                case "lastname":
                    signUpItem.setPresetValue(eidAttributes.getFamilyNames());
                    signUpItem.setImmutable(true);
                    break;
                case "title":
                    signUpItem.setPresetValue(eidAttributes.getAcademicTitle());
                    signUpItem.setImmutable(true);
                    break;
                case "birthdate":
                    signUpItem.setPresetValue(eidAttributes.getDateOfBirth());
                    signUpItem.setImmutable(true);
                    break;
                case "birthplace":
                    signUpItem.setPresetValue(eidAttributes.getPlaceOfBirth());
                    signUpItem.setImmutable(true);
                    break;
                case "birthcountry":
                    signUpItem.setPresetValue(eidAttributes.getNationality());
                    signUpItem.setImmutable(true);
                    break;
                case "address1":
                    signUpItem.setPresetValue(fullAddressSplit.length > 1 ? fullAddress.substring(0, fullAddress.length() - fullAddressSplit[numberIndex].length() - 1) : fullAddress);
                    signUpItem.setImmutable(true);
                    break;
                case "address2":
                    signUpItem.setPresetValue(fullAddressSplit.length > 1 ? fullAddressSplit[numberIndex] : null);
                    signUpItem.setImmutable(true);
                    break;
                case "city":
                    signUpItem.setPresetValue(eidAttributes.getCity());
                    signUpItem.setImmutable(true);
                    break;
                case "zip":
                    signUpItem.setPresetValue(eidAttributes.getZipCode());
                    signUpItem.setImmutable(true);
                    break;
                case "state":
                    signUpItem.setPresetValue(eidAttributes.getState());
                    signUpItem.setImmutable(true);
                    break;
                case "country":
                    signUpItem.setPresetValue(eidAttributes.getCountry());
                    signUpItem.setImmutable(true);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Maps a column name to the eID attribute group that supplies it. Both name columns map to
     * GivenNames, and every address column maps to PlaceOfResidence. Unrecognized names return
     * null, which collectMandatoryColumns skips.
     */
    private static String mapToAttributeName(String name) {
        String attributeName = null;
        switch (name) {
            case "firstname":
                attributeName = "GivenNames";
                break;
            case "middlename":
                attributeName = "GivenNames";
                break;
            case "lastname":
                attributeName = "FamilyNames";
                break;
            case "title":
                attributeName = "AcademicTitle";
                break;
            case "birthdate":
                attributeName = "DateOfBirth";
                break;
            case "birthplace":
                attributeName = "PlaceOfBirth";
                break;
            case "birthcountry":
                attributeName = "Nationality";
                break;
            case "address1":
            case "address2":
            case "city":
            case "zip":
            case "state":
            case "country":
                attributeName = "PlaceOfResidence";
                break;
            default:
                break;
        }
        return attributeName;
    }

    /**
     * Merges per-column mandatory flags into one flag per attribute, mutating and returning the
     * map it is given. The mandatory flag is unboxed, so it must be non-null for every mapped
     * column.
     */
    private static Map<String, Boolean> collectMandatoryColumns(Map<String, Boolean> aggregatedAttribute, List<SignUpItem> signUpItems) {

        for (SignUpItem signUpItem : signUpItems) {

            String name = signUpItem.getColumnName();
            Boolean mandatory = signUpItem.getMandatoryColumn();
            String attributeName = mapToAttributeName(name);
            if (StringUtils.isNull(attributeName)) {
                continue;
            }

            // Several columns can map to the same attribute. In case of at least one
            // optional and another mandatory entry for an attribute, the mandatory status is forced.
            boolean attributePreviouslyExisting = aggregatedAttribute.get(attributeName) != null;
            // An entry is written on the first sight of an attribute or when the column is
            // mandatory, so an optional column never downgrades an earlier mandatory one. For
            // example, address1 optional then city mandatory ends as true. City mandatory then
            // address1 optional also stays true.
            boolean mandatoryAttribute = mandatory || !attributePreviouslyExisting;
            if (mandatoryAttribute) {
                aggregatedAttribute.put(attributeName, mandatory);
            }
        }

        return aggregatedAttribute;
    }

    /**
     * Creates an AttributeRequestBuilder instance from a signUpConfig db entry.
     *
     * @return AttributeRequestBuilder instance (DTO)
     */
    public static AttributeRequestBuilder createFromConf(SignUpConf signUpConf) {
        AttributeRequestBuilder attributes = new AttributeRequestBuilder();
        List<SignUpItem> signUpItems = signUpConf.getSignUpItems();

        Map<String, Boolean> aggregatedMandatoryFlags = new HashMap<>();

        // Aggregation must finish before applying, so that each attribute is set exactly once with
        // its merged flag.
        return applyAttributes(attributes, collectMandatoryColumns(aggregatedMandatoryFlags, signUpItems));
    }

    /**
     * Iterates a HashMap, so the order is unspecified. Each key is applied once, so the order does
     * not change the result.
     */
    private static AttributeRequestBuilder applyAttributes(AttributeRequestBuilder attributes, Map<String, Boolean> pivotResult) {
        for (String key : pivotResult.keySet()) {
            applyAttribute(attributes, key, pivotResult.get(key));
        }
        return attributes;
    }

    private static AttributeRequestBuilder applyAttribute(AttributeRequestBuilder attributes, String attributeName, Boolean mandatory) {
        // Unboxing requires a non-null flag. Attribute names not listed below are ignored.
        boolean isMandatorySet = mandatory;
        switch (attributeName) {
            case "GivenNames":
                attributes.setGivenNames(isMandatorySet);
                break;
            case "FamilyNames":
                attributes.setFamilyNames(isMandatorySet);
                break;
            case "AcademicTitle":
                attributes.setAcademicTitle(isMandatorySet);
                break;
            case "DateOfBirth":
                attributes.setDateOfBirth(isMandatorySet);
                break;
            case "PlaceOfBirth":
                attributes.setPlaceOfBirth(isMandatorySet);
                break;
            case "Nationality":
                attributes.setNationality(isMandatorySet);
                break;
            case "PlaceOfResidence":
                attributes.setPlaceOfResidence(isMandatorySet);
                break;
            default:
                break;
        }
        return attributes;
    }

    /**
     * Constant names double as the stored column names that applyFallbackAlias resolves with
     * valueOf. Each label is the German display text used when an item has no alias.
     */
    public enum SignUpColumn {

        email("E-Mail-Adresse"), firstname("Vorname"), lastname("Nachname"), secsignid("Nutzername"), title("Titel"), department(
                "Abteilung"), middlename("Zweiter Vorname"), salutation("Anrede"), birthdate("Geburtsdatum"), birthplace("Geburtsort"), birthcountry(
                        "Geburtsland"), mobilephonenr("Mobiltelefonnummer"), landlinenr("Festnetz-Telefonnummer"), position(
                                "Position/Funktion"), company("Firma"), co("C/O"), attraddition1("Adresszusatz 1"), attraddition2(
                                        "Adresszusatz 2"), address1("Straße"), address2("Hausnummer"), city("Stadt"), zip("Postleitzahl"), state(
                                                "Bundesland"), country("Land"), upn("User Principal Name"), adguid("GUID im Active Directory"), adsid(
                                                        "SID im Active Directory");

        private final String label;

        SignUpColumn(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

    }

}
