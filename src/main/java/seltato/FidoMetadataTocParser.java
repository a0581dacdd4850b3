package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parser for the FIDO Meta Data TOC JWT.
 * 
 */
public class FidoMetadataTocParser {

    /**
     * Cache of downloaded CRLs, mapping from URL to CRL byte data.
     */
    private static Map<String, byte[]> crlCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * Parses the toc JWT and verifies the JWT's signature and its certificate chain up to the root certificate. Throws an exception, if the chain or
     * the signature is not valid. If checkRevocation is set to true, the conformance test root certificate is used and the CRL is checked for the
     * certificate chain of the TOC signature.
     * 
     * @param tocJwt
     *            The toc as JWT.
     * @param checkRevocation
     *            <code>true</code> to use the conformance test root certificate and to check if any of the certificates of the TOC signing certificate
     *            chain are revoked, <code>false</code> to use the production root certificate and omit the revocation check.
     * @return The claims of the JWT as JSON.
     * @throws ParseException
     *             Could not parse the TOC.
     * @throws IOException
     *             Reading the data failed.
     * @throws CertificateValidationException
     *             Processing the certificates failed.
     * @throws JsonException
     *             The JSON data does not have the required properties.
     */
    public static JsonObject parseAndVerifyToc(final byte[] tocJwt, final boolean checkRevocation) throws ParseException, IOException,
            CertificateValidationException, JsonException {
        Log.info("Parsing and verifying FIDO Meta Data TOC");
        final IdToken jwt = new IdToken(new String(tocJwt));
        final String alg = jwt.getHeader().getStringValue("alg");
        if (!alg.equalsIgnoreCase("ES256") && !alg.equalsIgnoreCase("RS256")) {
            throw new IllegalArgumentException("FIDO Meta Data TOC JWT has alg " + alg + " but we expected ES256 or RS256");
        }
        final List x5cList = jwt.getHeader().getArray("x5c").toList();
        final CertificateParser[] x5c = new CertificateParser[x5cList.size() + 1];
        for (int i = 0; i < x5cList.size(); i++) {
            final byte[] certBytes = Base64Codec.decode((String) x5cList.get(i));
            x5c[i] = new CertificateParser(certBytes);
        }
        HttpResponse[] rootCerts;
        if (checkRevocation) {
            rootCerts = Base64Util.parsePem("-----BEGIN CERTIFICATE-----\nMIICaDCCAe6gAwIBAgIPBCqih0DiJLW7+UHXx/o1MAoGCCqGSM49BAMDMGcxCzAJ\nBgNVBAYTAlVTMRYwFAYDVQQKDA1GSURPIEFsbGlhbmNlMScwJQYDVQQLDB5GQUtF\nIE1ldGFkYXRhIDMgQkxPQiBST09UIEZBS0UxFzAVBgNVBAMMDkZBS0UgUm9vdCBG\nQUtFMB4XDTE3MDIwMTAwMDAwMFoXDTQ1MDEzMTIzNTk1OVowZzELMAkGA1UEBhMC\nVVMxFjAUBgNVBAoMDUZJRE8gQWxsaWFuY2UxJzAlBgNVBAsMHkZBS0UgTWV0YWRh\ndGEgMyBCTE9CIFJPT1QgRkFLRTEXMBUGA1UEAwwORkFLRSBSb290IEZBS0UwdjAQ\nBgcqhkjOPQIBBgUrgQQAIgNiAASKYiz3YltC6+lmxhPKwA1WFZlIqnX8yL5RybSL\nTKFAPEQeTD9O6mOz+tg8wcSdnVxHzwnXiQKJwhrav70rKc2ierQi/4QUrdsPes8T\nEirZOkCVJurpDFbXZOgs++pa4XmjYDBeMAsGA1UdDwQEAwIBBjAPBgNVHRMBAf8E\nBTADAQH/MB0GA1UdDgQWBBQGcfeCs0Y8D+lh6U5B2xSrR74eHTAfBgNVHSMEGDAW\ngBQGcfeCs0Y8D+lh6U5B2xSrR74eHTAKBggqhkjOPQQDAwNoADBlAjEA/xFsgri0\nxubSa3y3v5ormpPqCwfqn9s0MLBAtzCIgxQ/zkzPKctkiwoPtDzI51KnAjAmeMyg\nX2S5Ht8+e+EQnezLJBJXtnkRWY+Zt491wgt/AwSs5PHHMv5QgjELOuMxQBc=\n-----END CERTIFICATE-----");
        } else {
            rootCerts = Base64Util.parsePem("-----BEGIN CERTIFICATE-----\nMIIDXzCCAkegAwIBAgILBAAAAAABIVhTCKIwDQYJKoZIhvcNAQELBQAwTDEgMB4G\nA1UECxMXR2xvYmFsU2lnbiBSb290IENBIC0gUjMxEzARBgNVBAoTCkdsb2JhbFNp\nZ24xEzARBgNVBAMTCkdsb2JhbFNpZ24wHhcNMDkwMzE4MTAwMDAwWhcNMjkwMzE4\nMTAwMDAwWjBMMSAwHgYDVQQLExdHbG9iYWxTaWduIFJvb3QgQ0EgLSBSMzETMBEG\nA1UEChMKR2xvYmFsU2lnbjETMBEGA1UEAxMKR2xvYmFsU2lnbjCCASIwDQYJKoZI\nhvcNAQEBBQADggEPADCCAQoCggEBAMwldpB5BngiFvXAg7aEyiie/QV2EcWtiHL8\nRgJDx7KKnQRfJMsuS+FggkbhUqsMgUdwbN1k0ev1LKMPgj0MK66X17YUhhB5uzsT\ngHeMCOFJ0mpiLx9e+pZo34knlTifBtc+ycsmWQ1z3rDI6SYOgxXG71uL0gRgykmm\nKPZpO/bLyCiR5Z2KYVc3rHQU3HTgOu5yLy6c+9C7v/U9AOEGM+iCK65TpjoWc4zd\nQQ4gOsC0p6Hpsk+QLjJg6VfLuQSSaGjlOCZgdbKfd/+RFO+uIEn8rUAVSNECMWEZ\nXriX7613t2Saer9fwRPvm2L7DWzgVGkWqQPabumDk3F2xmmFghcCAwEAAaNCMEAw\nDgYDVR0PAQH/BAQDAgEGMA8GA1UdEwEB/wQFMAMBAf8wHQYDVR0OBBYEFI/wS3+o\nLkUkrk1Q+mOai97i3Ru8MA0GCSqGSIb3DQEBCwUAA4IBAQBLQNvAUKr+yAzv95ZU\nRUm7lgAJQayzE4aGKAczymvmdLm6AC2upArT9fHxD4q/c2dKg8dEe3jgr25sbwMp\njjM5RcOO5LlXbKr8EpbsU8Yt5CRsuZRj+9xTaGdWPoO4zzUhw8lo/s7awlOqzJCK\n6fBdRoyV3XpYKBovHd7NADdBj+1EbddTKJd+82cEHhXXipa0095MJ6RMG3NzdvQX\nmcIfeg7jLQitChws/zyrVQ4PkX4268NXSb7hLi18YIvDQVETI53O9zJrlAGomecs\nMx86OyXShkDOOyyGeMlhLxS67ttVb9+E7gUJTb0o2HLO02JQZR7rkpeDMdmztcpH\nWD9f\n-----END CERTIFICATE-----");
        }
        x5c[x5c.length - 1] = new CertificateParser(rootCerts[0].getDer());
        for (int i = 0; i < x5c.length - 1; i++) {
            if (!x5c[i].isSignedBy(x5c[i + 1])) {
                Log.error("FIDO Meta Data TOC JWT cert chain is not valid. Cert=" + x5c[i] + " Issuer=" + x5c[i + 1]);
                throw new IllegalArgumentException("FIDO Meta Data TOC JWT cert chain is not valid: " + i + " is not signed by " + (i + 1));
            }
        }

        final byte[] signedData = jwt.getSigningInput();
        final HashAlgorithm digest = new Sha256Digest();
        digest.update(signedData);
        final byte[] hash = digest.digest();
        final byte[] signature = jwt.getSignature();
        boolean isOk;
        if (alg.equalsIgnoreCase("ES256")) {
            final byte[] r = new byte[32];
            final byte[] s = new byte[32];
            System.arraycopy(signature, 0, r, 0, 32);
            System.arraycopy(signature, 32, s, 0, 32);
            final EcKey ecPk = x5c[0].getEcPublicKey();
            final EcdsaParameterParser ecdsaPubKey = new EcdsaParameterParser(ecPk.getCurveParameters());
            isOk = ecdsaPubKey.verify(new BigInteger(1, r), new BigInteger(1, s), hash, ecPk);
        } else if (alg.equalsIgnoreCase("RS256")) {
            final RsaPublicKey rsaPublicKey = new RsaPublicKey(new BigInteger(x5c[0].getRsaModulus()), new BigInteger(x5c[0].getRsaExponent()));
            isOk = RsaParameterParser.verify(signature, hash, 0, digest.getAlgorithmId(), rsaPublicKey);
        } else {
            throw new IllegalArgumentException("FIDO Meta Data TOC JWT has alg " + alg + " but we expected ES256 or RS256");
        }
        if (!isOk) {
            throw new IllegalArgumentException("Can't verify FIDO Meta Data TOC because the sig " + HexEncoder.toHexString(signature) +
                    " doesn't match the expected hash " + HexEncoder.toHexString(hash));
        }
        if (checkRevocation) {
            crlCache.clear();
            for (int i = 0; i < x5c.length; i++) {
                if (!checkRevocation(x5c[i])) {
                    throw new IllegalArgumentException("FIDO Meta Data TOC JWT cert chain is not valid: Certificate[" + i + "] was revoked in CRL");
                }
            }
        }
        Log.info("Successfully parsed and verified FIDO meta data TOC with " + jwt.getClaims().getArray("entries").size() + " entries.");
        return jwt.getClaims();
    }

