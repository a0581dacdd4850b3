package seltato;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** An ACME protocol client that obtains TLS server certificates. */
public class AcmeClient {

    /** The URL to get a new nonce from */
    private String newNonceUrl;

    /** The URL to create an account at the server */
    private String newAccountUrl;

    /** The URL to create an authz */
    private String newAuthzUrl;

    /** The URL to create an order */
    private String newOrderUrl;

    /** The last nonce, to be used in the next request to the server */
    private String nonce;

    /** The directory to put the private key of the ACME client into */
    private String dataDirectory;

    /**
     * The clear text password (coming from the properties file) to encrypt
     * and decrypt the private keys stored in the data directory.
     */
    private String keyPassword;

    /** The ACME client's private key for authentication. */
    private PrivateKeyHolder accountKey;

    /**
     * The ACME server's URL for the user's account that has been created or
     * changed using this private key. This is also sent as the "kid" header
     * value.
     */
    private String accountUrl;

    /**
     * Creates a new ACME client.
     * 
     * @exception CipherKeyException
     *                if the properties have no encryption password.
     */
    public AcmeClient() throws CipherKeyException {
        // Read the data directory and the key password from the properties.
        ConfigProperties provider = RequestContext.getInstance().getProperties();
        dataDirectory = provider.getAcmeDataDirectory();
        final String cleartextPrivateKeyPassword = provider.getAcmeKeyPassword();
        // Only null is rejected. The password is kept as given and used to encrypt and decrypt
        // every key file in the data directory.
        if (null == cleartextPrivateKeyPassword) {
            throw new CipherKeyException(
                    "The ACME key encryption password is missing in the properties file.");
        }
        keyPassword = cleartextPrivateKeyPassword;
    }

    /**
     * Reads the ACME server's directory listing, and immediately gets a nonce
     * from the ACME server to be used in the first request.
     * 
     * @exception ParseException
     *                if the ACME server URLs cannot be read, if a nonce cannot
     *                be retrieved from the server, or has an unsupported format.
     *                If the ACME server's terms of service have changed so that
     *                they don't match the terms of service URL set in the
     *                properties file, the existing client's key and account URL
     *                is deleted before this exception is thrown.
     * @exception IOException
     *                if the URL cannot be fetched.
     * @exception CipherKeyException
     *                if the private key of the saved ACME client account cannot
     *                be decrypted with the password read from the properties
     *                file.
     */
    private final void readDirectory() throws ParseException, IOException,
            CipherKeyException {
        final RequestContext rc = RequestContext.getInstance();
        final ConfigProperties provider = rc.getProperties();
        final boolean isTest = provider.isAcmeStaging();
        final String directoryUrl = provider.get("acme.directory.url", isTest
                ? "https://acme-staging-v02.api.letsencrypt.org/directory"
                : "https://acme-v02.api.letsencrypt.org/directory");
        final String acceptedTermsOfService = provider.getAcmeAcceptedTermsOfServiceUrl();
        final String administratorEmail = provider.getAdministratorEmail();
        Log.info("Reading the directory endpoint of the trustcenter's ACME server at "
                + directoryUrl);
        // Fetch the directory resources from the ACME server.
        try {
            // Every exception in this block, including the terms-of-service ParseException thrown
            // below, leaves through the catch at its end. The caller then sees the generic
            // message, and the specific text only reaches the log.
            final HttpRequest directory = new HttpRequest(
                    directoryUrl,
                    rc.getProxyHost(),
                    rc.getProxyPort(),
                    rc.getProxyCredentials(),
                    null,
                    false,
                    20,
                    null,
                    null,
                    null,
                    false);
            directory.connect();
            try {
            final HttpResponse directoryResponse = directory.getResponse(false);
             final JsonObject response = JsonParser.parse(directoryResponse.getContent());
            newNonceUrl = response.getString("newNonce");
            Log.debug("ACME new nonce URL: " + newNonceUrl);
            newAuthzUrl = response.getString("newAuthz");
            Log.debug("ACME new authz URL: " + newAuthzUrl);
            newAccountUrl = response.getString("newAccount");
            Log.debug("ACME new account URL: " + newAccountUrl);
            newOrderUrl = response.getString("newOrder");
            Log.debug("ACME new order URL: " + newOrderUrl);
            final JsonObject metaData = response.getObject("meta");
            if (null != metaData) {
                final String termsOfService = metaData.getString("termsOfService");
                Log.debug("ACME server's current terms of service URL: "
                        + termsOfService);
                // A directory whose meta object lacks termsOfService also counts as a mismatch
                // here, since equals(null) is false. A directory without any meta object skips the
                // check and keeps the saved account.
                if (!acceptedTermsOfService.equals(termsOfService)) {
                    // Delete the saved account data.
                    final File accountKeyFile = new File(new File(dataDirectory),
                            "acmeAccountPrivKey.pkcs8");
                    // Both account files are deleted so that the next start registers a new
                    // account, which agrees to the terms of service then current.
                    accountKeyFile.delete();
                    final File accountUrlFile = new File(new File(dataDirectory),
                            "acmeAccountUrl.txt");
                    accountUrlFile.delete();
                    throw new ParseException(
                            "The properties file indicates that you have accepted the ACME server's terms of services as stated at: \""
                                    + acceptedTermsOfService
                                    + "\". However, the ACME server now states that its current terms or services are at: \""
                                    + termsOfService
                                    + "\". Please read the document at the new URL and put the new URL in this server's properties file as value of the line \""
                                    + "acme.termsofservice.accepted.url"
                                    + "\". Finally, please restart this server.",
                            0);
                }
            }
            } finally {
                directory.disconnect();
            }
        } catch (final Exception e) {
            Log.exception(e);
            throw new ParseException(
                    "Could not read the directory endpoint of the trustcenter's ACME server at "
                            + directoryUrl,
                    0);
        }
        // Get the latest nonce from the ACME server.
        fetchNonce();
        // Try to load the private key and the account data from files, so that
        // an existing account and private key will be reused. If those are not
        // present in the data directory a new account and private key are
        // created.
        loadOrCreateAccount(acceptedTermsOfService, administratorEmail);
    }

