/*
 * Builds, signs and returns a DER-encoded certificate revocation list when a POST or PUT arrives,
 * and refuses GET and DELETE. handlePostOrPut reads the form fields and the uploaded PKCS#12 soft
 * key, then hands them to buildCrl. buildCrl checks the caller's permission and each input, opens
 * a temporary sign unit from the soft key, and signs the TBS part with it. It then closes the
 * unit, verifies the finished CRL against the unit's certificate and returns the bytes. The result
 * goes into the inherited data map as a downloadable response.
 */
package seltato;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

/**
 * This request handler can be used to generate a new certificate revocation list (CRL).
 */
public class CrlRestRequest extends AbstractCertHandler
{


    @Override
    protected void handleGet(RequestContext ctx, Connection db) throws RestException
    {
        throw methodNotAllowedException();
    }


    /**
     * This method generates a certificate revocation list.
     * @param ctx the context containing the configuration settings etc.
     * @param db the database connection to use for the processing
     * @throws RestException if an error occurs
     */
    @Override
    protected void handlePostOrPut(RequestContext ctx, Connection db) throws RestException
    {
        // When the inherited isDataProcessRightsChecked reports true, the request is refused with
        // the wrong-parameter-count error before any parameter is read.
        if (isDataProcessRightsChecked())
        {
            throw wrongParameterCountException();
        }

        RequestParams request = getRequestParams();
        String sThisUpdate = request.getParameter("crl_this_update");
        String sNextUpdate = request.getParameter("crl_next_update");
        String hashAlg = request.getParameter("hash_alg");
        String sCertificateSerialNumber = request.getParameter("crlsernum");
        // The upload may be absent. Its null is passed on as null key bytes, and buildCrl then
        // answers with a 400 error.
        HttpResponse softKeyPkcs12 = request.getUploadedFile("crlsoftkeypkcs12");
        
        byte[] abEncodedCrl = buildCrl(
                sCertificateSerialNumber, sThisUpdate, sNextUpdate,
                hashAlg, softKeyPkcs12 == null ? null : softKeyPkcs12.getData(),
                        request.getParameter("crlsoftkeypwd"), db);
        
        // The signed CRL is stored under the same name it is offered as a file, so the client
        // receives it as a download.
        data.put("secpki.der.crl", new HttpResponse(abEncodedCrl, "secpki.der.crl"));
    }

    @Override
    protected void handleDelete(RequestContext ctx, Connection db) throws RestException
    {
        throw methodNotAllowedException();
    }

