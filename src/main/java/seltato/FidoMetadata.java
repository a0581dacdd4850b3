package seltato;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

import welroren.mobile.bo.FidoSettings;

/**
 * Utility methods to find metadata statements in the FIDO metadata TOC.
 * 
 */
public class FidoMetadata {
    private static JsonObject metadataToc;
    private static JsonObject conformanceToc;
    private static List<JsonObject> extraEntries;
    private static List<JsonObject> invalidEntries;
    private static final byte[] zeroAaguid = new byte[] { 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0 };

    /**
     * Loads the FIDO metadata TOC stored in the database into a json structure and validates the JWT signature. Return early, if the TOC was already
     * loaded.
     * 
     * @param conn
     *            The database connection to use.
     * @return The parsed json data structure or <code>null</code> if no TOC is available.
     * @throws ServiceException
     *             Loading the TOC failed.
     * @throws SQLException
     *             Read access to the database failed.
     * @throws ParseException
     *             The TOC could not be parsed.
     * @throws JsonException
     *             The parsed JSON data did not have an expected structure or required fields were missing.
     * @throws CertificateValidationException
     *             Could not validate the x.509 certificates.
     * @throws IOException
     *             Could not read the TOC bytes.
     */
    public static synchronized JsonObject loadToc(final Connection conn) throws ServiceException, SQLException, ParseException, JsonException, IOException,
            CertificateValidationException {
        if (null != metadataToc) {
            return metadataToc;
        }
        Log.info("Trying to load FIDO Meta Data TOC from DB");
        final OrgSettingsDao dao = new OrgSettingsDao(RequestContext.getInstance(), null);
        final FidoSettings settings = dao.loadSettings(RequestContext.getInstance().getOrgId(conn), conn);
        final byte[] tocJwtBytes = settings.getMetaDataToc();
        if (null != tocJwtBytes) {
            metadataToc = FidoMetadataTocParser.parseAndVerifyToc(tocJwtBytes, false);
        } else {
            Log.info("No FIDO Meta Data TOC available.");
        }
        return metadataToc;
    }

    /**
     * Drops the previously parsed TOC and parses a new one from the DB.
     * 
     * @param conn
     *            The database connection to use.
     * @throws ServiceException
     *             Loading the TOC failed.
     * @throws SQLException
     *             Read access to the database failed.
     * @throws ParseException
     *             The TOC could not be parsed.
     * @throws JsonException
     *             The parsed JSON data did not have an expected structure or required fields were missing.
     * @throws CertificateValidationException
     *             Could not validate the x.509 certificates.
     * @throws IOException
     *             Could not read the TOC bytes.
     */
    public static synchronized void reloadToc(final Connection conn) throws ServiceException, SQLException, ParseException, JsonException, IOException,
            CertificateValidationException {
        metadataToc = null;
        loadToc(conn);
    }

    /**
     * Gets the TOC when it was loaded already. When not running conformance tests this calls method {@link #loadToc(Connection)}.
     * 
     * @param isConformance
     *            <code>true</code> in case of a running conformance test, <code>false</code> otherwise.
     * @param conn
     *            The database connection to use.
     * @return The TOC or <code>null</code> when not loaded previously.
     * @throws ServiceException
     *             Loading the TOC failed.
     * @throws SQLException
     *             Read access to the database failed.
     * @throws ParseException
     *             The TOC could not be parsed.
     * @throws JsonException
     *             The parsed JSON data did not have an expected structure or required fields were missing.
     * @throws CertificateValidationException
     *             Could not validate the x.509 certificates.
     * @throws IOException
     *             Could not read the TOC bytes.
     */
    public static JsonObject getToc(final boolean isConformance, final Connection conn) throws ServiceException, SQLException, ParseException,
            JsonException, IOException, CertificateValidationException {
        if (isConformance) {
            if (null == conformanceToc) {
                Log.info("No Conformance Test FIDO Meta Data TOC available.");
            }
            return conformanceToc;
        }
        return loadToc(conn);
    }

    /**
     * Sets the TOC to use for conformance test.
     * 
     * @param toc
     *            The conformance test TOC.
     */
    public static void setConformanceToc(final JsonObject toc) {
        conformanceToc = toc;
    }

