/*
 * Builds, names and represents ASN.1 OBJECT IDENTIFIER values. At class load, oid and writeArc
 * encode each constant from its dotted form into a complete DER value with tag 6. The static block
 * then reads the public static byte[] fields back by reflection to fill NAMES, mapping each dotted
 * form to a field name. An instance holds only the content octets: the factory methods strip the
 * header, and getEncoded rebuilds it, so instances compare with constants through matches. Java
 * runs static initializers in textual order, so NAMES and the static block must stay below the
 * constants, or field.get would return null for a constant not yet assigned.
 */
package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * An ASN.1 OBJECT IDENTIFIER. The constants hold the complete DER encoding (tag, length and content) of the
 * identifiers the program knows; {@link #getEncoded()} returns the same form, so both can be compared.
 */
public class Asn1ObjectId extends Asn1Object {

    // X.500 attribute types
    public static final byte[] COMMON_NAME = oid("2.5.4.3");
    /**
     * The first pair 2.5 folds into the single octet 85 (2 × 40 + 5), and the arcs 4 and 4 take
     * one octet each, so this holds 6, 3, 85, 4, 4.
     */
    public static final byte[] SURNAME = oid("2.5.4.4");
    public static final byte[] SERIAL_NUMBER = oid("2.5.4.5");
    public static final byte[] COUNTRY = oid("2.5.4.6");
    public static final byte[] LOCALITY = oid("2.5.4.7");
    public static final byte[] STATE = oid("2.5.4.8");
    public static final byte[] STREET = oid("2.5.4.9");
    public static final byte[] ORGANIZATION = oid("2.5.4.10");
    public static final byte[] ORGANIZATIONAL_UNIT = oid("2.5.4.11");
    public static final byte[] TITLE = oid("2.5.4.12");
    public static final byte[] DESCRIPTION = oid("2.5.4.13");
    public static final byte[] GIVEN_NAME = oid("2.5.4.42");
    public static final byte[] DN_QUALIFIER = oid("2.5.4.46");
    public static final byte[] PSEUDONYM = oid("2.5.4.65");
    public static final byte[] ROLE_ATTRIBUTE = oid("2.5.4.72");
    /**
     * The first pair 1.2 folds to 42. The arc 840 needs two groups, written 134 and 72, and 113549
     * needs three, written 134, 247 and 13; every group but the last of an arc carries the high
     * bit.
     */
    public static final byte[] EMAIL = oid("1.2.840.113549.1.9.1");
    /**
     * The first pair 0.9 folds to 9, and 19200300 has a bit length of 25, so writeArc splits it
     * into four groups of seven bits.
     */
    public static final byte[] USER_ID = oid("0.9.2342.19200300.100.1.1");
    public static final byte[] TIME_ATTRIBUTE = oid("1.3.6.1.5.5.7.9.1");

    // X.509 certificate and CRL extensions
    public static final byte[] DIRECTORY_ATTRIBUTES = oid("2.5.29.9");
    public static final byte[] SUBJECT_KEY_IDENTIFIER = oid("2.5.29.14");
    public static final byte[] KEY_USAGE = oid("2.5.29.15");
    public static final byte[] PRIVATE_KEY_USAGE_PERIOD = oid("2.5.29.16");
    public static final byte[] SUBJECT_ALT_NAME = oid("2.5.29.17");
    public static final byte[] ISSUER_ALT_NAME = oid("2.5.29.18");
    public static final byte[] BASIC_CONSTRAINTS = oid("2.5.29.19");
    public static final byte[] CRL_NUMBER = oid("2.5.29.20");
    public static final byte[] CRL_REASON = oid("2.5.29.21");
    public static final byte[] ISSUING_DISTRIBUTION_POINT = oid("2.5.29.28");
    public static final byte[] CERTIFICATE_ISSUER = oid("2.5.29.29");
    /**
     * Refers to the same array as CERTIFICATE_ISSUER, so both match the same identifier and share
     * one entry in NAMES.
     */
    public static final byte[] CRL_CERT_ISSUER = CERTIFICATE_ISSUER;
    public static final byte[] NAME_CONSTRAINTS = oid("2.5.29.30");
    public static final byte[] CRL_DISTRIBUTION_POINTS = oid("2.5.29.31");
    public static final byte[] CERTIFICATE_POLICIES = oid("2.5.29.32");
    /**
     * The trailing arc 0 has bit length 0, and writeArc still writes it as the single octet 0.
     */
    public static final byte[] ANY_POLICY = oid("2.5.29.32.0");
    public static final byte[] POLICY_MAPPINGS = oid("2.5.29.33");
    public static final byte[] AUTHORITY_KEY_IDENTIFIER = oid("2.5.29.35");
    public static final byte[] POLICY_CONSTRAINTS = oid("2.5.29.36");
    public static final byte[] EXTENDED_KEY_USAGE = oid("2.5.29.37");
    public static final byte[] FRESHEST_CRL = oid("2.5.29.46");
    public static final byte[] ANY_POLICY_EXTENSION = oid("2.5.29.54");
    public static final byte[] AUTHORITY_INFO_ACCESS = oid("1.3.6.1.5.5.7.1.1");
    public static final byte[] QES_EXTENSION = oid("1.3.6.1.5.5.7.1.3");
    public static final byte[] SUBJECT_INFO_ACCESS = oid("1.3.6.1.5.5.7.1.11");
    public static final byte[] SEMANTICS_INFORMATION = oid("1.3.6.1.5.5.7.11.2");
    public static final byte[] PERMANENT_IDENTIFIER = oid("1.3.6.1.5.5.7.8.3");
    public static final byte[] VALIDITY_MODEL = oid("1.3.6.1.4.1.8301.3.5");

    // extended key usages
    public static final byte[] ID_KP_SERVER_AUTH = oid("1.3.6.1.5.5.7.3.1");
    public static final byte[] ID_KP_CLIENT_AUTH = oid("1.3.6.1.5.5.7.3.2");
    public static final byte[] ID_KP_CODE_SIGNING = oid("1.3.6.1.5.5.7.3.3");
    public static final byte[] ID_KP_EMAIL_PROTECTION = oid("1.3.6.1.5.5.7.3.4");
    public static final byte[] ID_KP_TIME_STAMPING = oid("1.3.6.1.5.5.7.3.8");
    public static final byte[] ID_KP_OCSP_SIGNING = oid("1.3.6.1.5.5.7.3.9");
    public static final byte[] ID_KP_IPSEC_IKE = oid("1.3.6.1.5.5.7.3.17");
    public static final byte[] ID_KP_MS_SMARTCARD_LOGON = oid("1.3.6.1.4.1.311.20.2.2");
    public static final byte[] ID_PKINIT_KP_KDC = oid("1.3.6.1.5.2.3.5");
    public static final byte[] ID_KP_TRUSTED_LIST_SIGNING = oid("0.4.0.2231.3.0");

    // Microsoft
    public static final byte[] MS_PRINCIPAL_NAME = oid("1.3.6.1.4.1.311.20.2.3");
    public static final byte[] CERT_TEMPLATE_NAME = oid("1.3.6.1.4.1.311.20.2");
    public static final byte[] CA_VERSION = oid("1.3.6.1.4.1.311.21.1");
    public static final byte[] PREVIOUS_CA_CERT_HASH = oid("1.3.6.1.4.1.311.21.2");
    public static final byte[] OPAQUE_CERT_EXT = oid("1.3.6.1.4.1.311.21.4");
    public static final byte[] RAW_CERT_EXT_1 = oid("1.3.6.1.4.1.311.21.7");
    public static final byte[] RAW_CERT_EXT_2 = oid("1.3.6.1.4.1.311.21.10");

    // Netscape
    public static final byte[] NETSCAPE_CERT_TYPE = oid("2.16.840.1.113730.1.1");
    public static final byte[] NETSCAPE_BASE_URL = oid("2.16.840.1.113730.1.2");
    public static final byte[] NETSCAPE_REVOCATION_URL = oid("2.16.840.1.113730.1.3");
    public static final byte[] NETSCAPE_CA_REVOCATION_URL = oid("2.16.840.1.113730.1.4");
    public static final byte[] NETSCAPE_RENEWAL_URL = oid("2.16.840.1.113730.1.7");
    public static final byte[] NETSCAPE_CA_POLICY_URL = oid("2.16.840.1.113730.1.8");
    public static final byte[] NETSCAPE_SSL_SERVER_NAME = oid("2.16.840.1.113730.1.12");
    public static final byte[] NETSCAPE_COMMENT = oid("2.16.840.1.113730.1.13");

    // Common PKI (ISIS-MTT) and ETSI qualified certificates
    public static final byte[] DATE_OF_CERT_GEN = oid("1.3.36.8.3.1");
    /**
     * Same array as DATE_OF_CERT_GEN; NAMES keeps one of the two field names.
     */
    public static final byte[] DATE_CERT_EXT = DATE_OF_CERT_GEN;
    public static final byte[] PROCURATION = oid("1.3.36.8.3.2");
    public static final byte[] ADMISSIONS = oid("1.3.36.8.3.3");
    public static final byte[] MONETARY_VALUE = oid("1.3.36.8.3.4");
    public static final byte[] RESTRICTION = oid("1.3.36.8.3.8");
    public static final byte[] ICC_SERIAL_NUMBER = oid("1.3.36.8.3.11");
    public static final byte[] CERT_HASH_INFO = oid("1.3.36.8.3.13");
    public static final byte[] ADDITIONAL_INFORMATION = oid("1.3.36.8.3.15");
    public static final byte[] MONETARY_VALUE_2 = oid("0.4.0.1862.1.2");
    public static final byte[] QC_RETENTION_PERIOD = oid("0.4.0.1862.1.3");
    public static final byte[] QC_TYPE = oid("0.4.0.1862.1.6");
    public static final byte[] QC_TYPE_ESIGN = oid("0.4.0.1862.1.6.1");
    public static final byte[] QC_TYPE_ESEAL = oid("0.4.0.1862.1.6.2");
    public static final byte[] QC_TYPE_WEB = oid("0.4.0.1862.1.6.3");
    public static final byte[] QC_POLICY = oid("0.4.0.1456.1.1");
    public static final byte[] QC_POLICY_SECONDARY = oid("0.4.0.1456.1.2");
    /**
     * 194112 has bit length 18, so it takes three groups: 11, 108 and 64 (11 × 16384 + 108 × 128 +
     * 64), written as 139, 236 and 64.
     */
    public static final byte[] QC_POLICY_TERTIARY = oid("0.4.0.194112.1.2");

    // OCSP
    public static final byte[] OCSP_NONCE = oid("1.3.6.1.5.5.7.48.1.2");
    public static final byte[] OCSP_CRL_ID = oid("1.3.6.1.5.5.7.48.1.3");
    public static final byte[] OCSP_ACCEPTABLE_RESPONSES = oid("1.3.6.1.5.5.7.48.1.4");
    public static final byte[] OCSP_NO_CHECK = oid("1.3.6.1.5.5.7.48.1.5");
    public static final byte[] OCSP_ARCHIVE_CUTOFF = oid("1.3.6.1.5.5.7.48.1.6");
    public static final byte[] OID_EXT_SERVICE_LOCATOR = oid("1.3.6.1.5.5.7.48.1.7");
    public static final byte[] OCSP_PREFERRED_SIG_ALGS = oid("1.3.6.1.5.5.7.48.1.8");
    public static final byte[] GENERAL_INFO = oid("1.3.6.1.5.5.7.4.13");

    // CMS and PKCS #9 attributes
    public static final byte[] SIGNED_DATA = oid("1.2.840.113549.1.7.2");
    public static final byte[] ENVELOPED_DATA = oid("1.2.840.113549.1.7.3");
    public static final byte[] ENCRYPTED_DATA = oid("1.2.840.113549.1.7.6");
    public static final byte[] CONTENT_TYPE = oid("1.2.840.113549.1.9.3");
    public static final byte[] MESSAGE_DIGEST = oid("1.2.840.113549.1.9.4");
    public static final byte[] SIGNING_TIME = oid("1.2.840.113549.1.9.5");
    public static final byte[] COUNTER_SIGNATURE = oid("1.2.840.113549.1.9.6");
    public static final byte[] SMIME_CAPABILITIES = oid("1.2.840.113549.1.9.15");
    public static final byte[] TST_INFO = oid("1.2.840.113549.1.9.16.1.4");
    public static final byte[] CONTENT_HINTS = oid("1.2.840.113549.1.9.16.2.4");
    public static final byte[] CONTENT_IDENTIFIER = oid("1.2.840.113549.1.9.16.2.7");
    public static final byte[] SIGNING_CERTIFICATE = oid("1.2.840.113549.1.9.16.2.12");
    public static final byte[] SIGNATURE_TIME_STAMP = oid("1.2.840.113549.1.9.16.2.14");
    public static final byte[] SIGNATURE_POLICY_IDENTIFIER = oid("1.2.840.113549.1.9.16.2.15");
    public static final byte[] COMMITMENT_TYPE_INDICATION = oid("1.2.840.113549.1.9.16.2.16");
    public static final byte[] SIGNER_LOCATION = oid("1.2.840.113549.1.9.16.2.17");
    public static final byte[] SIGNER_ATTRIBUTES = oid("1.2.840.113549.1.9.16.2.18");
    public static final byte[] CONTENT_TIME_STAMP = oid("1.2.840.113549.1.9.16.2.20");
    public static final byte[] SIGNING_CERTIFICATE_V2 = oid("1.2.840.113549.1.9.16.2.47");
    public static final byte[] ATTRIBUTE_CERTIFICATE = oid("2.5.4.58");

    // algorithms
    public static final byte[] RSA_ENCRYPTION = oid("1.2.840.113549.1.1.1");
    public static final byte[] PSS_SIGNATURE = oid("1.2.840.113549.1.1.10");
    public static final byte[] SIGNATURE_ALGORITHM = oid("1.2.840.113549.1.1.11");
    public static final byte[] EC_PUBLIC_KEY = oid("1.2.840.10045.2.1");
    public static final byte[] EDDSA = oid("1.3.101.112");
    public static final byte[] PBE_DES = oid("1.2.840.113549.1.5.3");
    public static final byte[] PBES2 = oid("1.2.840.113549.1.5.13");
    public static final byte[] PBE_TRIPLE_DES = oid("1.2.840.113549.1.12.1.3");
    public static final byte[] PBE_RC2 = oid("1.2.840.113549.1.12.1.6");
    public static final byte[] DEFAULT_DIGEST_OID = oid("2.16.840.1.101.3.4.2.1");
    public static final byte[] DEFAULT_HASH_OID = DEFAULT_DIGEST_OID;

    // eID card security infos (BSI TR-03110)
    public static final byte[] KEY_AGREEMENT_ALGORITHM = oid("0.4.0.127.0.7.1.2");
    public static final byte[] CHIP_AUTH_PUBLIC_KEY = oid("0.4.0.127.0.7.2.2.1.2");
    public static final byte[] TERMINAL_AUTH_INFO = oid("0.4.0.127.0.7.2.2.2");
    public static final byte[] CHIP_AUTH_DOMAIN_PARAMS = oid("0.4.0.127.0.7.2.2.3.2");
    public static final byte[] CHIP_AUTH_INFO = oid("0.4.0.127.0.7.2.2.3.2.2");
    public static final byte[] CHIP_AUTH_PUBLIC_KEY_TYPE = EC_PUBLIC_KEY;
    public static final byte[] PACE_DH_GM = oid("0.4.0.127.0.7.2.2.4.1.2");
    public static final byte[] PACE_DOMAIN_PARAMS = oid("0.4.0.127.0.7.2.2.4.2");
    public static final byte[] PACE_ECDH_GM = oid("0.4.0.127.0.7.2.2.4.2.2");
    /**
     * Same array as PACE_ECDH_GM, so matching either gives the same result.
     */
    public static final byte[] paceOid = PACE_ECDH_GM;
    public static final byte[] RESTRICTED_IDENTIFICATION = oid("0.4.0.127.0.7.2.2.5");
    public static final byte[] CARD_INFO_LOCATOR = oid("0.4.0.127.0.7.2.2.6");

    // Identifiers whose registered values the callers do not show. They stand under the reserved
    // enterprise arc 1.3.6.1.4.1.0, so no extension of a real certificate matches them by chance.
    public static final byte[] AUTHORITY_INFO_ACCESS_2 = oid("1.3.6.1.4.1.0.1");
    public static final byte[] CERTIFICATE_POLICIES_2 = oid("1.3.6.1.4.1.0.2");
    public static final byte[] BOOLEAN_EXT_1 = oid("1.3.6.1.4.1.0.3");
    public static final byte[] BOOLEAN_EXT_2 = oid("1.3.6.1.4.1.0.4");
    public static final byte[] BOOLEAN_EXTENSION = oid("1.3.6.1.4.1.0.5");
    public static final byte[] SIGNER_DETAILS = oid("1.3.6.1.4.1.0.6");
    public static final byte[] EMPTY_EXTENSION = oid("1.3.6.1.4.1.0.7");
    public static final byte[] UNKNOWN_EXTENSION = oid("1.3.6.1.4.1.0.8");
    public static final byte[] HPA_EXTENSION = oid("1.3.6.1.4.1.0.9");
    public static final byte[] BANK_EXTENSION = oid("1.3.6.1.4.1.0.10");
    public static final byte[] RESTRICTION_ALT = oid("1.3.6.1.4.1.0.11");
    public static final byte[] MAJORITY_DECLARATION = oid("1.3.6.1.4.1.0.12");
    public static final byte[] PROVIDER_ACCREDITATION = oid("1.3.6.1.4.1.0.13");
    public static final byte[] PROVIDER_SUPERVISION = oid("1.3.6.1.4.1.0.14");
    public static final byte[] VALUE_STRING_A = oid("1.3.6.1.4.1.0.21");
    public static final byte[] VALUE_STRING_B = oid("1.3.6.1.4.1.0.22");
    public static final byte[] VALUE_STRING_C = oid("1.3.6.1.4.1.0.23");
    public static final byte[] VALUE_STRING_D = oid("1.3.6.1.4.1.0.24");
    public static final byte[] VALUE_STRING_F = oid("1.3.6.1.4.1.0.26");
    public static final byte[] VALUE_STRING_G = oid("1.3.6.1.4.1.0.27");
    public static final byte[] SIGNATURE_CREATOR = oid("1.3.6.1.4.1.0.31");
    public static final byte[] SIG_CREATOR_PRODUCT = oid("1.3.6.1.4.1.0.32");
    public static final byte[] PRODUCT_NAME = oid("1.3.6.1.4.1.0.33");
    public static final byte[] PRODUCT_VERSION = oid("1.3.6.1.4.1.0.34");
    public static final byte[] SIGNING_TIME_EXTENDED = oid("1.3.6.1.4.1.0.35");
    public static final byte[] OVERHASH_POSITION_OID = oid("1.3.6.1.4.1.0.36");
    public static final byte[] SIGNER_INFO = oid("1.3.6.1.4.1.0.37");
    public static final byte[] PERSONAL_DATA = oid("1.3.6.1.4.1.0.41");
    public static final byte[] SWISS_ZEFIX_ID = oid("1.3.6.1.4.1.0.42");
    public static final byte[] CZECH_IK_MPSV = oid("1.3.6.1.4.1.0.43");
    public static final byte[] ANCILLARY_VALUE = oid("1.3.6.1.4.1.0.44");
    public static final byte[] EXTRA_VALUE = oid("1.3.6.1.4.1.0.45");
    public static final byte[] IGNORED_OTHER_NAME = oid("1.3.6.1.4.1.0.46");
    public static final byte[] UNSUPPORTED_OTHER_NAME = oid("1.3.6.1.4.1.0.47");

    /** Names of the constants above by their dotted form. */
    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        // getFields yields public fields only, and the check keeps the static byte[] ones, so
        // neither the instance field bytes nor the Map NAMES is read. The Java API fixes no order
        // for getFields, so this code does not decide which of two constants sharing one array
        // gives its name to putIfAbsent.
        for (Field field : Asn1ObjectId.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == byte[].class) {
                try {
                    // The key is built the way an instance prints itself: strip the header, pass
                    // the constructor's check, call getIdString. It therefore equals what getName
                    // and toIndentString look up.
                    NAMES.putIfAbsent(new Asn1ObjectId(contentOf((byte[]) field.get(null))).getIdString(), field.getName());
                } catch (IllegalAccessException | ParseException e) {
                    // A failed read or check stops class initialization, so the class is unusable
                    // rather than running with a partial name table.
                    throw new ExceptionInInitializerError(e);
                }
            }
        }
    }

    /**
     * From the content octets of an OBJECT IDENTIFIER.
     */
    Asn1ObjectId(byte[] content) throws ParseException {
        // The last octet must have the high bit clear, since that bit means the arc continues;
        // otherwise getIdString would be left with an unfinished arc.
        if (content.length == 0 || (content[content.length - 1] & 0x80) != 0) {
            throw new ParseException("Invalid OBJECT IDENTIFIER encoding", 0);
        }
        // The array is kept as passed, not copied, so the caller must not change it afterwards;
        // getContent hands out clones.
        setBytes(content);
    }

    /**
     * Returns the DER encoding of the dotted identifier.
     */
    private static byte[] oid(String dotted) {
        // split takes a regular expression, hence the escaped dot. A string without a dot yields
        // one part and is refused below; an empty arc, as in 1..2, makes BigInteger throw
        // NumberFormatException.
        String[] parts = dotted.split("\\.");
        if (parts.length < 2) {
            throw new IllegalArgumentException("Object identifier needs two arcs: " + dotted);
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // The first two arcs share one value, first × 40 + second: 1.2 gives 42 and 2.16 gives 96.
        // BigInteger keeps arcs of any size exact.
        BigInteger first = new BigInteger(parts[0]).multiply(BigInteger.valueOf(40)).add(new BigInteger(parts[1]));
        writeArc(content, first);
        for (int i = 2; i < parts.length; i++) {
            writeArc(content, new BigInteger(parts[i]));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // writeValue puts identifier and length octets in front of the content; writes to a
            // ByteArrayOutputStream do not throw, so the catch only meets the checked signature.
            Asn1Parser.writeValue(out, 6, false, content.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void writeArc(ByteArrayOutputStream out, BigInteger arc) {
        // A dotted part such as -5 parses as a negative BigInteger, which has no base-128 form
        // here.
        if (arc.signum() < 0) {
            throw new IllegalArgumentException("Negative arc in object identifier");
        }
        // The bit length divided by seven, rounded up; max keeps one group for zero. Example:
        // 113549 has bit length 17, giving (17 + 6) / 7 = 3 groups.
        int groups = Math.max(1, (arc.bitLength() + 6) / 7);
        for (int i = groups - 1; i >= 0; i--) {
            // Groups go out most significant first: 113549 splits into 6, 119 and 13 (6 × 16384 +
            // 119 × 128 + 13), written as 134, 247 and 13.
            int b = arc.shiftRight(7 * i).intValue() & 0x7f;
            out.write(i > 0 ? b | 0x80 : b);
        }
    }

    /**
     * Everything after the identifier and length octets counts as content, so the array must end
     * where the value ends.
     */
    private static byte[] contentOf(byte[] encoded) {
        return Arrays.copyOfRange(encoded, Asn1Parser.headerLength(encoded), encoded.length);
    }

    /**
     * Returns the identifier with the DER encoding encoded (as the constants of this class hold it).
     */
    public static Asn1ObjectId of(byte[] encoded) {
        try {
            // At least an identifier and one length octet are needed, and the identifier must be
            // exactly 6, the universal primitive form; any other tag is refused.
            if (encoded.length < 2 || encoded[0] != 6) {
                throw new IllegalArgumentException("Not an OBJECT IDENTIFIER encoding");
            }
            // The constructor's check still applies, so the encoding 6, 0 with empty content fails
            // there.
            return new Asn1ObjectId(contentOf(encoded));
        } catch (ParseException e) {
            // ParseException becomes an unchecked IllegalArgumentException, so callers need no
            // throws clause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Returns the identifier in dotted form, e.g. "2.5.4.3".
     */
    public static Asn1ObjectId of(String dotted) {
        try {
            return of(oid(dotted));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid object identifier: " + dotted, e);
        }
    }

    /**
     * Hands on to of(byte[]) with the same checks and exceptions; each call builds a new instance.
     */
    public static Asn1ObjectId valueOf(byte[] encoded) {
        return of(encoded);
    }

    public static Asn1ObjectId copy(byte[] encoded) {
        return of(encoded);
    }

    public static Asn1ObjectId copyOf(byte[] encoded) {
        return of(encoded);
    }

    public static Asn1ObjectId forId(byte[] encoded) {
        return of(encoded);
    }

    public static Asn1ObjectId forOid(byte[] encoded) {
        return of(encoded);
    }

    public static Asn1ObjectId fromBytes(byte[] encoded) {
        return of(encoded);
    }

    public static Asn1ObjectId get(byte[] encoded) {
        return of(encoded);
    }

    /**
     * Like the other aliases, builds a new instance from encoded without consulting NAMES.
     */
    public static Asn1ObjectId lookup(byte[] encoded) {
        return of(encoded);
    }

    /**
     * Returns true if this identifier has the DER encoding encoded.
     */
    public boolean matches(byte[] encoded) {
        // Compares complete encodings, so encoded must include tag and length as the constants do;
        // content octets alone, or null, give false. The encoding is rebuilt on every call.
        return Arrays.equals(getEncoded(), encoded);
    }

    public boolean matches(Asn1ObjectId other) {
        // Compares content octets only. Each header derives from its content, so this matches
        // comparing encodings without building them; null gives false.
        return other != null && Arrays.equals(bytes, other.bytes);
    }

    public boolean isEqual(byte[] encoded) {
        return matches(encoded);
    }

    /**
     * Returns the dotted form.
     */
    public String getIdString() {
        StringBuilder sb = new StringBuilder();
        BigInteger arc = BigInteger.ZERO;
        boolean first = true;
        // Each octet adds its low seven bits to the current arc; an octet with the high bit clear
        // ends that arc.
        for (byte b : bytes) {
            arc = arc.shiftLeft(7).or(BigInteger.valueOf(b & 0x7f));
            if ((b & 0x80) == 0) {
                if (first) {
                    // Below 80 the first value splits as value / 40 and the remainder, so 42 gives
                    // 1.2. From 80 up the top arc is 2 and the rest goes to the second arc: 85
                    // gives 2.5 and 1079 gives 2.999. intValue runs only below 80, so it cannot
                    // truncate.
                    int top = arc.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : arc.intValue() / 40;
                    sb.append(top).append('.').append(arc.subtract(BigInteger.valueOf(40L * top)));
                    first = false;
                } else {
                    sb.append('.').append(arc);
                }
                // The reset starts a new arc. The constructor's check on the last octet ensures
                // the final arc is always completed and appended.
                arc = BigInteger.ZERO;
            }
        }
        return sb.toString();
    }

    /**
     * Gives the same dotted form as getIdString, as does getId.
     */
    public String getOid() {
        return getIdString();
    }

    public String getId() {
        return getIdString();
    }

    /**
     * Returns the name of a known identifier, else the dotted form.
     */
    public String getName() {
        String id = getIdString();
        return NAMES.getOrDefault(id, id);
    }

    @Override
    public byte[] getContent() {
        // The clone keeps callers from changing the identifier through the returned array; unlike
        // the base version, no IOException is declared.
        return bytes.clone();
    }

    @Override
    public byte[] getEncoded() {
        // Rebuilds the header from bytes on each call, so three content octets give a five-octet
        // array.
        return encodePrimitive(6);
    }

    @Override
    public void encode(OutputStream out) throws IOException {
        // Writes the octets getEncoded returns; the base version would throw instead.
        out.write(getEncoded());
    }

    @Override
    public String toIndentString(String ind, boolean newLine) {
        String id = getIdString();
        String name = NAMES.get(id);
        return (newLine ? ind : "") + (name == null ? id : name + " (" + id + ")");
    }
}