    @Override
    protected Set<Integer> getAllowedRequestTypes()
    {
        return ROLES_34;
    }
    
    
    /**
     * This method builds a DER-encoded certificate revocation list (CRL).
     * @param sSerialNum the serial number of the CRL to create
     * @param sThisUp the date when the CRL becomes valid
     * @param sNextUp the date of the next CRL update
     * @param sHashAlg the hash algorithm name
     * @param abSoftWare the software key in a PKCS#12 file to sign the CRL with
     * @param sPin the password of the PKCS#12 file
     * @param db the datgabase connection to use for the processing
     * @return the DER-encoded signed CRL
     * @throws RestException if an error occurs
     */
    private final byte[] buildCrl(
            String sSerialNum,  String sThisUp,
                    String sNextUp,  
                                String sHashAlg, 
                                byte[] abSoftWare, String sPin, Connection db)
            throws RestException
    {
        // The permission check runs before any input validation. A caller without the createCRL
        // right therefore gets 403 even when the other fields are missing or malformed.
        if (!session.hasPermission("welroren.secsignid.rest.certocsp.v1.CRL.createCRL", RequestContext.getCurrent(), db))
        {
            throw new RestException("User '" + session.getUserName() + "' " +
                "is not allowed to generate a certificate revocation list.", HttpURLConnection.HTTP_FORBIDDEN);
        }
        // The null checks run in a fixed order, so with several fields missing only the first of
        // them is reported. Empty strings pass these checks, except the password, and fail later
        // in date, number or algorithm parsing instead.
        if (null == sSerialNum)
        {
            throw new RestException("No serial number for the certificate " +
                    "revocation list to generate specified.", HttpURLConnection.HTTP_BAD_REQUEST);
        }
        if (null == sThisUp)
        {
            throw new RestException("No thisUpdate date for the certificate " +
                    "revocation list to generate specified.", HttpURLConnection.HTTP_BAD_REQUEST);
        }
        if (null == sNextUp)
        {
            throw new RestException("No nextUpdate date for the certificate " +
                    "revocation list to generate specified.", HttpURLConnection.HTTP_BAD_REQUEST);
        }
        if (null == sHashAlg)
        {
            throw new RestException("No hash algorithm name for the certificate " +
                    "revocation list to generate specified.", HttpURLConnection.HTTP_BAD_REQUEST);
        }
        if (null == abSoftWare)
        {
            throw new RestException("No software key in PKCS#12 format to sign " +
                    "a CRL uploaded.", HttpURLConnection.HTTP_BAD_REQUEST);
        }
        // The password is the only field where an empty string is rejected up front, because an
        // empty value could not open the PKCS#12 store.
        if ((null == sPin) || sPin.isEmpty())
        {
            throw new RestException("No password/PIN for the uploaded softkey to " +
                    "sign a CRL specified.", HttpURLConnection.HTTP_BAD_REQUEST);
        }
        Date dThisUp;
        try
        {
            dThisUp = parseDate(sThisUp);
        }
        catch (ParseException e)
        {
            throw new RestException("Could not parse the specified thisUpdate date " +
                    "to create a certificate revocation list: " + e.getMessage(),
                    HttpURLConnection.HTTP_BAD_REQUEST);
        }
        Date dNextUp;
        try
        {
            dNextUp = parseDate(sNextUp);
        }
        catch (ParseException e)
        {
            throw new RestException("Could not parse the specified nextUpdate date " +
                    "to create a certificate revocation list: " + e.getMessage(),
                    HttpURLConnection.HTTP_BAD_REQUEST);
        }
        BigInteger bigSerialNum;
        try
        {
            // The serial number is parsed in radix 10. For example, "1024" gives 1024, while
            // "0x400" or "4A" raise NumberFormatException and become a 400 error.
            bigSerialNum = new BigInteger(sSerialNum, 10);
        }
        catch (NumberFormatException e)
        {
            throw new RestException("Cannot parse the serial number for the " +
                    "certificate revocation list to generate. The serial number " +
                    "must contrain numbers only: " + e.getMessage(),
                    HttpURLConnection.HTTP_BAD_REQUEST);
        }
        HashAlgorithm hashAlg;
        try
        {
            // Any failure to resolve the name, not only an unknown algorithm, is reported as an
            // unknown hash algorithm with status 400.
            hashAlg = CertificateVerifierFactory.getHashAlgorithm(sHashAlg);
        }
        catch (Exception e)
        {
            throw new RestException("Unknown hash algorithm \"" + sHashAlg + 
                    "\" for the certificate revocation list to generate specified.",
                    HttpURLConnection.HTTP_BAD_REQUEST);
        }
        
        SoftKeyStore keys = RequestContext.getCurrent().getSoftKeyStore();
        SignUnit unit;
        try
        {
            // From here on the sign unit is open and has to be closed on every path. The early
            // catch block below does this, and so does the finally around signing.
            unit = keys.openSignUnit(abSoftWare, sPin, db);
        }
        catch (Exception e)
        {
            Log.exception(e);
            throw new RestException("Cannot use the soft key which has been " +
                    "uploaded to sign this CRL with: " + e.getMessage(),
                    HttpURLConnection.HTTP_BAD_REQUEST);
        }
        // The flag decides both which AlgorithmIdentifier is written into the CRL and the matching
        // argument passed to unit.sign, so the two stay consistent.
        boolean canSendDigestInfo = true;
        
        AlgorithmIdentifier algId;
        if (canSendDigestInfo)
        {
            // The PSS parameters take their hash from the chosen algorithm and use its digest
            // length. The declared signature algorithm therefore matches the digest that is
            // actually signed.
            SignerParams pars = new SignerParams(hashAlg.getAlgorithmIdentifier(), hashAlg.getDigestLength());
            algId = new AlgorithmIdentifier(
                    Asn1ObjectId.get(Asn1ObjectId.PSS_SIGNATURE), pars);
        }
        else
        {
            // This branch uses the hash's combined signature algorithm OID with an ASN.1 NULL
            // parameter instead of PSS parameters.
            algId = new AlgorithmIdentifier(hashAlg.getSignatureAlgorithmId(), Asn1Null.INSTANCE);
        }
        
        CertificateParser cert;
        CertificateRevocationListBuilder tbsCertList;
        try
        {
            // The CRL issuer is taken from the issuer name of the certificate held in the sign
            // unit. The same certificate object is kept for verification after the unit is closed.
            cert = unit.getCertificate();
            DistinguishedName issuer = cert.getIssuer();
            
            tbsCertList = new CertificateRevocationListBuilder(
                    algId, issuer, dThisUp, dNextUp, bigSerialNum);
        } 
        catch (Exception e)
        {
            Log.exception(e);
            // The outer finally that normally closes the unit has not been entered yet, so the
            // unit is closed here by hand. An error while closing is only logged, so it does not
            // hide the original cause.
            try
            {
                unit.close();
            }
            catch (Exception eClose)
            {
                Log.exception(eClose);
            }
            throw new RestException("Cannot create the certificate revocation list: " +
                    e.getMessage(), HttpURLConnection.HTTP_BAD_REQUEST);
        }
        
        try
        {
            byte[] abEncoded;
            byte[] signature;
            try
            {
                abEncoded = tbsCertList.getTbsEncoded();
                // The DigestInfo is computed over the TBS encoding. It is passed along with the
                // raw bytes, so the unit can sign either form according to canSendDigestInfo.
                byte[] digestInfo = DigestInfoEncoder.encode(abEncoded, hashAlg);
                signature = unit.sign(abEncoded, digestInfo, hashAlg, 
                        canSendDigestInfo, false, null, false);
            }
            finally
            {
                // The unit is closed whether or not signing succeeded, and before verification.
                // Verification needs only the certificate that was fetched earlier.
                Log.debug("Closing the temporary sign unit " + unit + 
                        " since the CRL signing is finished.");
                unit.close();
            }
            // The full CRL can be encoded only after the signature has been set on the builder.
            tbsCertList.setSignature(signature);
            abEncoded = tbsCertList.getEncoded();
            
            // The finished bytes are parsed again into a separate builder. Verification therefore
            // checks exactly the encoding that will be returned, not the in-memory state.
            CertificateRevocationListBuilder verificationCrl = 
                    new CertificateRevocationListBuilder(
                            (AsnSequence)Asn1Parser.parse(abEncoded));
            boolean signatureOk = false;
            String sVerifyErrorMsg = null;
            try
            {
                signatureOk = verificationCrl.verifySignature(cert, null, false, new ArrayList<>());
            }
            catch (Exception e)
            {
                Log.exception(e);
                sVerifyErrorMsg = "Cannot verify the generated CRL: " + e.getMessage();
            }
            // This branch is taken when verification returns false or throws. If it returned false
            // without throwing, sVerifyErrorMsg is still null and the message ends in "null".
            if (!signatureOk)
            {
                // This ServiceException is caught by the enclosing catch below and is reported to
                // the client as a 500 error.
                throw new ServiceException("The generated certificate revocation list could " +
                        "not be verified: " + sVerifyErrorMsg);
            }

            Log.trace("CRL generated: " + verificationCrl);
            
            return abEncoded;
        }
        catch (Exception e)
        {
            // Every failure after the unit was opened successfully ends here, whether in encoding,
            // signing, closing, re-parsing or verification, and becomes HTTP 500.
            Log.exception(e);
            throw new RestException("Could not sign the generated " +
                        "certificate revocation list: " + e.getMessage(),
                        HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
    }
    
    @Override
    public StringBuilder getIndexPage()
    {
        // Returns an empty builder here, not null.
        return new StringBuilder();
    }
}