    /**
     * Sets the invalid entries to use for conformance test.
     * 
     * @param tocs
     *            The invalid toc.
     */
    public static void setInvalidEntries(final List<JsonObject> tocs) {
        invalidEntries = tocs;
    }

    /**
     * Determines whether a conformance toc is loaded so that it could be considered in the finding.
     * 
     * @return <code>true</code> if a conformance TOC is loaded, <code>false</code> otherwise.
     */
    public static boolean hasConformanceToc() {
        return conformanceToc != null;
    }

    /**
     * Sets the extra entries to use for conformance test.
     * 
     * @param entries
     *            The extra entries.
     */
    public static void setExtraEntries(final List<JsonObject> entries) {
        extraEntries = entries;
    }

    /**
     * Determines whether extra entries are loaded so that they could be considered in the finding.
     * 
     * @return <code>true</code> if extra entires are loaded, <code>false</code> otherwise.
     */
    public static boolean hasExtraEntries() {
        return extraEntries != null;
    }

    /**
     * Load the metadata by the authenticators AAGUID.
     * 
     * @param aaguid
     *            16 bytes of binary data.
     * @param isConformance
     *            <code>true</code> in case of a running conformance test or <code>false</code>.
     * @param conn
     *            The database connection to use.
     * @return The metadata statement or null, if nothing could be found for that AAGUID.
     * @throws ServiceException
     *             Loading the TOC failed.
     * @throws SQLException
     *             Read access to the database failed.
     * @throws ParseException
     *             The TOC could not be parsed.
     * @throws JsonException
     *             The parsed JSON data did not have an expected structure or required fields were missing.
     * @throws CertificateValidationException
     *             Could not validate the x.509 certificates.
     * @throws IOException
     *             Could not read the TOC bytes.
     */
    public static JsonObject findByAaguid(final byte[] aaguid, final boolean isConformance, final Connection conn) throws JsonException, ServiceException,
            SQLException, ParseException, IOException, CertificateValidationException {
        if (aaguid == null || new ByteKey(aaguid).equals(new ByteKey(zeroAaguid))) {
            return null;
        }
        final String aaguidStr = formatUuid(aaguid);
        return findByAaguid(aaguidStr, isConformance, conn);
    }

    /**
     * Load the metadata by the authenticators AAGUID.
     * 
     * @param aaguid
     *            The AAGUID as a UUID String.
     * @param isConformance
     *            <code>true</code> in case of a running conformance test or <code>false</code>.
     * @param conn
     *            The database connection to use.
     * @return The metadata statement or null, if nothing could be found for that AAGUID.
     * @throws ServiceException
     *             Loading the TOC failed.
     * @throws SQLException
     *             Read access to the database failed.
     * @throws ParseException
     *             The TOC could not be parsed.
     * @throws JsonException
     *             The parsed JSON data did not have an expected structure or required fields were missing.
     * @throws CertificateValidationException
     *             Could not validate the x.509 certificates.
     * @throws IOException
     *             Could not read the TOC bytes.
     */
    public static JsonObject findByAaguid(final String aaguid, final boolean isConformance, final Connection conn) throws JsonException, ServiceException,
            SQLException, ParseException, IOException, CertificateValidationException {
        final JsonObject toc = getToc(isConformance, conn);
        if (toc == null) {
            return null;
        }
        final JsonArray entries = toc.getArray("entries");
        for (int i = 0; i < entries.size(); i++) {
            final JsonObject entry = entries.getJsonObject(i);
            if (entry.has("aaguid") && aaguid.equals(entry.getString("aaguid"))) {
                Log.info("Meta Data Found for AAGUID " + aaguid);
                return entry;
            }
        }
        // For Fido Server Conformance Tests, also check the unique modified meta statements
        if (isConformance && hasExtraEntries()) {
            for (final JsonObject entry : extraEntries) {
                if (entry.has("aaguid") && aaguid.equals(entry.getString("aaguid"))) {
                    Log.info("Meta Data Found for AAGUID " + aaguid);
                    return entry;
                }
            }
        }
        Log.info("No Meta Data Found for AAGUID " + aaguid);
        return null;
    }