    /**
     * GETs the new-nonce resource from the ACME server, which is required for
     * each POST request to the other server resources.
     * 
     * @exception ParseException
     *                if the nonce cannot be retrieved from the server, or has
     *                an unsupported format.
     */
    private final void fetchNonce() throws ParseException {
        // Get the latest nonce from the ACME server.
        final RequestContext rc = RequestContext.getInstance();
        Log.debug("Reading a new nonce of the trustcenter's ACME server at "
                + newNonceUrl);
        final String[] nonceHeader;
        try {
            final HttpRequest nonceRequest = new HttpRequest(
                    newNonceUrl,
                    "HEAD",
                    rc.getProxyHost(),
                    rc.getProxyPort(),
                    rc.getProxyCredentials(),
                    null,
                    false,
                    20,
                    null,
                    null,
                    null,
                    false);
            nonceRequest.connect();
            try {
            nonceRequest.getResponse(false);
            nonceHeader = nonceRequest.getHeaderValues("Replay-Nonce");
            } finally {
                nonceRequest.disconnect();
            }
        } catch (final Exception e) {
            Log.exception(e);
            throw new ParseException(
                    "Could not read the new-nonce endpoint of the trustcenter's ACME server at "
                            + newNonceUrl,
                    0);
        }
        // Only a missing header is rejected here, and only its first value is used as the nonce.
        if (null == nonceHeader) {
            throw new ParseException(
                    "Failed to get a Replay-Nonce from the new-nonce endpoint of the trustcenter's ACME server at "
                            + newNonceUrl,
                    0);
        }
        nonce = nonceHeader[0];
    }

    /**
     * Loads an RSA key and account URL from files in the data directory. If
     * those are not present in the data directory a new account and private key
     * are created. The new key and URL are stored in files, so that it can be
     * reused when the program is restarted.
     * 
     * @param acceptedTermsOfService
     *            the URL of the terms of service that the administrator has
     *            stated in the properties file to have accepted (not used
     *            here).
     * @param administratorEmail
     *            the clear text administrator's e-mail address.
     * @exception ParseException
     *                if new account cannot be created at the ACME server.
     * @exception IOException
     *                if a key cannot be read from or written to the data
     *                directory.
     * @exception CipherKeyException
     *                if the private key of the saved ACME client account cannot
     *                be decrypted with the password read from the properties
     *                file, or a new account key cannot be generated.
     */
    private final void loadOrCreateAccount(final String acceptedTermsOfService,
            final String administratorEmail)
            throws ParseException, IOException, CipherKeyException {
        final File accountKeyFile = new File(new File(dataDirectory),
                "acmeAccountPrivKey.pkcs8");
        final File accountUrlFile = new File(new File(dataDirectory),
                "acmeAccountUrl.txt");
        // Both files must exist for the saved account to be reused. A key file without a URL file,
        // or the reverse, leads to a new key and a new registration.
        if (accountKeyFile.exists() && accountUrlFile.exists()) {
            Log.debug("Loading the ACME client's RSA key from "
                    + accountKeyFile.getAbsolutePath());
            final byte[] binaryKey = FileReader.readBytes(accountKeyFile);
            accountKey = new PrivateKeyHolder(binaryKey, keyPassword,
                    RequestContext.getSecureRandom());
            Log.debug("Loading the ACME client's account URL from "
                    + accountUrlFile.getAbsolutePath());
            accountUrl = new String(FileReader.readBytes(accountUrlFile),
                    StandardCharsets.UTF_8);
            return;
        }
        // Now check some additional pre-conditions for creating the account.
        Objects.requireNonNull(administratorEmail,
                "Cannot create an ACME client's account since no administrator's e-mail address has been specified in the properties file.");
        // Generate a new RSA key of 2048 bits.
        Log.info("Generating an ACME client's RSA key of 2048 bits for \""
                + administratorEmail
                + "\".");
        int retries = 0;
        KeyPairHolder keyPair = null;
        // Key generation is retried after each failure. The first nine failures are logged, and
        // the tenth throws, so at most ten attempts are made.
        while (null == keyPair) {
            try {
                keyPair = (new RsaKeyGenerator(
                        2048,
                        RequestContext.getSecureRandom())).generate();
            } catch (final Exception e) {
                Log.exception(e);
                retries++;
                final String errorMessage = "Could not generate ACME client's account key: "
                        + e;
                if (retries < 10) {
                    Log.error(errorMessage);
                } else {
                    throw new CipherKeyException(errorMessage);
                }
            }
        }
        // Encrypt the private key.
        final int iterationCount = 2048;
        // A fresh 8-byte random salt is used for every encryption of a key, with 2048 iterations
        // and keyPassword. Only the bytes produced here are written; the salt goes nowhere else.
        final byte[] salt = new byte[8];
        RequestContext.getSecureRandom().nextBytes(
                salt);
        final byte[] accountKeyBinaryContent = PrivateKeyInfoCodec.encryptPrivateKeyInfo(
                keyPair.getPrivateKey(),
                keyPassword,
                salt,
                iterationCount);
        // Save the private key to its file.
        Log.notice("Writing the new ACME client's encrypted RSA key to "
                + accountKeyFile.getAbsolutePath());
        // The key file is written before the registration. If registration fails, the key file
        // exists without a URL file, and the next run does not reuse that key; it generates and
        // overwrites it.
        BinaryFileWriter.write(accountKeyFile, accountKeyBinaryContent);
        // Create the JWS to register a new account at the ACME server.
        // Do the ACME registration.
        Log.debug("Registering a new account at the ACME server.");
        final Map<String, Object> jwsHeader = new HashMap<>();
        jwsHeader.put(
                "alg",
                "RS256");
        // A new account has no account URL yet, so this request carries the public key as "jwk".
        // Every later request identifies the account by "kid" instead.
        jwsHeader.put(
                "jwk",
                JwsSerializer.toJwk(
                        keyPair.getPublicKey(),
                        null,
                        null,
                        false));
        jwsHeader.put(
                "nonce",
                nonce);
        jwsHeader.put(
                "url",
                newAccountUrl);
        final Map<String, Object> payload = new HashMap<String, Object>();
        payload.put(
                "contact",
                Collections.singletonList("mailto:" + administratorEmail));
        payload.put(
                "termsOfServiceAgreed",
                true);
        // accountKey must be set before sendSignedRequest, because sendSignedRequest signs with
        // this field.
        accountKey = new PrivateKeyHolder(
                accountKeyBinaryContent,
                keyPassword,
                RequestContext.getSecureRandom());
        final AcmeResponse response = sendSignedRequest(
                newAccountUrl,
                jwsHeader,
                payload);
        // Each signed request uses up the current nonce, so the Replay-Nonce of every response
        // replaces the field before the next header is built. Every call of sendSignedRequest in
        // this class is followed by the same assignment.
        nonce = response.getNonce();
        accountUrl = response.getLocation();
        Log.notice("URL of the new Let's Encrypt account: " + accountUrl);
        // Save the account URL to its file.
        BinaryFileWriter.write(
                accountUrlFile,
                accountUrl.getBytes(StandardCharsets.UTF_8));
    }


