/*
 * Handles one OCSP request carried over raw HTTP, entirely inside the constructor, and writes a
 * complete HTTP/1.1 reply to the given stream. It rejects anything but a POST of
 * application/ocsp-request with a body of 1 byte to 100 KB, then reads the body, checks the client
 * address and decodes the OCSP request. With signing enabled it derives the certificate status
 * from the user registry and signs a fresh basic response with the configured CA's active soft
 * sign unit. Otherwise it returns the DER response stored for the issuer and serial. Decoding and
 * processing failures become OCSP error responses, while HTTP-level rejections get a 500 HTML
 * page.
 */
package seltato;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import welroren.dave.bo.CertOcspResp;
import welroren.secpki.bo.ActiveSoftSign;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserCrtBelongsTo;
import welroren.user.bo.UserStatus;

/**
 * OCSP responder. This class contains the processing of OCSP (Online
 * Certificate Status Protocol) requests which get communicated serialized in
 * HTTP requests.
 * 
 */
public class OcspResponderServlet {

    /**
     * Implements an OCSP responder. Its processing will block until the entire
     * OCSP request has been received and the response has been completely
     * written:
     * <ol>
     * <li>Read the entire OCSP request.</li>
     * <li>Parse the OCSP reqeust.</li>
     * <li>Retrieve the OCSP response for the matching certificate ID. This is
     * either the pre-produced response from the database or, if signing of
     * fresh responses is enabled, a freshly signed response. A response with a
     * special status code is returned on parsing failures or internal
     * errors.</li>
     * <li>Write the status and content type line of the HTTP answer.</li>
     * <li>Write HTTP response headers including content length (of body, not of
     * header)</li>
     * <li>Write the response body, which is the serialized OCSP response.</li>
     * </ol>
     * 
     * @param inputStream
     *            Serialized HTTP request.
     * @param outputStream
     *            Destination for the full response to the HTTP request.
     * @param clientAddress
     *            Network address of the client which sent the HTTP request.
     * @param allowedClients
     *            Network addresses of the HTTP clients from which OCSP
     *            requests are allowed. Can be <code>null</code>, in which case
     *            only the request context decides whether the client is
     *            allowed.
     * @param requestContext
     *            Context providing configuration and services.
     * @param connection
     *            Database connection.
     * @throws IOException
     *             If reading from inputStream or writing to outputStream
     *             fails, or if the HTTP request is not a valid OCSP over HTTP
     *             request or comes from a client that is not allowed. In the
     *             latter cases the exception's text is also the body of the
     *             response to the HTTP request.
     * @throws ServiceException
     *             If the OCSP request is too long or no response could be
     *             produced.
     */
    public OcspResponderServlet(InputStream inputStream,
            OutputStream outputStream, InetAddress clientAddress,
            Set<InetAddress> allowedClients, RequestContext requestContext, Connection connection) throws IOException, ServiceException {
        // Start time for the total duration that is logged at the very end.
        long startMilli = System.currentTimeMillis();
        // Stays null until a response is loaded or signed; in the write phase a null here is an
        // error unless an error flag has replaced it.
        byte[] ocspRespDer = null;

        // Configuration is read once; the signing flag fixes the path for the whole request.
        ConfigProperties config = requestContext.getConfig();
        final boolean createSignedResponses = config.isOcspSigningEnabled();
        final String caName = config.getOcspCaName();

        // Resolved before the request is read; only the signing path uses it, to find the active
        // sign unit and to build the chain validator.
        Long issuerId = RequestContext.getInstance().findCaId(caName, connection);

        // Reads the request line and headers; the body is copied afterwards using the declared
        // Content-Length, so this must leave the stream positioned at the body.
        RequestParams requestParams = new RequestParams(inputStream);
        String[] xForwardedFor = requestParams.getForwardedFor();
        // Forwarding and Host headers are only logged; the address check below uses clientAddress,
        // not these headers.
        if (null != xForwardedFor) {
            Log.info("OCSP request via HTTP contains X-Forwarded-For header: " + Arrays.toString(xForwardedFor));
        }
        String host = requestParams.getHost();
        if (null != host) {
            Log.info("OCSP request via HTTP contains Host header: " + host);
        }
        // 3 is the POST method.
        if (requestParams.getMethod() != 3) {
            String errorMessage = "HTTP POST expected.";
            // Each HTTP-level rejection writes the 500 page before throwing, so the client still
            // gets a reply while the caller sees an IOException.
            writeErrorResponse(outputStream, errorMessage);
            throw new IOException(errorMessage);
        }
        String contentType = requestParams.getContentType();
        if (null == contentType) {
            String errorMessage = "No Content-Type header found in HTTP request.";
            writeErrorResponse(outputStream, errorMessage);
            throw new IOException(errorMessage);
        }
        // The comparison ignores case, so "Application/OCSP-Request" passes, but a value with
        // added parameters does not.
        if (!"application/ocsp-request".equalsIgnoreCase(contentType)) {
            String errorMessage = "Expected a HTTP POST with Content-Type application/ocsp-request.";
            writeErrorResponse(outputStream, errorMessage);
            throw new IOException(errorMessage);
        }
        long contentLength = requestParams.getContentLength();
        // Values below 1, including an explicit zero, are rejected as a missing length.
        if (contentLength < 1) {
            String errorMessage = "Missing Content-Length header in OCSP over " +
                    "HTTP request.";
            writeErrorResponse(outputStream, errorMessage);
            throw new IOException(errorMessage);
        } else if (contentLength > 100 * 1024) {
            // Example: 102400 bytes passes and 102401 is rejected. This rejection throws a
            // ServiceException without writing any HTTP reply, unlike the other checks.
            throw new ServiceException("OCSP request is longer than 100 KB.");
        }
        // The 100 KB cap guarantees that the cast to int fits, and it bounds the buffer allocated
        // here.
        ByteArrayOutputStream contentBytes =
                new ByteArrayOutputStream((int)contentLength);
        // Copies exactly the declared number of body bytes, leaving nothing unread for the address
        // check or the parser.
        StreamCopier.copy(inputStream, contentBytes, contentLength);
        byte[] receivedRequest = contentBytes.toByteArray();
        // The body is read before this check. Both conditions must hold: membership in
        // allowedClients when that set is given, and approval by the request context. The
        // non-short-circuit & calls isClientAllowed even when the set check already failed.
        if (!((null == allowedClients || allowedClients.contains(clientAddress)) & requestContext.isClientAllowed(clientAddress))) {
            String errorMessage =
                    "Your IP address is not allowed to request OCSP responses.";
            writeErrorResponse(outputStream, errorMessage);
            throw new IOException(errorMessage);
        }

        /////////////////////////// Parse the request /////////////////////////
        OcspRequest ocspRequest = null;
        // Set when the body cannot be decoded or holds other than one single request; it later
        // selects the malformed-request response.
        boolean errorWhileParsingRequest = false;
        try {
            ocspRequest =
                    new OcspRequest(new ByteArrayInputStream(receivedRequest));
        } catch (Exception ex) {
            // Any decoding exception is absorbed here, so the client gets an OCSP error response
            // instead of a broken HTTP exchange.
            errorWhileParsingRequest = true;
            Log.warn("Cannot parse the received OCSP request: " + ex);
            Log.error(ex);
        }

        ////////////// Retrieve or create the OCSP response ///////////////////
        boolean internalErrorWhileProcessingRequest = false;
        if (!errorWhileParsingRequest) {
            try {
                // Read before branching: the signing path echoes the nonce in the response, while
                // the stored-response path only logs it.
                Asn1OctetString nonce = ocspRequest.getNonceExtension();
                if (ocspRequest.isCertificateRetrievalRequested()) {
                    Log.debug("Certificate retrieval was requested but will be ignored. All OCSP responses are pre-produced.");
                }

                int numSingleRequests = ocspRequest.getRequestCount();
                // Example: a request asking about two certificates is answered as malformed, not
                // with two statuses.
                if (1 != numSingleRequests) {
                    errorWhileParsingRequest = true;
                    Log.error("Received an OCSP request containing " +
                            numSingleRequests + " single requests. Only 1 is allowed.");
                } else {
                    // With exactly one single request, index 0 is the only CertID.
                    OcspCertId certId = ocspRequest.getCertId(0);
                    Log.debug("Processing OCSP request for " + certId.toString());
                    CertOcspResponseDao certOcspRespDao = new CertOcspResponseDao(requestContext, null);
                    // The flag passed is the inverse of the signing mode. A null result means
                    // status unknown in signing mode, and it becomes part of the lookup key in
                    // stored mode.
                    Long ocspIssuerId = CertOcspResponseDao.resolveIssuerId(certId, !createSignedResponses, connection);

                    if (createSignedResponses) {
                        // Get the active soft sign unit from the database.
                        ActiveSoftSignDao softSignLookup = new ActiveSoftSignDao(requestContext, null);
                        ActiveSoftSign activeSoftSign;
                        try {
                            // Finds the sign-unit selection for the CA resolved from the
                            // configured name; a query failure keeps only the message, not the
                            // cause.
                            activeSoftSign = softSignLookup.findActive(issuerId, connection);
                        } catch (Exception ex) {
                            throw new ServiceException("Could not query the active soft sign unit to sign OCSP responses in the data base: " + ex.getMessage());
                        }
                        Long activeSoftSignId = activeSoftSign.getSoftSignUnitId();
                        // A selection row without a unit id means signing is enabled but no unit
                        // has been chosen.
                        if (null == activeSoftSignId) {
                            throw new ServiceException("A SignUnit needs to be selected first to sign OCSP responses.");
                        }

                        // Look up the selected SoftSignUnit.
                        SigningUnitFactory signUnitFactory =
                                new SigningUnitFactory(requestContext, null);
                        // A query-by-example object carrying only the id.
                        SoftSignUnit softSignUnitToFind = new SoftSignUnit();
                        softSignUnitToFind.setId(activeSoftSignId);
                        List<? extends SoftSignUnit> softSignUnits;
                        try {
                            softSignUnits =
                                    signUnitFactory.findSoftSignUnits(
                                            softSignUnitToFind, connection);
                        } catch (Exception ex) {
                            Log.error(ex);
                            throw new ServiceException(
                                    "SoftSignUnit to sign OCSP responses could not be found");
                        }
                        // Exactly one unit must match; zero and several matches are both errors.
                        int size = softSignUnits.size();
                        if (0 == size) {
                            throw new ServiceException(
                                    "Could not find the OCSP signing SignUnit with ID " +
                                            activeSoftSignId + " in the database.");
                        }
                        if (1 < size) {
                            throw new ServiceException("Found " + size +
                                    " OCSP signing SignUnits with ID " +
                                    activeSoftSignId + " in the database.");
                        }
                        SoftSignUnit softSignUnit = softSignUnits.get(0);
                        Boolean isApUnitActive = softSignUnit.getActive();
                        // Only an explicit false rejects the unit; a null active flag lets
                        // processing continue.
                        if (Boolean.FALSE.equals(isApUnitActive)) {
                            throw new ServiceException(
                                    "Cannot create the OCSP response since the selected Sign unit with ID " +
                                            softSignUnit.getId() + " is not active.");
                        }
                        
                        SmartcardDao dao = new SmartcardDao(requestContext, null);
                        // From here on the sign unit is held, and the finally block below closes
                        // it whatever happens.
                        final SignUnit signUnit = dao.findSignUnit(softSignUnit, connection);
                        if (null == signUnit) {
                            throw new ServiceException(
                                    "Cannot create the OCSP response since no active Sign unit with ID " +
                                            softSignUnit.getId() + " was found.");
                        }
                        // Ready to sign an OCSP response.
                        try {

                        // This digest object is passed into the response and used again for the
                        // DigestInfo and signing. It is separate from the digest computed over the
                        // certificate bytes.
                        Sha256Digest ocspReqDigest = new Sha256Digest();

                        // Construct the status of the certificate
                        // (0 = good, 1 = revoked, 2 = unknown).
                        CertificateParser certOfCertId = null;
                        // Holds the registry's certificate bytes only when exactly one match
                        // exists; when set, the certificate hash and issuer certificate are added
                        // to the status.
                        byte[] serialCert = null;
                        // Every branch below assigns a status or throws, so the value is
                        // definitely set before use.
                        int certStatus;
                        Date certRevokedAt = null;
                        // An unresolved issuer makes the certificate unknown, with no registry
                        // lookup.
                        if (null == ocspIssuerId) {
                            certStatus = 2;
                        } else {
                            BigInteger userCertificateSerialNumber =
                                    certId.getSerialNumber();
                            CertificateDao certificateDao =
                                    new CertificateDao(requestContext, null);
                            UserCertificate userCertToFind = new UserCertificate();
                            // The registry stores serials as base-10 strings, so the BigInteger is
                            // converted with radix 10; for example, serial 0x1F is searched as
                            // "31".
                            userCertToFind.setSerialNumber(
                                    userCertificateSerialNumber.toString(10));
                            userCertToFind.setOcspCertIDIssuerId(ocspIssuerId);
                            List<? extends UserCertificate> userCertificates;
                            try {
                                userCertificates = certificateDao.findCertificates(
                                        userCertToFind, connection);
                            } catch (Exception ex) {
                                Log.error(ex);
                                throw new ServiceException("The database " +
                                        "look-up of a UserCertificate matching the OCSP request " +
                                        certId + " failed: " + ex.getMessage());
                            }
                            int numCert = userCertificates.size();
                            Log.debug("Found " + numCert +
                                    " user certificates matching the OCSP request " +
                                    certId);
                            // Duplicate matches are an error, no match gives unknown, and a single
                            // match goes on to the owner lookup.
                            if (1 < numCert) {
                                throw new ServiceException("Found " + numCert +
                                        " UserCertificate entries in the database for CertID=" +
                                        certId);
                            } else if (1 > numCert) {
                                certStatus = 2;
                                Log.warn(
                                        "Received an OCSP request for an unknown certificate serial number of a known issuer. CertId=" +
                                                certId);
                            } else {
                                UserCertificate userCertificate =
                                        userCertificates.get(0);
                                // Kept for hashing and chain validation when the status is built.
                                serialCert = userCertificate.getCertificate();
                                UserCrtBelongsTo userCrtBelongsToFind =
                                        new UserCrtBelongsTo();
                                // The certificate's id is the key for finding the user it belongs
                                // to.
                                userCrtBelongsToFind.setHashCertificate(
                                        userCertificate.getId());
                                List<? extends UserCrtBelongsTo> userCrtBelongsTo =
                                        certificateDao.findCertificates(
                                                userCrtBelongsToFind, connection);
                                // numCert is reused for the number of owner rows; exactly one
                                // owner is required for a single unambiguous status.
                                numCert = userCrtBelongsTo.size();
                                if (1 > numCert) {
                                    throw new ServiceException(
                                            "Cannot answer the OCSP request " +
                                                    certId + ", because no UserID for it " +
                                                    "is known in the data base.");
                                } else if (1 < numCert) {
                                    throw new ServiceException(
                                            "Cannot answer the OCSP request " +
                                                    certId + ", because there are " + numCert +
                                                    " different UserIDs for it in the data base. " +
                                                    "Hence, no unique status can be returned.");
                                } else {
                                    Long userIdId =
                                            userCrtBelongsTo.get(0).getUserIdId();
                                    UserStatus userStatus =
                                            new UserStatusService(requestContext, null).getUserStatus(connection, userIdId);
                                    // Maps the user status to a certificate status: 0 gives
                                    // unknown (2), 1 gives good (0), and 2 gives revoked (1) with
                                    // the status change date as the revocation time; any other
                                    // value aborts the request.
                                    switch (userStatus.getUserStatusTypeId().
                                            intValue()) {
                                    case 0:
                                        certStatus = 2;
                                        break;
                                    case 1:
                                        certStatus = 0;
                                        break;
                                    case 2:
                                        certStatus = 1;
                                        certRevokedAt =
                                                userStatus.getStatusChangeDate();
                                        break;
                                    default:
                                        throw new ServiceException(
                                                "Cannot answer the OCSP request " +
                                                        certId +
                                                        ", because the associated UserID has the state " +
                                                        userStatus.getUserStatusTypeId().
                                                                intValue());
                                    }
                                }
                            }
                        }

                        // producedAt and thisUpdate are both the current time; with nextUpdate
                        // left null, the response carries no nextUpdate, and PSS padding is always
                        // used.
                        Date producedAtDate = new Date();
                        Date thisUpdate = new Date();
                        Date nextUpdate = null;
                        boolean usePssPadding = true;

                        DateFormat format =
                                DateFormat.getDateTimeInstance(DateFormat.LONG,
                                        DateFormat.LONG);
                        // Used only for the log line; it reads "not yet" when no revocation time
                        // applies.
                        String revokedDate = (null == certRevokedAt) ? "not yet" :
                                format.format(certRevokedAt);
                        Log.info("Creating a fresh OCSP response with" +
                                " PSS padding=" + usePssPadding +
                                " for CertID " + certId +
                                ", producedAtDate=" + producedAtDate +
                                ", thisUpdate=" + thisUpdate +
                                ", nextUpdate=" + nextUpdate +
                                " with status " +
                                OcspSingleStatus.statusToString(certStatus) +
                                ", revoked at: " + revokedDate + ".");

                        OcspBasicResponse basicResp;
                        try {
                            // Builds the single status entry. Any exception in this block,
                            // including validation failures, is rethrown as a ServiceException
                            // that keeps only the message.
                            OcspSingleStatus certStat = new OcspSingleStatus();
                            certStat.setThisUpdate(
                                    new ASNGeneralizedTime(thisUpdate, false));
                            if (null != nextUpdate) {
                                certStat.setNextUpdate(
                                        new ASNGeneralizedTime(nextUpdate, false));
                            }
                            certStat.setCertId(certId);
                            certStat.setCertStatus(certStatus);
                            if (null != certRevokedAt) {
                                certStat.setRevocationTime(certRevokedAt);
                            }
                            // Only when the registry held the certificate: its SHA-256 hash is
                            // attached and its chain is validated to obtain the issuer
                            // certificate.
                            if (null != serialCert) {
                                Sha256Digest digest = new Sha256Digest();
                                digest.update(serialCert);
                                certStat.setCertHash(digest.digest());
                                certStat.setCertHashAlgorithm(new AlgorithmIdentifier(
                                        digest.getAlgorithmId(), Asn1Null.INSTANCE));
                                CertificateChainValidator chainValidator;
                                try {
                                    // The validator is built for the configured CA id, not for the
                                    // issuer resolved from the CertID.
                                    chainValidator = 
                                            RequestContext.getInstance().
                                                    getChainValidatorFactory(connection).
                                                    createChainValidator(issuerId, connection);
                                } catch (Exception ex) {
                                    Log.error(ex);
                                    throw new ServiceException("Could not " +
                                            "get a certificate chain validator to find the issuer of the " +
                                            "certificate for which an OCSP response shall be signed: " +
                                            ex.getMessage());
                                }
                                certOfCertId = new CertificateParser(serialCert);
                                // Validation uses the certificate's notBefore time, clamped to now
                                // if that lies in the future; for example, a certificate valid
                                // from tomorrow is checked as of now.
                                Date validationDate = certOfCertId.getNotBefore();
                                Date now = new Date();
                                if (validationDate.after(now)) {
                                    validationDate = now;
                                }
                                // Collectors the validator fills: error and warning texts, and the
                                // validated path starting with the certificate.
                                List<String> errors = new ArrayList<>();
                                ArrayList<String> warnings = new ArrayList<>();
                                List validatedPath = new ArrayList<>();
                                // Passed to the validator: LDAP may be tried on errors, and
                                // revocation is checked but not via OCSP.
                                boolean onErrorTryLdap = true;
                                boolean checkRevocation = true;
                                boolean checkOcsp = false;
                                int validationResult =
                                        chainValidator.validateCertificatePath(
                                                certOfCertId, validationDate, errors,
                                                warnings, validatedPath, null, onErrorTryLdap,
                                                checkRevocation, checkOcsp, null, false);

                                // Any result other than 1 counts as failure; the first error text,
                                // if any, goes into the message, which is also recorded against
                                // the certificate bytes.
                                if (1 != validationResult) {
                                    String errorMessage = "Cannot sign a fresh OCSP response for " +
                                            "the certificate with SN=" +
                                            certOfCertId.getSerialNumber().toString(10) +
                                            " issued by " +
                                            certOfCertId.getIssuer().toDisplayString() +
                                            " since the certificate chain validation failed: " +
                                            (errors.isEmpty() ? "" : errors.get(0));
                                    Log.error(
                                            "Certificate to generate a fresh OCSP response for, with validation error: " +
                                                    certOfCertId);
                                    RequestContext.getInstance().recordValidationFailure(
                                            serialCert, errorMessage);
                                    throw new OcspResponseException(errorMessage,
                                            null);
                                } else if (2 > validatedPath.size()) {
                                    // Even a successful validation needs a path of at least two
                                    // entries, the certificate and its issuer.
                                    String errorMessage = "Cannot sign a fresh OCSP response for " +
                                            "the certificate with SN=" +
                                            certOfCertId.getSerialNumber().toString(10) +
                                            " issued by " +
                                            certOfCertId.getIssuer().toDisplayString() +
                                            " since the certificate chain validator did not return " +
                                            "an issuer certificate for it.";
                                    Log.error(
                                            "Certificate to generate a fresh OCSP response for, without issuer certificate: " +
                                                    certOfCertId);
                                    RequestContext.getInstance().recordValidationFailure(
                                            serialCert, errorMessage);
                                    throw new OcspResponseException(errorMessage,
                                            null);
                                } else {
                                    // Index 1 of the validated path is taken as the issuer of the
                                    // certificate at index 0.
                                    CertificateParser issuerCert =
                                            (CertificateParser) validatedPath.get(1);
                                    certStat.setIssuerCertificate(
                                            issuerCert.getCertificateObject());
                                }
                            }
                            CertificateParser ocspResponderCert =
                                    signUnit.getSigningCertificate();
                            // The responder certificate comes from the sign unit; the response
                            // holds exactly one status and echoes the request nonce, which may be
                            // null.
                            basicResp = new OcspBasicResponse(ocspResponderCert,
                                    usePssPadding, producedAtDate, null,
                                    new OcspSingleStatus[] { certStat },
                                    nonce, ocspReqDigest);
                        } catch (Exception ex) {
                            Log.error(ex);
                            throw new ServiceException(
                                    "Cannot create the fresh OCSP response: " +
                                            ex.getMessage());
                        }
                        try {
                            // The signature covers the TBS bytes of the response. The sign unit is
                            // closed once the response has been completed or has failed.
                            byte[] tbsDer = basicResp.getTbsBytes();
                            // Signs the TBS bytes together with their DigestInfo encoding, using
                            // the same digest object and PSS setting the response was built with.
                            byte[] signature =
                                    signUnit.sign(tbsDer,
                                            DigestInfoEncoder.encode(tbsDer, ocspReqDigest),
                                            ocspReqDigest, usePssPadding, false, null, false);
                            basicResp.setSignature(signature);
                            // Encoding happens only after the signature is set, so the DER
                            // includes it.
                            ocspRespDer = basicResp.getEncoded();
                            // Re-parses the encoded response and verifies its signature, so a bad
                            // signature fails here instead of reaching the client.
                            if (!new OcspBasicResponse(ocspRespDer).verifySignature((CertificateParser) null)) {
                                throw new ServiceException(
                                        "The generated and signed OCSP response could not be verified.");
                            }
                        } catch (Exception ex) {
                            Log.error(ex);
                            throw new ServiceException(
                                    "Could not sign the OCSP response: " +
                                            ex.getMessage());
                        }
                        } finally {
                            Log.info("Closing the temporary sign unit " +
                                    signUnit + ".");
                            // Runs even when building or signing failed; the exception then still
                            // propagates to the outer catch.
                            signUnit.close();
                        }
                    } else {
                        // Use the pre-produced OCSP response.

                        if (null != nonce) {
                            // A stored response cannot carry this request's nonce, so the nonce is
                            // only logged in hex.
                            Log.debug("Nonce " + HexEncoder.encode(nonce.getValue())
                                    + " in the received OCSP request will be ignored." +
                                    " All OCSP responses are pre-produced.");
                        }
                        // Get the pre-produced OCSP response from the database.

                        CertOcspResp certOcspRespToFind =
                                new CertOcspResp();
                        // Stored responses are keyed by the resolved issuer id and the decimal
                        // serial, in the same form as the registry lookup.
                        certOcspRespToFind.setIssuerId(ocspIssuerId);
                        certOcspRespToFind.setSerialNumber(
                                certId.getSerialNumber().toString(10));
                        List<CertOcspResp> certOcspResps;
                        try {
                            certOcspResps =
                                    certOcspRespDao.findCertOcspResp(certOcspRespToFind, connection);
                        } catch (Exception ex) {
                            Log.error(ex);
                            throw new ServiceException(
                                    "Failed to look up the CertOcspResp in the database: " +
                                            ex.getMessage());
                        }
                        int numCert = certOcspResps.size();
                        // Unlike the signing path, an unknown serial is an error here, which the
                        // outer catch turns into an internalError response.
                        if (1 < numCert) {
                            throw new ServiceException("Found " + numCert +
                                    " CertOcspResp entries in the database for CertID=" +
                                    certId);
                        } else if (1 > numCert) {
                            throw new ServiceException(
                                    "Received an OCSP request for an unknown certificate serial " +
                                            "number. Will response with the status internalError since " +
                                            "we cannot produce a signed responses with the correct " +
                                            "status Unknown here. CertId=" + certId);
                        } else {
                            // The stored bytes are sent unchanged as the body.
                            ocspRespDer = certOcspResps.get(0).getOcspResp();
                            // A registry row without stored DER is also treated as an internal
                            // error.
                            if (null == ocspRespDer) {
                                throw new ServiceException(
                                        "Received an OCSP request for certificate that exists in the " +
                                                "registry but for which there is no pre-produced OCSP " +
                                                "response in the database. Will response with the " +
                                                "status internalError since we cannot produce a " +
                                                "signed responses with the correct status Unknown here. " +
                                                "CertId=" + certId);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Every processing exception ends here, including the ServiceExceptions thrown
                // above; the client receives an internalError OCSP response, and the constructor
                // does not throw.
                Log.warn("Failed to process the OCSP request: " + ex);
                Log.error(ex);
                internalErrorWhileProcessingRequest = true;
            }
        }

        //////////////////////////// Write the response ///////////////////////
        if (errorWhileParsingRequest) {
            // Malformed takes precedence over internal error; both are sent with HTTP 200, and the
            // OCSP status inside the body carries the error.
            ocspRespDer =
                new OcspBasicResponse(
                    OcspBasicResponse.MALFORMED_REQUEST).getEncoded();
        } else if (internalErrorWhileProcessingRequest) {
            ocspRespDer = 
                new OcspBasicResponse(
                    OcspBasicResponse.INTERNAL_ERROR).getEncoded();
        } else if (null == ocspRespDer) {
            // Guard for a path that set neither a response nor an error flag.
            throw new ServiceException("ocspRespDer is null which should not " +
                    "have happened in the OCSP responder.");
        }

        // HTTP status line:
        outputStream.write("HTTP/1.1 200 OK\r\n".getBytes(StandardCharsets.UTF_8));
        // Tells the client that no further request follows on this connection.
        outputStream.write("Connection: close\r\n".getBytes(StandardCharsets.UTF_8));
        // HTTP Header:
        outputStream.write(
            "Content-Type: application/ocsp-response\r\n".
                    getBytes(StandardCharsets.UTF_8));
        // The length counts only the DER body; for example, a 1500-byte response gives
        // "Content-Length: 1500".
        outputStream.write(("Content-Length: " + ocspRespDer.length + "\r\n"). getBytes(StandardCharsets.UTF_8));
        // End of header:
        outputStream.write("\r\n".getBytes(StandardCharsets.UTF_8));
        // HTTP body:
        outputStream.write(ocspRespDer);
        // The elapsed time covers the whole exchange, from reading headers to writing the body.
        Log.debug("OCSP request in " +
            (System.currentTimeMillis() - startMilli) + " ms processed");
    }

    /**
     * Sends an error response in case there was a problem reading the request.
     * 
     * @param outputStream
     *            Destination for the error response message.
     * @param errorMessage
     *            Text within the HTTP response body to describe the problem.
     * @throws IOException
     *             If writing to outputStream fails.
     */
    private static void writeErrorResponse(OutputStream outputStream,
            String errorMessage) throws IOException {
        // Writes a 500 reply whose HTML body holds the message as given; no Content-Length is
        // sent, so the body ends when the connection closes.
        outputStream.write("HTTP/1.1 500 OCSP request could not be proceessed.\r\n"
                        .getBytes(StandardCharsets.UTF_8));
        outputStream.write("Connection: close\r\n".getBytes(StandardCharsets.UTF_8));
        // This write also contains the blank line that ends the headers.
        outputStream.write(("Content-Type: text/html\r\n\r\n"
                        + "<HTML><BODY>\r\n").getBytes(StandardCharsets.UTF_8));
        outputStream.write((errorMessage + "\r\n</BODY></HTML>").getBytes(StandardCharsets.UTF_8));
    }

}