    /**
     * Convert an AAGUID as 16 bytes to its string representation.
     * 
     * @param bytes
     *            The 16 bytes of the AAGUID
     * @return The string representation in lower case.
     */
    public static String formatUuid(final byte[] bytes) {
        StringBuilder sb = new StringBuilder(36);
        for (int i = 0; i < bytes.length; i++) {
            if (i == 4 || i == 6 || i == 8 || i == 10) {
                sb.append("-");
            }
            sb.append(HexEncoder.toHex(bytes[i]).toLowerCase());
        }
        return sb.toString();
    }

    /**
     * Load the metadata by the authenticators Attestation Key Id.
     * 
     * @param attestationKeyId
     *            The attestation cert key id in hexadecimal notation (lower case).
     * @param isConformance
     *            <code>true</code> in case of a running conformance test or <code>false</code>.
     * @param conn
     *            The database connection to use.
     * @return The metadata statement or null, if nothing could be found for that key id.
     * @throws ServiceException
     *             Loading the TOC failed.
     * @throws SQLException
     *             Read access to the database failed.
     * @throws ParseException
     *             The TOC could not be parsed.
     * @throws JsonException
     *             The parsed JSON data did not have an expected structure or required fields were missing.
     * @throws CertificateValidationException
     *             Could not validate the x.509 certificates.
     * @throws IOException
     *             Could not read the TOC bytes.
     */
    public static JsonObject findByAttestationKeyId(final String attestationKeyId, final boolean isConformance, final Connection conn) throws JsonException,
            ServiceException, SQLException, ParseException, IOException, CertificateValidationException {
        if (attestationKeyId == null || attestationKeyId.isEmpty()) {
            return null;
        }
        final JsonObject toc = getToc(isConformance, conn);
        if (toc == null) {
            return null;
        }
        final JsonArray entries = toc.getArray("entries");
        for (int i = 0; i < entries.size(); i++) {
            final JsonObject entry = entries.getJsonObject(i);
            if (entry.has("attestationCertificateKeyIdentifiers") && entry.getArray("attestationCertificateKeyIdentifiers").size() > 0
                    && entry.getArray("attestationCertificateKeyIdentifiers").toList().contains(attestationKeyId)) {
                Log.info("Meta Data Found for AttestationCertificateKeyIdentifier " + attestationKeyId);
                return entry;
            }
        }
        Log.info("No Meta Data Found for AttestationCertificateKeyIdentifier " + attestationKeyId);
        return null;
    }

    /**
     * Load the metadata of a UAF authenticator by its AAID, e.g. "4e4e#4005".
     */
    public static JsonObject findByAaid(final String aaid, final boolean isConformance, final Connection conn) throws JsonException,
            ServiceException, SQLException, ParseException, IOException, CertificateValidationException {
        final JsonObject toc = aaid == null ? null : getToc(isConformance, conn);
        if (toc == null) {
            return null;
        }
        final JsonArray entries = toc.getArray("entries");
        for (int i = 0; i < entries.size(); i++) {
            final JsonObject entry = entries.getJsonObject(i);
            if (entry.has("aaid") && aaid.equalsIgnoreCase(entry.getString("aaid"))) {
                return entry;
            }
        }
        Log.info("No Meta Data Found for AAID " + aaid);
        return null;
    }

    /**
     * Find a metadata statement by the attestation certificate of the client.
     * 
     * @param attestationObject
     *            The encoded attestation object.
     * @param isConformance
     *            <code>true</code> in case of a running conformance test or <code>false</code>.
     * @param conn
     *            The database connection to use.
     * @return The metadata statement or null, if nothing could be found.
     * @throws ServiceException
     *             Loading the TOC failed.
     * @throws SQLException
     *             Read access to the database failed.
     * @throws ParseException
     *             The TOC could not be parsed.
     * @throws JsonException
     *             The parsed JSON data did not have an expected structure or required fields were missing.
     * @throws CertificateValidationException
     *             Could not validate the x.509 certificates.
     * @throws IOException
     *             Could not read the TOC bytes.
     */
    public static JsonObject findByCertificate(final byte[] attestationObject, final boolean isConformance, final Connection conn) throws ParseException,
            IOException, JsonException, ServiceException, SQLException, CertificateValidationException {
        AttestationObject attestationObj = AttestationObject.parse(attestationObject);
        AttestationInput attestationInput = attestationObj.getAttestationInput();
        CertificateParser firstCert = null;
        if (attestationInput.getCertificates() != null && !attestationInput.getCertificates().isEmpty()) {
            firstCert = new CertificateParser(attestationInput.getCertificates().get(0).getBytes());
        }
        return findByCertificateChain(attestationObj.getAuthData(), firstCert, isConformance, conn);
    }