    /**
     * Requests a new certificate from the ACME server.
     * 
     * @param userId
     *            The ID of the user who requested this operation, recorded in
     *            the audit trail entry.
     * @param dbcon
     *            The JDBC database connection to use to write audit trail
     *            entry, or null if no audit trail entry should be written.
     * @exception IOException
     *                if this process is interrupted or a communication error
     *                occurs.
     * @exception ParseException
     *                if the ACME server does not agree to issue a certificate
     *                because the requested host name is not accepted, or if the
     *                ACME client cannot understand the ACME server's response
     *                or the account or order keys cannot be parsed from the
     *                saved binary format.
     * @exception UnsupportedEncodingException
     *                if a character encoding is not supported.
     * @exception CipherKeyException
     *                if an ACME client key cannot be decrypted with the
     *                configured password from the properties file.
     * @exception ServiceException
     *                if a service call fails.
     */
    public void requestCertificate(final Long userId,
            final Connection dbcon)
            throws IOException, ParseException, CipherKeyException,
            ServiceException, UnsupportedEncodingException {

        // The directory is read, a nonce fetched and the account loaded or created only on the
        // first call. Later calls reuse the URLs and the last nonce kept in the fields.
        if (null == accountKey) {
            readDirectory();
        }

        RequestContext rc = RequestContext.getInstance();
        
        final String[] hostNameArray = rc.getProperties().getAcmeHostNames();
        
        if (null == hostNameArray) {
            Log.error("No host names to put into the ACME server generated certificate configured.");
            throw new ParseException(
                    "No host names to put into the ACME server generated certificate configured.",
                    0);
        }
        
        // Request a new certificate from the ACME server.
        Log.debug("Sending a newOrder message to the ACME server in order to request challenges to authorize the configured DNS names "
                + Arrays.toString(hostNameArray));
        final Map<String, Object> jwsHeader = new HashMap<>();
        jwsHeader.put(
                "alg",
                "RS256");
        jwsHeader.put(
                "kid",
                accountUrl);
        jwsHeader.put(
                "nonce",
                nonce);
        jwsHeader.put(
                "url",
                newOrderUrl);
        final List<Map<String, Object>> identifiers = new ArrayList<>();
        // Each configured name becomes one {"type":"dns","value":name} identifier. The toArray
        // below turns the list into an array for the JSON payload.
        for (String hostName : hostNameArray) {
            Log.debug("Added the DNS name " + hostName
                    + " to the newOrder message.");
            final Map<String, Object> identifierEntry = new HashMap<>();
            identifierEntry.put(
                    "type",
                    "dns");
            identifierEntry.put(
                    "value",
                    hostName);
            identifiers.add(identifierEntry);
        }
        final Map<String, Object> payload = new HashMap<String, Object>();
        payload.put(
                "identifiers",
                identifiers.toArray(new Map[0]));
        final AcmeResponse orderResponse = sendSignedRequest(
                newOrderUrl,
                jwsHeader,
                payload);
        // The Location header of the newOrder response is the order URL, which is polled below
        // once the order is finalized.
        nonce = orderResponse.getNonce();
        final String orderUrl = orderResponse.getLocation();
        if (null == orderUrl) {
            throw new ParseException(
                    "The ACME server's answer to the newOrder request for the DNS names "
                            + Arrays.toString(hostNameArray)
                            + " did not contain a location header.",
                    0);
        }

        final JsonObject orderResponseJson = orderResponse.getJson();
        final String status = orderResponseJson.getString("status");
        if (null == status) {
            Log.error("newOrder JSON response: " + orderResponseJson);
            throw new ParseException(
                    "The ACME server's answer to the newOrder request for the DNS names "
                            + Arrays.toString(hostNameArray)
                            + " did not contain a status.",
                    0);
        }
        final JsonArray authorizations;
        try {
            authorizations = orderResponseJson.getArray("authorizations");
        } catch (JsonException e) {
            Log.error("newOrder JSON response: " + orderResponseJson);
            throw new ParseException(
                    "Could not parse the authorizations to fulfil in the ACME server's answer to the newOrder request for the DNS names "
                            + Arrays.toString(hostNameArray),
                    0);
        }
        if (null == authorizations) {
            Log.error("newOrder JSON response: " + orderResponseJson);
            throw new ParseException(
                    "The ACME server's answer to the newOrder request for the DNS names "
                            + Arrays.toString(hostNameArray)
                            + " did not contain any authorizations to fulfil.",
                    0);
        }
        // The order must contain one authorization per configured host name. For example, three
        // names and two authorizations throw here.
        if (authorizations.size() != hostNameArray.length) {
            Log.error("newOrder JSON response: " + orderResponseJson);
            throw new ParseException(
                    "The ACME server's answer to the newOrder request for the DNS name "
                            + Arrays.toString(hostNameArray)
                            + " contains "
                            + authorizations.size()
                            + " authorizations to fulfil instead of "
                            + hostNameArray.length
                            + ".",
                    0);
        }
        final List<String> authorizationUrls;
        try {
            authorizationUrls = authorizations.toList();
        } catch (JsonException e) {
            Log.error("newOrder JSON response: " + orderResponseJson);
            Log.exception(e);
            throw new ParseException(
                    "The ACME server's answer to the newOrder request for the DNS names "
                            + Arrays.toString(hostNameArray)
                            + " contains an unsupported JSON object type in the authorizations to fulfil: "
                            + e.getMessage(),
                    0);
        }
        final String finalizeUrl = orderResponseJson.getString("finalize");
        if (null == finalizeUrl) {
            Log.error("newOrder JSON response: " + orderResponseJson);
            throw new ParseException(
                    "The ACME server's answer to the newOrder request for the DNS names "
                            + Arrays.toString(hostNameArray)
                            + " did not contain a finalize URL.",
                    0);
        }
        Log.debug("New ACME certificate order created with status \"" + status
                + "\", "
                + authorizationUrls.size()
                + " authorization URLs, finalize URL \""
                + finalizeUrl
                + "\".");

        try {
        // Fulfil each pending authorization.
        for (final String authorizationUrl : authorizationUrls) {
            // Getting the corresponding authorization challenge from the ACME
            // server.
            final JsonObject authorization = fetchJson(authorizationUrl);
            Log.trace("Pending authorization: " + authorization);
            final JsonObject identifier;
            try {
                identifier = authorization.getObject("identifier");
            } catch (JsonException e) {
                Log.error("newOrder JSON response: " + orderResponseJson);
                throw new ParseException(
                        "The ACME server's answer to the authorizationUrl "
                                + authorizationUrl
                                + " contains an illegal JSON type for the identifier.",
                        0);
            }
            if (null == identifier) {
                Log.error("newOrder JSON response: " + orderResponseJson);
                throw new ParseException(
                        "The ACME server's answer to the authorizationUrl "
                                + authorizationUrl
                                + " did not contain an identifier.",
                        0);
            }
            final String domain = identifier.getString("value");
            if (null == domain) {
                Log.error("newOrder JSON response: " + orderResponseJson);
                throw new ParseException(
                        "The ACME server's answer to the authorizationUrl "
                                + authorizationUrl
                                + " did not contain a value in the identifier.",
                        0);
            }
            String challengeUrl = null;
            final JsonArray challenges;
            try {
                challenges = authorization.getArray("challenges");
            } catch (JsonException e) {
                Log.exception(e);
                throw new ParseException( "Could not read the challenges from the pending ACME authorization: " + e.getMessage(),0);
            }
            // Search the challenges for the desired tls-alpn-01 challenge
            for (final Object challengeElement : challenges) {
                final JsonObject challengeJson = (JsonObject) challengeElement;
                if ("tls-alpn-01".equalsIgnoreCase(challengeJson.getString(
                        "type"))) {
                    final String currentChallengeStatus = challengeJson.getString("status");
                    // A challenge already valid from an earlier run is skipped without installing
                    // a challenge certificate or polling.
                    if ("valid".equalsIgnoreCase(currentChallengeStatus)) {
                        // This means that the challenge has already been answered successfully in a prior run.
                        Log.debug("The challenge for DNS name " + domain
                                + " has been fulfilled in a previous run already. Skipping it now.");
                        continue;
                    }
                    if (!"pending".equalsIgnoreCase(currentChallengeStatus)) {
                        throw new ParseException(
                                "The status of the challenge for DNS name "
                                + domain
                                + "received from the ACME server should be pending, but is "
                                + currentChallengeStatus
                                + ". Pending authorization="
                                + authorization,
                                0);
                    }
                    // At most one pending tls-alpn-01 challenge per authorization is accepted. A
                    // second one throws before anything is installed for it.
                    if (null != challengeUrl) {
                        throw new ParseException(
                                "The the ACME returned more than one challenge URL of the desired type tls-alpn-01 for DNS name "
                                        + domain
                                        + ". Pending authorization="
                                        + authorization,
                                0);
                    }
                    challengeUrl = challengeJson.getString("url");
                    if (null == challengeUrl) {
                        throw new ParseException(
                                "The the ACME did not return a URL in the challenge of the desired type tls-alpn-01for DNS name "
                                        + domain
                                        + ". Pending authorization="
                                        + authorization,
                                0);
                    }
                    final String token = challengeJson.getString(
                            "token");
                    if (null == token) {
                        throw new ParseException(
                                "The the ACME did not return a token in the challenge of the desired type tls-alpn-01for DNS name "
                                        + domain
                                        + ". Pending authorization="
                                        + authorization,
                                0);
                    }
                    
                    // Generate the certificate to answer the challenge
                    final String keyAuthorization = computeKeyAuthorization(
                            token,
                            accountKey.getPublicKey());
                    // The tls-alpn-01 certificate carries the 32-byte SHA-256 digest of the key
                    // authorization, not the key authorization text itself.
                    final Sha256Digest hasher = new Sha256Digest();
                    hasher.update(
                            keyAuthorization.getBytes(StandardCharsets.UTF_8));
                    final byte[] keyAuthorizationDigested = hasher.digest();
                    installChallengeCertificate(
                            domain,
                            keyAuthorizationDigested);
                    // Tell the TLS server authenticator which host name is being challenged.
                    rc.getTlsServerAuthenticator().setChallengeHostName(domain);
                    
                    // Answer the challenge at the ACME server
                    final Map<String, Object> challengeJwsHeader = new HashMap<>();
                    challengeJwsHeader.put(
                            "alg",
                            "RS256");
                    challengeJwsHeader.put(
                            "kid",
                            accountUrl);
                    challengeJwsHeader.put(
                            "nonce",
                            nonce);
                    challengeJwsHeader.put(
                            "url",
                            challengeUrl);
                    final Map<String, Object> challengePayload = new HashMap<>();
                    Log.debug("Having the ACME server check that the challenge is fulfilled. An incoming TLS connection requesting the server name "
                            + domain
                            + " should appear in this log file within the next seconds.");
                    final AcmeResponse challengeResponse = sendSignedRequest(
                            challengeUrl,
                            challengeJwsHeader,
                            challengePayload);
                    nonce = challengeResponse.getNonce();
                    String challengeStatus = null;
                    // This polls the authorization, not the challenge, once per second with no
                    // upper bound. It ends only on "valid", or by throwing on a missing or
                    // "invalid" status or a failed fetch. Any other status, such as "pending",
                    // keeps it waiting.
                    do {
                        try {
                            Thread.sleep(
                                    1000l);
                        } catch (InterruptedException e) {
                            Log.exception(e);
                            throw new ParseException(
                                    "Failed to sleep before querying the ACME challenge status: "
                                            + e.getMessage(),
                                    0);
                        }
                        final JsonObject authorizationResponseJson;
                        try {
                            authorizationResponseJson = fetchJson(
                                    authorizationUrl);
                        } catch (Exception e) {
                            Log.exception(e);
                            throw new IOException( "Could not download the ACME challenge status: " + e.getMessage());
                        }

                        challengeStatus = authorizationResponseJson.getString(
                                "status");
                        Log.debug("ACME authorization status: " + challengeStatus);
                        if (null == challengeStatus
                                || "invalid".equalsIgnoreCase(
                                        challengeStatus)) {
                            throw new ParseException(
                                    "The ACME server is not willing to issue a certificate for DNS name "
                                            + domain
                                            + ". Invalid authorization="
                                            + authorization,
                                    0);
                        }
                    } while (!"valid".equalsIgnoreCase(
                            challengeStatus));
                }
            }
        }

        // Generate a new RSA key of 2048 bits.
        Log.info("All required challenges of the ACME server have been fulfilled. Generating an RSA key of 2048 bits for the certificate request.");
        final KeyPairHolder keyPair;
        try {
            keyPair = (new RsaKeyGenerator(2048, RequestContext.getSecureRandom())).generate();
        } catch (Exception e) {
            Log.exception(e);
            throw new ParseException( "Could not generate a key for the certificate request to the ACME server: " + e,0);
        }

        // Encrypt the private key.
        final int iterationCount = 2048;
        // As for the account key, the TLS key is encrypted with keyPassword, so installCertificate
        // can hand that same password to the authenticator.
        final byte[] salt = new byte[8];
        RequestContext.getSecureRandom().nextBytes(salt);
        final byte[] binaryPrivateKey;
        try {
            binaryPrivateKey = PrivateKeyInfoCodec.encryptPrivateKeyInfo(
                    keyPair.getPrivateKey(),
                    keyPassword,
                    salt,
                    iterationCount);
        } catch (Exception e) {
            final String message = "Could not encrypt the generated private for the certificate request to the ACME server: "
                    + e.getMessage();
            Log.exception(e);
            throw new ParseException( message,0);
        }

        final String csr = createCsr(hostNameArray, keyPair);

        Log.debug("Sending the certificate request to the finalize URL of the ACME server.");
        final Map<String, Object> finalizeJwsHeader = new HashMap<>();
        finalizeJwsHeader.put(
                "alg",
                "RS256");
        finalizeJwsHeader.put(
                "kid",
                accountUrl);
        finalizeJwsHeader.put(
                "nonce",
                nonce);
        finalizeJwsHeader.put(
                "url",
                finalizeUrl);
        final Map<String, Object> finalizePayload = new HashMap<>();
        finalizePayload.put(
                "csr",
                csr);
        final AcmeResponse finalizateResponse = sendSignedRequest(
                finalizeUrl,
                finalizeJwsHeader,
                finalizePayload);
        nonce = finalizateResponse.getNonce();

        String jwsCertificate = null;
        // This polls the order once per second until it carries a certificate URL, with no upper
        // bound. A missing or "invalid" status throws. The certificate URL is taken as soon as it
        // appears, whatever the status value.
        do {
            final JsonObject orderUrlResponseJson;
            try {
                orderUrlResponseJson = fetchJson(orderUrl);
            } catch (Exception e) {
                Log.exception(e);
                throw new IOException("Could not query the ACME order status: " + e.getMessage());
            }
            final String orderStatus = orderUrlResponseJson.getString("status");
            if (null == orderStatus
                    || "invalid".equalsIgnoreCase(orderStatus)) {
                throw new ParseException(
                        "The ACME server is not willing to issue a certificate for DNS names "
                                + Arrays.asList(hostNameArray)
                                + ".",
                        0);
            }
            jwsCertificate = orderUrlResponseJson.getString("certificate");
            if (null != jwsCertificate) {
                break;
            }
            try {
                Thread.sleep(1000l);
            } catch (InterruptedException e) {
                Log.exception(e);
                throw new ParseException( "Failed to sleep before querying the ACME order status: " + e.getMessage(),0);
            }
        } while (true);
        Log.debug("URL of the certificate generated by the ACME server: "
                + jwsCertificate);

        // Save the isolated and encrypted private key to its file.
        final File tlsCertificateKeyFile = new File(new File( dataDirectory), "acmeTlsServerPrivKey.pkcs8");
        Log.notice("Saving the new TLS server's encrypted private key at "
                + tlsCertificateKeyFile.getAbsolutePath());
        // The new private key is written only after the certificate has been downloaded, so
        // an earlier failure leaves the previous key file in place.
        final File tlsCertificateFile = new File(new File(dataDirectory),
                "acmeTlsCert.der");
        // Download and save the certificate to its file.
        Log.notice("Saving the new TLS server's certificate generated by the ACME server at "
                + tlsCertificateFile.getAbsolutePath());
        final Map<String, Object> certificateJwsHeader = new HashMap<>();
        certificateJwsHeader.put(
                "alg",
                "RS256");
        certificateJwsHeader.put(
                "kid",
                accountUrl);
        certificateJwsHeader.put(
                "nonce",
                nonce);
        certificateJwsHeader.put(
                "url",
                jwsCertificate);
        // The certificate itself is fetched with a signed POST-as-GET request, so it also consumes
        // a nonce.
        final AcmeResponse certificateResponse = sendSignedRequest(jwsCertificate,certificateJwsHeader,null);
        nonce = certificateResponse.getNonce();
        // Each element holds one certificate from the PEM body, the issued certificate first.
        // Index 1, if present, is taken as the issuer, and any further certificates are ignored.
        final HttpResponse[] httpCertificates = Base64Util.decodePem(certificateResponse.getBody());
        final byte[] userCertificateByteArray = httpCertificates[0].getContent();
        BinaryFileWriter.write(tlsCertificateKeyFile, binaryPrivateKey);
        BinaryFileWriter.write(tlsCertificateFile,
                userCertificateByteArray);

        // Save the CA cert of the cert used by the ACME server to issue our cert.
        final byte[] issuerCertificateByteArray;
        if (httpCertificates.length > 1) {
            // Yes, the ACME server returned a certificate of the signer that has also been used to generated the user's certificate.
            issuerCertificateByteArray = httpCertificates[1].getContent();
        } else {
            // No issuer certificate was returned.
            issuerCertificateByteArray = null;
        }

        final File issuerCertificateFile = new File(new File(dataDirectory),
                 "acmeTlsCaCert.der");
        // Remove outdated file.
        issuerCertificateFile.delete();
        if (null != issuerCertificateByteArray) {
            // The issuer bytes are parsed before they are written; the parser object itself is not
            // kept.
            new CertificateParser(issuerCertificateByteArray);
            // Save the certificate of the CA used by the ACME server to its file.
            Log.notice("Saving the CA certificate of the new TLS server's certificate generated by the ACME server at "
                    + issuerCertificateFile.getAbsolutePath());
            try {
                BinaryFileWriter.write(
                        issuerCertificateFile,
                        issuerCertificateByteArray);
            } catch (Exception e) {
                Log.exception(e);
                throw new IOException("Could not write the ACME server's issuer cert to " + issuerCertificateFile + " due to: " + e.getMessage());
            }
        }
        
        final CertificateParser newCert = new CertificateParser(userCertificateByteArray);

        // Record the renewal in the audit trail.
        if (null != dbcon) {
            new AuditLog().record(
                    dbcon,
                    2640,
                    "ACME server generated certificate for "
                            + Arrays.asList(hostNameArray)
                            + " renewed. The new certificate expires on "
                            + newCert.getNotAfter(),
                    null,
                    "userid",
                    userId);
        }
        
        // Install the new TLS server certificate.
        installCertificate();
        } finally {
            // The challenge host name is cleared after the real certificate is installed, or when
            // an exception ends the request.
            rc.getTlsServerAuthenticator().setChallengeHostName(null);
        }
    }