    /**
     * Check whether the given certificate is revoked in its CRL.
     * 
     * @param certificate
     *            Certificate data.
     * @return <code>true</code> if the certificate is not in the CRL (not revoked), false otherwise. Note that in case of errors in the process of the
     *         check <code>true</code>is assumed.
     */
    private static boolean checkRevocation(final CertificateParser certificate) {
        final RequestContext context = RequestContext.getInstance();
        final BigInteger serialNumber = certificate.getSerialNumber();
        final CertExtension[] crlDistributionPoint = certificate.findExtensions(Asn1ObjectId.forId(Asn1ObjectId.CRL_DISTRIBUTION_POINTS));
        if (crlDistributionPoint != null && crlDistributionPoint.length > 0) {
            Log.info("Found CRL Distribution Points certificate extension. Checking if certificate is revoked");
            for (final CertExtension cd : crlDistributionPoint) {
                final CRLDistributionPoints disPoint = (CRLDistributionPoints) cd;
                for (final String url : disPoint.getUris()) {
                    try {
                        byte[] crlBytes = crlCache.get(url);
                        if (crlBytes == null) {
                            final HttpResponse resp = HttpClient.get(url, context.getConfig().isUseJdkUrlConnection(), context.getProxyHost(), context.getProxyPort(),
                                    context.getProxyCredentials(), false);
                            crlBytes = resp.getBody();
                            crlCache.put(url, crlBytes);
                        }
                        final Asn1Object crlendcoded = Asn1Parser.parse(crlBytes);
                        final CrlData crl = new CertificateRevocationListBuilder((AsnSequence) crlendcoded).build();
                        for (final Object revoked : crl.getRevokedCertificates()) {
                            final RevokedCertificateEntry re = (RevokedCertificateEntry) revoked;
                            DistinguishedName currentIssuerName = crl.getIssuer();
                            // check if there is a CRLCertIssuer extension. If so this is the current issuer of the certificate
                            final CRLCertIssuer crlCertIssuer = (CRLCertIssuer) re.getExtension(Asn1ObjectId.forId(Asn1ObjectId.CERTIFICATE_ISSUER));
                            if (crlCertIssuer != null) {
                                currentIssuerName = crlCertIssuer.getIssuerName();
                            }
                            // check if serial numbers and CA names of the certificate and current CRL entry match
                            if (re.getSerialNumber().equals(serialNumber) && certificate.getIssuerName().equals(currentIssuerName)) {
                                Log.info("Certificate with SN " + re.getSerialNumber() + " was revoked on " +
                                        re.getRevocationDate());
                                return false;
                            }
                        }
                    } catch (final Exception e) {
                        // Errors are logged and the next CRL URL is checked
                        Log.error(e);
                    }
                }
            }

        }
        Log.info("Certificate with SN " + serialNumber + " was not revoked.");
        return true;
    }
}