    /**
     * Find a metadata statement by the attestation certificate of the client.
     * 
     * @param authData
     *            The authenticator data.
     * @param firstCert
     *            The first cert of the chain. Optional, can be <code>null</code>.
     * @param isConformance
     *            <code>true</code> in case of a running conformance test or <code>false</code>.
     * @param conn
     *            The database connection to use.
     * @return The metadata statement or null, if nothing could be found.
     * @throws ServiceException
     *             Loading the TOC failed.
     * @throws SQLException
     *             Read access to the database failed.
     * @throws ParseException
     *             The TOC could not be parsed.
     * @throws JsonException
     *             The parsed JSON data did not have an expected structure or required fields were missing.
     * @throws CertificateValidationException
     *             Could not validate the x.509 certificates.
     * @throws IOException
     *             Could not read the TOC bytes.
     */
    public static JsonObject findByCertificateChain(final AuthenticatorData authData, final CertificateParser firstCert, final boolean isConformance,
            final Connection conn) throws ParseException, JsonException, ServiceException, SQLException, IOException, CertificateValidationException {
        JsonObject data = null;
        if (authData.getAaguid() != null) {
            data = findByAaguid(authData.getAaguid().getBytes(), isConformance, conn);
        }
        if (data != null) {
            return data;
        }

        if (firstCert != null) {
            // If the AAGUID is not found in the TOC, try the AAGUID from the certificate extension 1.3.6.1.4.1.45724.1.1.4.
            final CertExtension[] extensions = firstCert.findExtensions(Asn1ObjectId.of("1.3.6.1.4.1.45724.1.1.4"));
            if (extensions != null && extensions.length == 1) {
                // The AAGUID is taken from the last 16 bytes of the extension
                byte[] aaguid = new byte[16];
                System.arraycopy(extensions[0].getDerBytes(), extensions[0].getDerBytes().length - aaguid.length, aaguid, 0, aaguid.length);
                data = findByAaguid(aaguid, isConformance, conn);
            }
            if (data == null) {
                // try the hash of the public key as attestation key identifier
                byte[] publicKey = firstCert.getPublicKeyBytes();
                byte[] publicKeyAscii = new byte[publicKey.length + 1];
                System.arraycopy(publicKey, 0, publicKeyAscii, 1, publicKey.length);
                CipherDigest digest = new CipherDigest();
                digest.update(publicKeyAscii);
                byte[] digestValue = digest.digest();
                final String digestString = HexEncoder.toHex(digestValue).toLowerCase();
                if (digestString != null) {
                    data = findByAttestationKeyId(digestString, isConformance, conn);
                }
            }
        }
        return data;
    }

    /**
     * Find out whether the AAGUID of the authenticator is listed in the invalid entries set for conformance tests.
     * 
     * @param authData
     *            The authenticator data.
     * @return <code>true</code> if an invalid entry with the AAGUID of the authenticator exists, <code>false</code> otherwise.
     * @throws JsonException
     *             The parsed JSON data did not have an expected structure or required fields were missing.
     */
    public static boolean isInvalid(final AuthenticatorData authData) throws JsonException {
        if (invalidEntries != null) {
            final String aaguidStr = formatUuid(authData.getAaguid().getBytes());
            for (final JsonObject invalidEntry : invalidEntries) {
                final JsonArray entries = invalidEntry.getArray("entries");
                for (int i = 0; i < entries.size(); i++) {
                    final JsonObject entry = entries.getJsonObject(i);
                    if (entry.has("aaguid") && aaguidStr.equals(entry.getString("aaguid"))) {
                        Log.info("Invalid Meta Data Found for AAGUID " + aaguidStr);
                        return true;
                    }
                }
            }
            Log.info("No Invalid Meta Data Found for AAGUID " + aaguidStr);
        }
        return false;
    }

}