    /**
     * Sends a signed POST-as-GET request to the given URL and returns the
     * JSON response.
     */
    private final JsonObject fetchJson(final String url)
            throws IOException, ParseException {
        final Map<String, Object> jwsHeader = new HashMap<>();
        jwsHeader.put("alg", "RS256");
        jwsHeader.put("kid", accountUrl);
        jwsHeader.put("nonce", nonce);
        jwsHeader.put("url", url);
        // This is a POST-as-GET request. It consumes and replaces the nonce like any other signed
        // request.
        final AcmeResponse response = sendSignedRequest(url, jwsHeader, null);
        nonce = response.getNonce();
        return response.getJson();
    }

    /**
     * Installs the certificate file and the key file of the TLS certificate
     * generated by the ACME server so that it becomes active at the listening
     * sockets across all virtual hosts.
     * 
     * @return true if a new certificate is needed because there is none, it
     *         lacks a wanted host name or it expires soon.
     * @exception ParseException
     *                if the certificate cannot be installed at the TLS server.
     * @exception IOException
     *                if the key file or certificate file cannot be read.
     */
    public boolean installCertificate()
            throws IOException, ParseException {
        RequestContext rc = RequestContext.getInstance();
        final ConfigProperties provider = rc.getProperties();
        final int renewWhenDaysLeft = provider.getAcmeRenewalDays();
        boolean newCertificateNeeded = true;
        
        // Re-read the certificate file and install it as new TLS server certificate.
        final File tlsCertificateKeyFile = new File(
                new File(dataDirectory),
                "acmeTlsServerPrivKey.pkcs8");
        final File tlsCertificateFile = new File(
                new File(dataDirectory),
                "acmeTlsCert.der");
        final File acmeCertificateIssuerCertFile = new File(
                new File(dataDirectory),
                 "acmeTlsCaCert.der");
        if (tlsCertificateKeyFile.exists()
                && tlsCertificateFile.exists()) {
            final byte[] binaryPrivateKey = FileReader.readBytes(tlsCertificateKeyFile);
            final byte[] binaryCertificate =  FileReader.readBytes(tlsCertificateFile);
            final byte[] binaryIssuerCert;
            if (acmeCertificateIssuerCertFile.exists()) {
                binaryIssuerCert = FileReader.readBytes(acmeCertificateIssuerCertFile);
            } else {
                binaryIssuerCert = null;
            }
            // Re-install the existing certificate as TLS server certificate.
            Log.info("Installing the certificate issued by the ACME server at this TLS server.");
            
            // Decide whether the existing certificate is about to expire 
            // or lack at least one host name required as subjectAlternativeName
            final String[] wantedHostNames = rc.getProperties().getAcmeHostNames();
            Set<String> wantedHostNamesSet = new HashSet<>();
            if (null != wantedHostNames) {
                wantedHostNamesSet.addAll(Arrays.asList(wantedHostNames));
            }
            final CertificateParser existingCertParser = new CertificateParser(binaryCertificate);
            final String[] existingHostNames = existingCertParser.getDnsNames();
            Set<String> existingHostNamesSet = new HashSet<>();
            if (null != existingHostNames) {
                existingHostNamesSet.addAll(Arrays.asList(existingHostNames));
            }
            // This compares for equality, not containment. A certificate with an extra DNS name
            // also counts as needing replacement, even though the log text speaks of missing
            // names.
            if (!existingHostNamesSet.equals(wantedHostNamesSet)) {
                Log.warning("The current TLS certificate issued by he ACME server needs to be replaced since it does not contain all wanted DNS names "
                        + wantedHostNamesSet
                        + " but only "
                        + existingHostNamesSet
                        + ".");
            } else {
                Log.debug("The current TLS certificate issued by he ACME server already contains all wanted DNS names "
                        + wantedHostNamesSet
                        + ".");
                final long nowDate = System.currentTimeMillis();
                // Integer division by 86400000 ms per day truncates. For example, 29.9 days left
                // gives 29, which is below a renewal setting of 30. An expired certificate gives a
                // negative count and always triggers renewal.
                final long daysUntilExpiration = (existingCertParser.getNotAfter().getTime()
                        - nowDate) / 86400000L;
                if (daysUntilExpiration < renewWhenDaysLeft) {
                    Log.warning("The current TLS certificate issued by he ACME server needs to be replaced since it will expire in "
                            + daysUntilExpiration
                            + " days.");
                } else {
                    Log.info("The current TLS certificate issued by he ACME server will only expire in "
                            + daysUntilExpiration
                            + " days. No renewal required yet.");
                    newCertificateNeeded = false;
                }
            }
            
            // The existing certificate is installed even when the method reports that a new one is
            // needed, so the server keeps serving it until the replacement arrives.
            try {
                // The chain is the issued certificate alone, or followed by its issuer when the
                // issuer file exists.
                byte[][] chain = binaryIssuerCert == null
                        ? new byte[][] { binaryCertificate }
                        : new byte[][] { binaryCertificate, binaryIssuerCert };
                // The authenticator gets the encrypted key together with keyPassword; it receives
                // no plain key.
                rc.getTlsServerAuthenticator().addCertificate(
                        binaryPrivateKey,
                        chain,
                        keyPassword);
            } catch (ServiceException e) {
                final String message = "Could not install the TLS certificate issued by the ACME server: " + e.getMessage();
                Log.exception(e);
                throw new ParseException( message,0);
            }
        } else {
         // No, there is no current certificate of the ACME server that could be installed.
            return newCertificateNeeded;
        }
        return newCertificateNeeded;
    }

    /**
     * Helper method for creating the CSR to finalize the cert request. The CSR
     * is signed using the private key.
     * 
     * @param hostNameArray
     *            the DNS names to put into the subjectAlternativeName
     *            extension.
     * @param keyPair
     *            The RSA key pair whose public key is put as subject's public
     *            key into the CSR and whose private key signs it.
     * @return the base64url encoded CSR.
     * @exception ParseException
     *                if the CSR cannot be signed with the private key.
     */
    private static String createCsr(final String[] hostNameArray,
            final KeyPairHolder keyPair)
            throws ParseException {
        Log.notice("Generating a certificate request with subject "
                + Arrays.asList(hostNameArray)
                + " for let's encrypt.");
        final DistinguishedName subject = new DistinguishedName();
        // hostNameArray must have at least one entry. The first name becomes the common name, and
        // all names, including the first, go into subjectAlternativeName.
        subject.setCommonName(hostNameArray[0]);
        final String[] alternativeDomainNames = hostNameArray;
        final RsaPrivateKey privateKey = keyPair.getPrivateKey();
        final RsaPublicKey publicKey = keyPair.getPublicKey();
        // BigInteger.toByteArray is two's complement. A 2048-bit modulus with its top bit set
        // yields 257 bytes, with a leading zero byte.
        final BigInteger modulus = publicKey.getModulus();
        final byte[] keyData = publicKey.getExponent().toByteArray();
        final byte[] moduloData = modulus.toByteArray();
        final CsrParser csr = new CsrParser(
                subject,
                new Sha256Digest(),
                moduloData,
                keyData);
        csr.setSubjectAlternativeNames(new SemanticsInformation(
                alternativeDomainNames,
                (byte[][]) null,
                null,
                null));
        final byte[] encoded;
        try {
            // The DigestInfo is padded to the modulus length in bytes: 2048 / 8 = 256 for these
            // keys.
            final byte[] digestInfo = DigestInfoEncoder.pad(
                    DigestInfoEncoder.encode(csr.getTbsBytes()),
                    publicKey.getModulus().bitLength() / 8,
                    (byte) 1);
            // The raw signature is brought to exactly the modulus length, 256 bytes here, because
            // a numeric result can have fewer leading bytes.
            final byte[] signature = ArrayUtil.toLength(
                    privateKey.rawSign(digestInfo),
                    privateKey.getModulus().bitLength() / 8);
            csr.setSignature(signature);
            encoded = csr.getEncoded();
        } catch (Exception e) {
            Log.exception(e);
            throw new ParseException(
                    "Could not sign the certificate request with subject "
                            + Arrays.asList(hostNameArray)
                            + " for let's encrypt: "
                            + e.getMessage(),
                    0);
        }
        // The finalize request expects the DER-encoded CSR as base64url.
        final String csrBase64Url = JsonUtil.base64UrlEncode(encoded);
        return csrBase64Url;
    }

    /**
     * Generates a self-signed certificate with the subject's alternative DNS
     * name specified here, and with the challenge data as an extension value.
     * This certificate is installed at the TLS server authenticator for
     * <code>tls-alpn-01</code> challenges.
     * 
     * @param domain
     *            the host name to answer the ACME challenge for.
     * @param challengeData
     *            the digest of the key authorization to be put into the
     *            certificate.
     * @exception ParseException
     *                if a key (pair) cannot be generated, or the certificate
     *                cannot be installed.
     */
    private static void installChallengeCertificate(
            final String domain,
            final byte[] challengeData)
            throws ParseException {
        Log.debug("Will generate a self-signed certificate with subject' alternative DNS name "
                + domain
                + " and install it as TLS server certificate to fulfill the ACME server's challenge");
        // This fixed password only wraps the throwaway challenge key on its way into the TLS
        // server authenticator, which is handed the same value to unwrap it. It is unrelated to
        // keyPassword, which protects the files in the data directory.
        final String passwordClear = "do0gtSvmTv/rmflTm2Bxa";
        final CertificateParser certificate = new CertificateParser(new Sha256Digest());
        final DistinguishedName subjectDn = new DistinguishedName();
        subjectDn.setCommonName(domain);
        certificate.setSubject(subjectDn);
        // Starting one day in the past keeps the certificate within its validity for a checker
        // whose clock runs behind. Six days ahead covers the polling of a single challenge.
        final Date oneDayagoDate = DateParser.daysFromNow(-1);
        final Date sixDaysInFutureDate = DateParser.daysFromNow(6);
        certificate.setNotBefore(oneDayagoDate);
        certificate.setNotAfter(sixDaysInFutureDate);
        // Generate a key pair for the new certificate.
        KeyPairHolder keyPair;
        try {
            keyPair = (new RsaKeyGenerator(2048, RequestContext.getSecureRandom())).generate();
        } catch (Exception e) {
            Log.exception(e);
            throw new ParseException(
                    "Cannot generate key for the self-signed certificate to fulfill a let's encrypt challenge: "
                            + e,0);
        }
        final RsaPrivateKey rsaPrivateKey = keyPair.getPrivateKey();
        final RsaPublicKey rsaPublicKey = keyPair.getPublicKey();
        certificate.setPublicKey(
                rsaPublicKey.getModulus().toByteArray(),
                rsaPublicKey.getExponent().toByteArray());
        // The serial number is the current time in milliseconds, so two challenge certificates
        // made in the same millisecond share a serial.
        certificate.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        // The certificate is self-signed: the issuer name equals the subject name, and the signing
        // key is the certificate's own private key.
        certificate.setIssuer(subjectDn);
        final RsaPrivateKey issuerPrivateKey = rsaPrivateKey;
        certificate.setSubjectAlternativeNames(new SemanticsInformation(
                new String[] { domain },
                (byte[][]) null,
                null,
                null));
        // The challenge digest goes in as a raw extension value next to the single DNS name of the
        // challenged domain.
        certificate.addRawExtension(new RawValue(
                challengeData));
        final byte[] encoded;
        try {
            final byte[] digestInfo = DigestInfoEncoder
                    .pad(
                            DigestInfoEncoder.encode(certificate.getTbsBytes()),
                            issuerPrivateKey.getModulus().bitLength() / 8,
                            (byte) 1);
            final byte[] signature = ArrayUtil.toLength(
                    issuerPrivateKey.rawSign(digestInfo),
                    issuerPrivateKey.getModulus().bitLength() / 8);
            certificate.setSignature(signature);
            encoded = certificate.getEncoded();
        } catch (Exception e) {
            Log.exception(e);
            throw new ParseException(
                    "Could not sign the self-signed certificate to fulfill a let's encrypt challenge: "
                            + e.getMessage(),
                    0);
        }
        // Encrypt the private key.
        final int iterationCount = 2048;
        final byte[] salt = new byte[8];
        RequestContext.getSecureRandom().nextBytes(
                salt);
        final byte[] binaryPrivateKey;
        try {
            binaryPrivateKey = PrivateKeyInfoCodec.encryptPrivateKeyInfo(
                    issuerPrivateKey,
                    passwordClear,
                    salt,
                    iterationCount);
        } catch (Exception e) {
            final String message = "Could not encrypt the private key of the just generated self-signed certificate to fulfill a let's encrypt challenge to the TLS server authenticator: "
                    + e.getMessage();
            Log.exception(e);
            throw new ParseException( message,0);
        }
        // Add the new certificate and private key to the TLS server authenticator.
        try {
            RequestContext.getInstance().getTlsServerAuthenticator().addCertificate(
                    binaryPrivateKey,
                    new byte[][] { encoded },
                    passwordClear);
        } catch (Exception e) {
            final String message = "Could not add the just generated self-signed certificate to fulfill a let's encrypt challenge to the TLS server authenticator: "
                    + e.getMessage();
            Log.exception(e);
            throw new ParseException( message,0);
        }

    }

    /**
     * Sends a POST request to the URL specified with the JSON data given in the
     * parameters and signs the content of the request with this object's
     * private key read from file.
     * 
     * @param url
     *            the URL to send the POST request to.
     * @param jwsHeader
     *            the JOSE (JSON Object Signing and Encryption) headers.
     * @param payload
     *            The data to be sent, or null if empty body (like for POST-as-
     *            GET)
     * @return an AcmeResponse with the first values of the header fields
     *         Replay-Nonce and Location if present, all Link values, the
     *         parsed JSON body if the response is JSON, and the raw body.
     * @exception IOException
     *                if this process is interrupted or a communication error
     *                occurs.
     * @exception ParseException
     *                if the ACME server's JSON response cannot be parsed.
     * @exception MalformedURLException
     *                if the URL passed has an invalid format.
     * @exception UnsupportedEncodingException
     *                if the character encoding of the response is not
     *                supported.
     */
    private final AcmeResponse sendSignedRequest(
            final String url,
            final Map<String, Object> jwsHeader,
            final Map<String, Object> payload)
            throws IOException,
            ParseException,
            MalformedURLException,
            UnsupportedEncodingException {
        // A null payload produces a POST-as-GET request with an empty payload, as used by
        // fetchJson and by the certificate download.
        final String requestBody = JwsSerializer.buildJws(
                jwsHeader,
                payload,
                false,
                false,
                accountKey,
                false);
        
        final RequestContext rc = RequestContext.getInstance();
        
        final HttpRequest request;
        final HttpResponse response;
        
        try {
            request = new HttpRequest(
                    url,
                    rc.getProxyHost(),
                    rc.getProxyPort(),
                    rc.getProxyCredentials(),
                    null,
                    false,
                    20,
                    null,
                    requestBody.getBytes(StandardCharsets.UTF_8),
                    "application/jose+json",
                    false);
            request.connect();
            response = request.getResponse(false);
        } catch (ServiceException e) {
            Log.exception(e);
            throw new IOException("Could not send a JWS signature request to the ACME server: " + e.getMessage());
        }
        try {
        final String[] nonceHeader = request.getHeaderValues("Replay-Nonce");
        final String[] locationHeader = request.getHeaderValues("Location");
        final String[] linkHeader = request.getHeaderValues("Link");
        final String[] contentTypeHeader = request.getHeaderValues("Content-Type");
        boolean containsJson = false;
        // Only a Content-Type equal to "application/json", ignoring case, is parsed. An
        // "application/problem+json" error document is thrown as a ParseException. Any other
        // value, including one with parameters, leaves the JSON null, and callers get only the
        // raw body.
        if (null != contentTypeHeader && contentTypeHeader.length>0) {
            containsJson = contentTypeHeader[0].equalsIgnoreCase("application/json");
            if (contentTypeHeader[0].equalsIgnoreCase("application/problem+json")) {
                throw new ParseException("The ACME server answered with an error: "
                        + new String(response.getContent(), StandardCharsets.UTF_8), 0);
            }
        }
        JsonObject resultJson = null;
        if (containsJson) {
            // Parse the JSON response
            String messageBodyText = null;
            try {
                String contentEncoding = response.getCharset();
                // Without a charset in the response, the body is decoded as UTF-8.
                if (null== contentEncoding) {
                    contentEncoding = "UTF-8";
                }
                messageBodyText = new String(response.getContent(),contentEncoding);
                resultJson = JsonParser.parse(messageBodyText);
            } catch (JsonParseException e) {
                final String errorMessage = "Unparseable ACME server's response: " + messageBodyText;
                Log.error(errorMessage);
                Log.exception( e);
                throw new ParseException(  errorMessage + ": " + e.getMessage(), 0);
            }
        }
        // Only the first Replay-Nonce and the first Location value are kept. When a header is
        // absent the field is null, so a caller that stores the nonce stores null.
        return new AcmeResponse(
                nonceHeader == null ? null : nonceHeader[0],
                locationHeader == null ? null : locationHeader[0],
                linkHeader,
                resultJson,
                response.getContent());
        } finally {
            request.disconnect();
        }
    }

    /**
     * Computes the Key Authorization value structured string to fulfill the
     * <code>tls-alpn-01</code> challenge.
     * 
     * @param token
     *            the token of the challenge, automatically generated by the
     *            ACME server.
     * @param key
     *            the account key, its JWK format is to be hashed.
     * @return the token followed by a dot and the account key's thumbprint.
     */
    private static String computeKeyAuthorization(final String token,
            final RsaPublicKey key) {
        // The suffix is the key thumbprint.
        final String thumbPrintData = JsonUtil.toJsonString(
                JwsSerializer.toJwk(
                        key,
                        null,
                        null,
                        true),
                false,
                true);
        final Sha256Digest hasher = new Sha256Digest();
        hasher.update(thumbPrintData.getBytes(StandardCharsets.UTF_8));
        final byte[] keyAuthorizationHash = hasher.digest();
        
        final String thumbprint = JsonUtil.base64UrlEncode(keyAuthorizationHash);
        // The result is the challenge token, a dot, and the base64url SHA-256 thumbprint of the
        // account key's JWK. It therefore depends on the account key, so a challenge must be
        // answered with the same key that signs the requests.
        return token + '.' + thumbprint;
    }

    /**
     * Deletes the acmeAccountPrivKey.pkcs8 and acmeAccountUrl.txt file from the
     * data directory. If one or both of the files are currently missing, they
     * are silently ignored.
     */
    public void deleteAccountFiles() {
        final File accountKeyFile = new File(new File(dataDirectory),
                "acmeAccountPrivKey.pkcs8");
        final File accountUrlFile = new File(new File(dataDirectory),
                "acmeAccountUrl.txt");
        // Only the files are removed. A key and account URL already loaded into this object stay
        // in use until a new client is created.
        if (accountKeyFile.exists()) {
            accountKeyFile.delete();
        }
        if (accountUrlFile.exists()) {
            accountUrlFile.delete();
        }
    }
}
