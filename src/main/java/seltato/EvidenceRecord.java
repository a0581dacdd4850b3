package seltato;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Representation of an evidence record as specified in RFC 4998. An evidence record contains one or more
 * ArchiveTimeStampChains. Each archive time stamp therein is constructed in the same way. If an evidence
 * record, due to hash tree renewal, contains several chains, only the first one is read and all other chains
 * are ignored.
 */
public class EvidenceRecord extends ArchiveTimeStampChain implements Asn1Encodable
{
    /** Version of the evidence repord as specified in RFC 4998. */
    private BigInteger     version;
    
    /** See RFC 4998. */
    private AsnSequence digestAlgorithms;

    /**
     * getType in this class returns only LEVEL_5 or LEVEL_2.
     */
    protected static final Integer LEVEL_1 = 1;
    protected static final Integer LEVEL_2 = 2;
    protected static final Integer LEVEL_5 = 5;
    public static final Integer LEVEL_3 = 3;
    public static final Integer LEVEL_4 = 4;

    /**
     * Constructor using given array of archive time stamps.
     * 
     * @param timeStamps List of archive time stamps.
     */
    public EvidenceRecord(ArchiveTimeStamp[] timeStamps)
    {
        // Fixed at 1, the only version parse accepts. digestAlgorithms stays null until
        // buildSequence fills in the default.
        version = BigInteger.valueOf(1);
        // The caller's array is kept, not copied, so later changes to it show up in this record
        // and its encoding.
        this.archiveTimeStamps = timeStamps;
    }

    /**
     * Constructor accepting ASN.1 encoded evidence record.
     * 
     * @param in Stream containing ASN.1 encoded evidence record.
     * 
     * @throws IOException If tokens are missing or inconsistent.
     * @throws ParseException If the evidence record could not be parsed.
     */
    public EvidenceRecord(InputStream in) throws IOException, ParseException
    {
        // The top-level element must be a sequence; anything else fails with a ClassCastException
        // rather than a ParseException.
        parse((AsnSequence) Asn1Parser.parse(in));
    }

    /**
     * Parses given ASN.1 representation of an evidence record.
     * 
     * @param parsedEvidenceRecord ASN.1 representation of an evidece record.
     * 
     * @throws ParseException If evidence record could not be parsed.
     * @throws IOException if an I/O error occurs.
     */
    private final void parse(AsnSequence parsedEvidenceRecord) throws ParseException, IOException
    {
        Asn1Object obj;
        int i = 0;

        // Elements are read by position: 0 version, 1 digestAlgorithms, then up to two tagged
        // elements, then the archive time stamp sequence.
        version = ((Asn1Integer) parsedEvidenceRecord.get(i++ /* 0 */)).getValue();
        if (version.intValue() != 1)
            throw new ParseException("Only evidence record version 1 supported.", 0);

        digestAlgorithms = (AsnSequence) parsedEvidenceRecord.get(i++ /* 1 */);

        // i stays 2 here, so if no tagged element follows, obj already is the archive time stamp
        // sequence.
        obj = parsedEvidenceRecord.get(i /* 2 */);
        // optional tagged elements are not supported and only logged
        if (obj instanceof Asn1TaggedObject)
        {
            int tagNumber = ((Asn1TaggedObject) obj).getTagNumber();
            switch (tagNumber)
            {
                case 0:
                    Log.warn("Ignored cryptoInfos in evidence record.");
                    break;
                case 1:
                    Log.warn("Ignored encryption in evidence record.");
                    break;
                default:
                    Log.warn("Ignored tagged element with tag " + tagNumber
                        + " in evidence record.");
            }
            // Re-read so the second check below sees the element after the skipped one.
            obj = parsedEvidenceRecord.get(++i);
        }

        // A second tagged element is skipped too. Only i moves on, because the element at i is
        // read afresh below. After two tagged elements a sequence is expected.
        if (obj instanceof Asn1TaggedObject)
        {
            // not supported
            int tagNumber = ((Asn1TaggedObject) obj).getTagNumber();
            if (tagNumber == 1 /* encryption */)
                Log.warn("ignored encryption in evidence record.");
            else
                Log.warn("ignored tagged element with tag " + tagNumber + " in evidence record.");

            i++; // next objekt
        }

        // One entry per chain. The warning also fires for an empty sequence, and get(0) is called
        // regardless.
        AsnSequence seq = (AsnSequence) parsedEvidenceRecord.get(i);
        // only the first archive time stamp chain is read
        if (seq.size() != 1)
        {
            Log.warn("archiveTimeStampSequence " + seq);
            Log.warn("For the time being hash tree renewal is not supported. Only the "
                + "first archive time stamp chain will be read.");
        }
        AsnSequence seq1 = (AsnSequence) seq.get(0);
        // One ArchiveTimeStamp per element of the first chain, in encoded order. Index 0 is the
        // one that verify and the helpers treat as the first time stamp.
        this.archiveTimeStamps = new ArchiveTimeStamp[seq1.size()];

        for (int j = 0; j < seq1.size(); j++)
        {
            AsnSequence seq2 = (AsnSequence) seq1.get(j);
            this.archiveTimeStamps[j] = new ArchiveTimeStamp(seq2);
        }
    }
    
    /**
     * Verifies this evidence record based on given hash value of binarySignedData and signature to be
     * validated, using the current time as reference time.
     * 
     * @param signature The signature (byte array) to be validated.
     * @param signerIndex The signer index if the signature contains more than one.
     * @param overHash The optional hash value (byte array) to be validated. If not null, it is used instead
     *           of `signature'.
     * @param altOverHash Alternative `overHash' value.
     * @param signatureDigest The signature digest value. May be null.
     * @param contentDigest The content digest value. May be null.
     * @param validator Chain's certificate path validator.
     * @param level The validtion flags.
     * @param path List of entries describing the verification path used.
     * @throws ParseException If something is wrong with the evidence record.
     * @return The result of verifying this evidence record.
     */
    public EvidenceRecordResult verify(
        byte[]           signature,
        int              signerIndex,
        byte[]           overHash,
        byte[]           altOverHash,
        byte[]           signatureDigest,
        byte[]           contentDigest,
        CertificateChainValidator validator,
        int              level,
        List<VerificationMessage> path
    )
    throws ParseException
    {
        // Same as the full overload, with the current time as reference time for the first time
        // stamp.
        return verify(new Date(), signature, signerIndex, overHash, altOverHash,
            signatureDigest, contentDigest, validator, level, path);
    }
        
    /**
     * Verifies this evidence record based on given hash value of binarySignedData and signature to be
     * validated.
     * 
     * @param refTime The reference time used to validate the first time stamp's certificate chain.
     * @param signature The signature (byte array) to be validated.
     * @param signerIndex The signer index if the signature contains more than one.
     * @param overHash The optional hash value (byte array) to be validated. If not null, it is used instead
     *           of `signature'.
     * @param altOverHash Alternative `overHash' value. If `signature' is null, its hash is used as the
     *           signature hash instead.
     * @param signatureDigest The signature digest value. May be null.
     * @param contentDigest The content digest value. May be null.
     * @param validator Chain's certificate path validator. If null, the time stamps are not verified.
     * @param level The validtion flags.
     * @param path List of entries describing the verification path used.
     * 
     * @throws ParseException If something is wrong with the evidence record.
     * 
     * @return The result of verifying this evidence record.
     */
    public EvidenceRecordResult verify(
        Date             refTime,
        byte[]           signature,
        int              signerIndex,
        byte[]           overHash,
        byte[]           altOverHash,
        byte[]           signatureDigest,
        byte[]           contentDigest,
        CertificateChainValidator validator,
        int              level,
        List<VerificationMessage> path
    ) throws ParseException
    {
        // digest of the whole input signature computed with a CipherDigest
        ByteKey    rootKey = null;
        // digest value of input signature
        ByteKey    signatureKey = null;
        // digest value of the optional `altOverHash'
        ByteKey altSignatureKey = null;
        // digest value of optional signatureDigest
        ByteKey    signatureDigestKey = null;
        // digest value of optional contentDigest
        ByteKey    contentDigestKey = null;
        // true if neither a signature nor an `overHash' has been given
        boolean    hashValueWasGivenAsISH = false;

        // Called first because it throws ParseException when there is no time stamp or no archive
        // time stamp, before any index 0 access below. The same HashAlgorithm instance serves
        // several digests in this method, hence the reset before each use.
        HashAlgorithm        hashAlgorithm   = getHashAlgorithm();
        HashTreeLevel        rootHashTree     = archiveTimeStamps[0].getRootLevel();
        Date                 saftyNetNotBefore = null;
        Date                 saftyNetNotAfter  = null;

        // A signature without overHash is parsed and hashed. An overHash is used as the leaf key
        // as it is, without hashing and without safety-net dates. With neither, signatureKey stays
        // null unless altOverHash supplies it below.
        if (null == overHash && null != signature)
        {
            byte[] signatureData;

            try
            {
                EntryReader cadesSignature = ReaderFactory.create(signature, null, false);
                TimeStampInfo signaturesTimeStampInfo =
                    cadesSignature.getTimeStampInfo(0);
                // The dates of the signature's first time stamp become the safety-net bounds
                // checked against the first archive time stamp below.
                Date notBefore = signaturesTimeStampInfo.getGenerationTime();
                Date notAfter  = signaturesTimeStampInfo.getExpiryTime();

                saftyNetNotBefore = notBefore;
                saftyNetNotAfter  = notAfter;

                // for an ASN.1 encoded CAdES signature its content is hashed, otherwise the signature itself
                if (StringUtils.isEncoded(signature, null))
                    signatureData = cadesSignature.getPayload(signerIndex);
                else
                    signatureData = signature;
            }
            catch ( Exception e)
            {
                // Any failure here, including unchecked ones, ends verification as a
                // ParseException.
                throw new ParseException("Could not parse signature: " + e.getMessage(), 0);
            }

            hashAlgorithm.reset();
            hashAlgorithm.update(signatureData);
            byte[] buf = hashAlgorithm.digest();

            signatureKey    = new ByteKey(buf);

            // A second key over the raw signature bytes, computed with a CipherDigest and
            // independent of the record's hash algorithm. It is the fallback lookup when
            // signatureKey finds no leaf.
            CipherDigest d = new CipherDigest();
            d.reset();
            d.update(signature);
            rootKey = new ByteKey(d.digest());
        }
        else if (null != overHash)
            signatureKey = new ByteKey(overHash);
        else
            hashValueWasGivenAsISH = true;

        // digest of `altOverHash' computed with a CipherDigest
        ByteKey altRootKey = null;
        if (null != altOverHash)
        {
            hashAlgorithm.reset();
            hashAlgorithm.update(altOverHash);
            byte[] buf = hashAlgorithm.digest();
            altSignatureKey = new ByteKey(buf);
            CipherDigest d = new CipherDigest();
            d.reset();
            d.update(altOverHash);
            altRootKey = new ByteKey(d.digest());
            //
            // if no input signature was given, the hash of `altOverHash' is used as the signature hash
            //
            if (null == signature)
            {
                // With no signature, the hash of altOverHash becomes the signature key, replacing
                // any key taken from overHash. The alternative keys are cleared so the same leaf
                // is not marked again as the alternative.
                signatureKey = new ByteKey(buf);
                signature = new byte[altOverHash.length];

                System.arraycopy(altOverHash, 0, signature, 0, altOverHash.length);

                altSignatureKey = null;
                altRootKey = null;
            }
        }

        // The digests are hashed again with the record's algorithm, so the leaves must hold the
        // hash of each digest, not the digest itself.
        if (null != contentDigest)
        {
            hashAlgorithm.reset();
            hashAlgorithm.update(contentDigest);
            byte[] buf = hashAlgorithm.digest();
            contentDigestKey = new ByteKey(buf);
        }
        if (null != signatureDigest)
        {
            hashAlgorithm.reset();
            hashAlgorithm.update(signatureDigest);
            byte[] buf = hashAlgorithm.digest();
            signatureDigestKey = new ByteKey(buf);
        }

        //
        // verify this evidence record
        //
        
        boolean valid = false;
        String notice = "";
        Map nodeList = getLeafMap(0);
        TreePath treePath = null;
        int reportBegin = -1;                        // position of first path element
        // Leaf lookup and the mismatch checks run only with a signature key. Otherwise treePath
        // stays null and verification goes on without them.
        if (null != signatureKey)
        {
            // The signatureKey leaf wins; rootKey is tried only when it has no leaf.
            HashTreeLeaf signatureLeaf = (HashTreeLeaf) nodeList.get(signatureKey);
            if (null == signatureLeaf)
                signatureLeaf = (HashTreeLeaf) nodeList.get(rootKey);
            if (null != signatureLeaf)
            {
                // Marks are 1 for the signature, 2 for the alternative, 3 for the signature digest
                // and 4 for the content digest. If one leaf matches several keys, the mark set
                // last below wins.
                signatureLeaf.setMark(1);
                LinkedList<TreeNode> elements = new LinkedList<TreeNode>();
                TreeNode currentNode = signatureLeaf;
                // Collects the leaf and every ancestor, and the reverse puts the root first as
                // TreePath expects. Leaf L under N under root R gives [L, N, R], reversed to [R,
                // N, L].
                do
                {
                    elements.add(currentNode);
                } while (null != (currentNode = currentNode.getParent()));
                    Collections.reverse(elements);
                    // path from the root down to the signature leaf
                    treePath = new TreePath(elements.toArray());
            }

            boolean altSignatureFound = false;
            boolean signatDigestFound = false;
            boolean contentDigestFound = false;
            if (null != altSignatureKey)
            {
                // From here on signatureLeaf is a scratch variable; treePath already holds the
                // path of the signature leaf.
                signatureLeaf = (HashTreeLeaf) nodeList.get(altSignatureKey);
                if (null != signatureLeaf)
                {
                    signatureLeaf.setMark(2 /* isSignatureLeaf_ */);

                    altSignatureFound = true;
                }
            }
            if (null != altRootKey)
            {
                signatureLeaf = (HashTreeLeaf) nodeList.get(altRootKey);
                if (null != signatureLeaf)
                {
                    signatureLeaf.setMark(2 /* isSignatureLeaf_ */);

                    altSignatureFound = true;
                }
            }
            if (null != signatureDigestKey)
            {
                signatureLeaf = (HashTreeLeaf) nodeList.get(signatureDigestKey);
                if (null != signatureLeaf)
                {
                    signatureLeaf.setMark(3 /* isSignatureDigestLeaf_ */);

                    signatDigestFound = true;
                }
            }
            if (null != contentDigestKey)
            {
                signatureLeaf = (HashTreeLeaf) nodeList.get(contentDigestKey);
                if (null != signatureLeaf)
                {
                    signatureLeaf.setMark(4 /* isContentDigestLeaf_ */);
                    contentDigestFound = true;
                }
            }

            // There is no signature leaf. With a validator this becomes a ParseException, which
            // verifyRecords and checkTimeStamps read as a record that does not match. Without a
            // validator it is only logged and verification goes on.
            if (null == treePath)
            {
                if (null != validator)
                    throw new ParseException(
                        ButtonTexts.getText(hashValueWasGivenAsISH ? 90000071 : 90000082), 0);
                else
                    Log.debug(ButtonTexts.getText(90000082));
            }

            // Missing optional leaves do not fail verification. Their texts are joined with ", "
            // into notice, which is appended to the final message.
            String sMsg = null;
            if (null != altSignatureKey && !altSignatureFound)
                sMsg = ButtonTexts.getText(90000083);
            if (null != signatureDigestKey && !signatDigestFound)
                sMsg =
                    (null == sMsg ? "" : sMsg + ", ")
                        + ButtonTexts.getText(90000084);
            if (null != contentDigestKey && !contentDigestFound)
                sMsg =
                    (null == sMsg ? "" : sMsg + ", ")
                        + ButtonTexts.getText(90000085);
            if (null != sMsg)
                notice =
                    ButtonTexts.getText(90000086) + sMsg + ".";
                        
            // Marks where this call's entries start, so the tree path description can later be put
            // in front of the time stamp entries.
            if (null != path)
                reportBegin = path.size();

        } // end if(...)

        // Generation time of the first archive time stamp. It is compared with the safety-net
        // dates and returned in the result.
        Date timeStampTime = archiveTimeStamps[0].getTimeStampToken().getGenerationDate();

        String msg = null;
        ChainVerificationResult[] chainVerification =
            new ChainVerificationResult[archiveTimeStamps.length];

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        boolean isTimeStampRevoked = false;
        try
        {
            // check safty-net dates of the signature's time stamp
            if ((null != saftyNetNotBefore) && timeStampTime.before(saftyNetNotBefore))
            {
                isTimeStampRevoked = true;
                String[] parameters = {dateFormat.format(saftyNetNotBefore),
                    dateFormat.format(timeStampTime)};
                // The exception only carries the message to the catch below, which returns an
                // invalid result with no chain results.
                throw new Exception(ButtonTexts.formatText(61010012, parameters));
            }
            // With both dates set, this fires only if the check above passed, that is, only when
            // the time stamp lies after notAfter.
            if ((null != saftyNetNotAfter) && timeStampTime.after(saftyNetNotAfter))
            {
                isTimeStampRevoked = true;
                String[] parameters = {dateFormat.format(saftyNetNotAfter),
                    dateFormat.format(timeStampTime)};
                throw new Exception(ButtonTexts.formatText(61010013, parameters));
            }

            // Without a validator no time stamp is checked, the result is never valid and its
            // chain results are all null.
            if (null == validator)
                return  new EvidenceRecordResult(chainVerification, signatureKey, altSignatureKey,
                    signatureDigestKey, contentDigestKey, treePath, rootHashTree, "Not verified",
                    valid, timeStampTime);

            for (int i = 0; i < archiveTimeStamps.length; i++)
            {
                // Only the first time stamp gets the caller's reference time; the others get null.
                Date requestTime = 0 == i ? refTime : null;
                chainVerification[i] =
                    verifyTimeStampAt(requestTime, i, validator, level, path, hashValueWasGivenAsISH);
            }

        }
        catch (Exception e)
        {
            // Any failure in the checks above yields an invalid result with a null time instead of
            // an exception. Chain results filled so far are kept unless a safety-net date failed.
            String msgString = e.getMessage();
            Log.error(msgString);
            return new EvidenceRecordResult(isTimeStampRevoked ? null : chainVerification, signatureKey,
                altSignatureKey, signatureDigestKey, contentDigestKey, treePath, rootHashTree, msgString, valid, null);
        }

        // If path was null on entry, or there was no signature key, reportBegin is -1 and no path
        // description is added.
        if (reportBegin >= 0)
            path.addAll(reportBegin, describePath(treePath));

        // Valid only if every chain validated. Every entry is set, because the loop above ran to
        // the end.
        valid = true;
        for (ChainVerificationResult chainResult : chainVerification)
            valid &= chainResult.isValid();
            
        if (valid)
            msg = ButtonTexts.getText(90000087);
        else
            msg = ButtonTexts.getText(90000088);
       
        // The notice about missing optional leaves is kept even on success.
        msg += notice;
            
            return   new EvidenceRecordResult(chainVerification, signatureKey, altSignatureKey, signatureDigestKey,
                contentDigestKey, treePath, rootHashTree, msg, valid, timeStampTime);
    }

    /**
     * Returns the hash algorithm used for generating the leaves' hash values of the evidence record's hash
     * tree.
     * 
     * @return Hash algorithm used during verification of the given record.
     * @throws ParseException If the algorithm cannot be returned.
     */
    private final HashAlgorithm getHashAlgorithm() throws ParseException
    {
        // This turns an empty record into a ParseException for verify and the record checks.
        if (archiveTimeStamps.length < 1)
            throw new ParseException(ButtonTexts.getText(90000080), 0);
        HashTreeNode archiveTimeStamp = archiveTimeStamps[0].getRootLevel();
        if (null == archiveTimeStamp)
            throw new ParseException(ButtonTexts.getText(90000081), 0);

        return archiveTimeStamp.getHashAlgorithm();
    }

    /**
     * Returns report entries holding the labels of all nodes of the given path, indented by depth.
     * 
     * @param treePath A TreePath object.
     * 
     * @return A list of report entries describing the given path.
     */
    private static List<VerificationMessage> describePath(TreePath treePath)
    {
        LinkedList<VerificationMessage> list = new LinkedList<VerificationMessage>();
        if (null != treePath)
        {
            Object[] path = treePath.getPath();

            int pathLength = ( null == path ? 0 : path.length );

            for (int j = 0; j < pathLength; j++)
            {
                String value = ((HashTreeNode)path[j]).getLabel();
                // Three &nbsp; per depth level, so the root gets none and a node at depth 2 gets
                // six. Every path element must be a HashTreeNode.
                for (int k = 0; k < 3*j; k++)
                    value = "&nbsp;" + value;

                list.add( new VerificationMessage(70, value));
            }
        }

        return list;
    }
    
    /**
     * Builds the ASN.1 representation of this evidence record and returns it as an AsnSequence instance.
     * 
     * @return ASN.1 representation of this evidence record.
     */
    private final AsnSequence buildSequence()
    {
        AsnSequence seq = new AsnSequence(true);
        
        // version
        seq.add(new Asn1Integer(this.version));
        
        // digestAlgorithms: default hash OID with null parameters
        if (null == digestAlgorithms)
        {
            // The default is stored in the field, so the first encoding of a record built from
            // time stamps fixes digestAlgorithms for later calls.
            digestAlgorithms = new AsnSequence(true);            
            digestAlgorithms.add(new AlgorithmIdentifier(Asn1ObjectId.of(Asn1ObjectId.DEFAULT_HASH_OID),
                Asn1Null.INSTANCE));
        }
        seq.add(digestAlgorithms);
        
        // plain archive time stamp sequence
        AsnSequence chains = new AsnSequence(true);
        // The encoding always holds exactly one chain and no tagged elements, so re-encoding a
        // parsed record drops further chains and the skipped elements.
        seq.add(chains);
        
        // only one archive time stamp chain is written
        AsnSequence tsSequence = new AsnSequence(true);
        chains.add(tsSequence);
        
        // plain archive time stamp chain
        for(ArchiveTimeStamp ts : this.archiveTimeStamps)
        {
            tsSequence.add(ts);
        }
        
        return seq;
    }
    
    @Override
    public byte[] getEncoded()
    {
        // Each of these rebuilds the sequence from the fields, so encoding, length and size always
        // follow the current time stamps.
        return buildSequence().getEncoded();
    }

    @Override
    public void encode(OutputStream out) throws IOException
    {
        buildSequence().writeTo(out);
    }

    @Override
    public long getLength()
    {
        return buildSequence().getLength();
    }

    @Override
    public long getEncodedLength()
    {
        return buildSequence().getSize();
    }

    @Override
    public String toIndentString(String indent, boolean showContent) throws ParseException
    {
        return buildSequence().format(indent, showContent);
    }
    
    /**
     * Returns the first evidence record's hash tree as retrieved from the first archiv time stamp.
     * 
     * @return The first hash tree found in this evidence record.
     * 
     * @throws ParseException If something is wrong with the hash tree's structure.
     */
    private final HashTree getRootHashTree() throws ParseException
    {
        int timeStampsSize = ( null == archiveTimeStamps ? 0 : archiveTimeStamps.length );
        
        if (timeStampsSize < 1)
            throw new ParseException(
                "Evidence record contains no archive time stamps and hence no root hash tree node.", 0);
        
        HashTreeNode firstArchiveTimeStamp = archiveTimeStamps[0].getRootLevel();
        if (null == firstArchiveTimeStamp)
            throw new ParseException("Root hash in evidence record is 'null'", 0);
        
        HashTree hashTree = firstArchiveTimeStamp.getHashTree();
        if (null == hashTree)
            throw new ParseException("Root hash's byte array in evidence record is 'null'", 0);
        
        return hashTree;
    }
    
    /**
     * Returns the i-th TimestampToken in this evidence record.
     * TimestampTokens are numbered starting with 0 up to 1 less than the overall number of time stamps in the
     * evidence record.
     * 
     * @param i The number of the requested TimestampToken.
     * 
     * @return The i-th TimestampToken in this evidence record.
     * 
     * @throws ParseException If something is wrong with the hash tree's structure.
     */
    private final TimestampToken getTimeStamp(int i) throws ParseException
    {
        final int timeStampsSize = ( null == archiveTimeStamps ? 0 : archiveTimeStamps.length );
        
        // Valid indices run from 0 to size - 1. A negative index reaches the array access and
        // fails there.
        if (timeStampsSize <= i)
            throw new ParseException("Evidence record contains no " + 
               ( timeStampsSize > 0 ? "more than " + timeStampsSize : "" ) + " time stamps.", 0);
        
        TimestampToken timeStamp = archiveTimeStamps[i].getTimeStampToken();
        if (null == timeStamp)
            throw new ParseException("First timestamp in evidence record is 'null'", 0);
        
        return timeStamp;
    }
    
    /**
     * Returns the time stamps of this evidence record that still need to be validated by other evidence
     * records in order to verify the key algorithm used in signature generation.
     * 
     * @param validator A CertificateChainValidator used during validation.
     * @param refTime The reference time to be examined during validation of this evidence record.
     * @param algExpirationDate The date until the algorithm has to be verified.
     * @param level The validation flags.
     * @param algOIDs List to be filled with algorithm OIDs related to the validation result.
     * @param algOIDParams List to be filled with algorithm parameters related to the validation result.
     * @param algorithmValidationsCRLReasons  List of report entries affecting algorithm validations.
     * @param ignoreTSACrls Passed on to the time stamp validation.
     * 
     * @return An array of time stamps that still need to be validated; empty if none.
     * 
     * @throws IOException If no algorithm expiration date is given.
     * @throws ParseException If the key algorithm cannot be validated or the evidence record is malformed.
     * @throws UnsupportedAlgorithmException If some certificates cannot be validated.
     */
    private final TimestampToken[] findValidatingTimeStamps(
        CertificateChainValidator validator,
        Date refTime,
        Date algExpirationDate,
        int level,
        List<String> algOIDs,
        List<String> algOIDParams,
        List<VerificationMessage> algorithmValidationsCRLReasons,
        boolean ignoreTSACrls)
        throws IOException, ParseException, UnsupportedAlgorithmException
    {
        if (null == algExpirationDate)
            throw new IOException("No algorithm expiration date provided.");
        
        Date refrTime = null == refTime ? new Date() : refTime;
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        
        int timeStampsSize = ( null == archiveTimeStamps ? 0 : archiveTimeStamps.length );
        if (timeStampsSize < 1)
            throw new ParseException( "Evidence record contains no time stamps.", 0);
        
        // This local list is not the field archiveTimeStamps. getTimeStamp and timeStampsSize read
        // the field, while the returned array is built from this list of stamps that other records
        // still have to validate.
        List<TimestampToken> timeStamps = new ArrayList<TimestampToken>();
       
        // Every stamp is checked against the root hashes of time stamp 0's hash tree.
        HashTree hashTree = getRootHashTree();
        
        // Starts at algExpirationDate. After a stamp has been kept by the catch below, the next
        // stamp may not be later than that stamp's generation time. For example, if stamp 0 issued
        // at time T0 is kept, stamp 1 must not be later than T0.
        Date currentAlgExpirationDate = algExpirationDate;
        for (int i = 0; i < timeStampsSize; ++i)
        {
            TimestampToken timeStamp = getTimeStamp(i);
            boolean isTimeStampValidated = false;
            boolean isFirstHashBeingVerified = false;
            boolean isSecondHashBeingVerified = false;
            boolean isThirdHashBeingVerified = false;
            
            Date timeStampTime = timeStamp.getGenerationDate();
            
            if (timeStampTime.after(currentAlgExpirationDate))
                throw new ParseException( "Key algorithm cannot be validated by time stamp " 
                    + i + " in evidence record as the relevant expiration date " + 
                    dateFormat.format(currentAlgExpirationDate) + " predates its signing time " + 
                    dateFormat.format(timeStampTime) + ".", 0);
                    
            Log.debug("Checking time stamp [" + i + "] issued " + 
                dateFormat.format(timeStampTime));

            // Each attempt writes into its own lists, so only the outputs of the hash that
            // verified reach the caller; if none verified, those of the first attempt do. The
            // first, second and third root hashes are tried in that order, stopping at the first
            // match, with the stamp's own generation time as reference time.
            List<String>  tmpAlgOIDs = new ArrayList<String>();
            List<String>  tmpAlgOIDParams = new ArrayList<String>();
            List<VerificationMessage>  tmpAlgorithmValidationsCRLReasons = new ArrayList<VerificationMessage>();
            List<VerificationMessage>  crl = new ArrayList<VerificationMessage>();

            // check if time stamp is signed by first hash value
            isFirstHashBeingVerified = timeStamp.validate(
                null,  // no input digest
                hashTree.getFirstHash(),
                timeStampTime, 
                validator,
                tmpAlgOIDs,
                tmpAlgOIDParams,
                crl,
                tmpAlgorithmValidationsCRLReasons,
                level,
                ignoreTSACrls,
                true);

            if (!isFirstHashBeingVerified)
            {
                List<String>  tmpAlgOIDs2 = new ArrayList<String>();
                List<String>  tmpAlgOIDParams2 = new ArrayList<String>();
                List<VerificationMessage>  tmpAlgorithmValidationsCRLReasons2 = new ArrayList<VerificationMessage>();
                List<VerificationMessage>  crl2 = new ArrayList<VerificationMessage>();

                // if not, check if time stamp is signed by second 
                // hash value
                isSecondHashBeingVerified = timeStamp.validate(
                    null, // no input digest
                    hashTree.getSecondHash(),
                    timeStampTime, 
                    validator,
                    tmpAlgOIDs2,
                    tmpAlgOIDParams2,
                    crl2,
                    tmpAlgorithmValidationsCRLReasons2,
                    level,
                    ignoreTSACrls,
                    true);
                    
                if (isSecondHashBeingVerified)
                {
                    algOIDs.addAll(tmpAlgOIDs2);
                    algOIDParams.addAll(tmpAlgOIDParams2);
                    algorithmValidationsCRLReasons.addAll(tmpAlgorithmValidationsCRLReasons2);
                }
                else
                {
                    List<String>  tmpAlgOIDs3 = new ArrayList<String>();
                    List<String>  tmpAlgOIDParams3 = new ArrayList<String>();
                    List<VerificationMessage>  tmpAlgorithmValidationsCRLReasons3 = new ArrayList<VerificationMessage>();
                    List<VerificationMessage>  crl3 = new ArrayList<VerificationMessage>();

                    // if not, check if time stamp is signed by third 
                    // hash value                    
                    isThirdHashBeingVerified = timeStamp.validate(
                        null, // no input digest
                        hashTree.getThirdHash(),
                        timeStampTime, 
                        validator,
                        tmpAlgOIDs3,
                        tmpAlgOIDParams3,
                        crl3,
                        tmpAlgorithmValidationsCRLReasons3,
                        level,
                        ignoreTSACrls,
                        true);
                        
                    if (isThirdHashBeingVerified)
                    {
                        algOIDs.addAll(tmpAlgOIDs3);
                        algOIDParams.addAll(tmpAlgOIDParams3);
                        algorithmValidationsCRLReasons.addAll(tmpAlgorithmValidationsCRLReasons3);
                    }
                }
            }
            
            // add OIDs,... of the first check unless another hash has been verified
            if (!isSecondHashBeingVerified && !isThirdHashBeingVerified)
            {
                algOIDs.addAll(tmpAlgOIDs);
                algOIDParams.addAll(tmpAlgOIDParams);
                algorithmValidationsCRLReasons.addAll(tmpAlgorithmValidationsCRLReasons);
            }
              
            isTimeStampValidated = isFirstHashBeingVerified || 
                isSecondHashBeingVerified || isThirdHashBeingVerified;
            
            // if hash value has not been verified successfully for this
            // time stamp, throw exception
            if (!isTimeStampValidated)
                throw new ParseException( "Key algorithm cannot be validated by time stamp [" + 
                    i + "] in evidence record.", 0);
            
            TimeStampInfo timeStampInfo = timeStamp.getTimeStampInfo();
            try
            {
                // A stamp issued after the reference time is reported and kept in the list, and
                // the catch below moves the search on to the next stamp.
                if (timeStampInfo.getGenerationTime().after(refrTime))
                {
                    DateFormat dateFormat1 = DateFormat.getDateTimeInstance();
                    String userMsg1 = ButtonTexts.formatText(90000070, new String[]{
                        ButtonTexts.getText(90000073),
                        dateFormat1.format(timeStampInfo.getGenerationTime())});
                    if (null != algorithmValidationsCRLReasons)
                        algorithmValidationsCRLReasons.add(new VerificationMessage(6029, userMsg1));

                    throw new CertificateValidationException(userMsg1);
                }

                // verify ts algorithms
                HashAlgorithm digestAlgorithm = CertificateVerifierFactory.create(
                    timeStamp.getDigestAlgorithm().getAlgorithm());

                HashAlgorithm signAlgorithm = CertificateVerifierFactory.create(
                    timeStamp.getSignatureAlgorithm().getAlgorithm());
                    
                // Both algorithms of this stamp are still valid at the reference time, so the
                // stamps collected so far are returned, without this one. An empty array tells
                // checkEvidenceRecords that the record suffices on its own.
                if (digestAlgorithm.getExpiryDate().after(refrTime) && 
                    signAlgorithm.getExpiryDate().after(refrTime))
                {
                    algorithmValidationsCRLReasons.add( new VerificationMessage(71, 
                       ButtonTexts.formatText(61010001, 
                       dateFormat.format(refrTime))) );
                    return timeStamps.toArray( new TimestampToken[0] );
                }
                
                // check if the next time stamp can validate the current one
                if (i < ( timeStampsSize - 1 ))
                {
                    List<VerificationMessage>  tmpRev = new ArrayList<VerificationMessage>();
                    TimestampToken nextTimeStamp = getTimeStamp(i + 1);
                    
                    Log.debug("Check if time stamp [" + i + "] issued " 
                        + dateFormat.format( nextTimeStamp.getGenerationDate() ) 
                        + " can validate its successor");

                    List<VerificationMessage>  successorCrl = new ArrayList<VerificationMessage>();
                    
                    // The successor validates this stamp's digest at the reference time. Its OIDs
                    // go straight into the caller's lists whether or not it succeeds, while its
                    // report entries are added only on success.
                    if (nextTimeStamp.validate(
                        timeStamp.getDigest(),
                        null, // no input digest
                        refrTime,
                        validator,
                        algOIDs,
                        algOIDParams,
                        successorCrl,
                        tmpRev,
                        level,
                        ignoreTSACrls,
                        true))
                    {
                        algorithmValidationsCRLReasons.add(new VerificationMessage(71, 
                           ButtonTexts.formatText(61010002, 
                           dateFormat.format(refrTime))) );
                        algorithmValidationsCRLReasons.addAll(tmpRev);
                        
                        return timeStamps.toArray( new TimestampToken[0] );
                    }
                }
            
                // Neither its algorithms nor a successor cover this stamp, so it joins the list
                // and the search ends.
                timeStamps.add(timeStamp);
                return timeStamps.toArray( new TimestampToken[0] );
            }
            catch ( CertificateValidationException e)
            {
                // time stamp has been revoked: keep it and check the next archive time stamp
                timeStamps.add(timeStamp);
            }
            // Reached only through the catch, so later stamps must not postdate this one.
            currentAlgExpirationDate = timeStampTime;
        }
        
        // algorithm could not be verified by archive time stamps of this evidence
        // record.
        throw new ParseException( "Key algorithm cannot be validated by time stamp(s) in evidence record.", 0);
    }
    
    /**
     * Verifies the first time stamp of this evidence record against the hashes of its root hash tree. This
     * function does not verify hash value integrity of this evidence record.
     * 
     * @param validator A CertificateChainValidator used during validation.
     * @param refTime The reference time to be examined during validation of this evidence record.
     * @param algExpirationDate The date until the algorithm has to be verified.
     * @param algOIDs List to be filled with algorithm identifiers.
     * @param algOIDParams List to be filled with algorithm identifiers' parameters.
     * @param algorithmValidationsCRLReasons  List of report entries affecting algorithm validations.
     * @param level The validation flags.
     * @param ignoreTSACrls Passed on to the time stamp validation.
     * @return True, if the first time stamp is verified by one of the root hashes, and False otherwise.
     * 
     * @throws IOException If no algorithm expiration date is given.
     * @throws ParseException If something is wrong with the evidence record's structure.
     */
    private final boolean verifyKeyAlgorithm(
        CertificateChainValidator validator,
        Date refTime,
        Date algExpirationDate,
        List<String> algOIDs,
        List<String> algOIDParams,
        List<VerificationMessage> algorithmValidationsCRLReasons,
        int level,
        boolean ignoreTSACrls) throws IOException, ParseException
    {
        if (null == algExpirationDate)
            throw new IOException("No algorithm expiration date provided.");
        
        Date refrTime = null == refTime ? new Date() : refTime;        
        int numTimeStamps = ( null == archiveTimeStamps ? 0 : archiveTimeStamps.length );
        
        if (numTimeStamps < 1)
            throw new ParseException( "Evidence record contains no time stamps.", 0);

        // Only the first time stamp is checked, and against the reference time rather than its own
        // generation time as in findValidatingTimeStamps.
        TimestampToken timeStamp = getTimeStamp(0 /* first timestamp */);
        boolean isFirstHashBeingVerified = false;
        boolean isSecondHashBeingVerified = false;
        boolean isThirdHashBeingVerified = false;
        
        HashTree hashTree = getRootHashTree();

        // Same hash order and output merging as in findValidatingTimeStamps.
        List<String> tmpAlgOIDs = new ArrayList<String>();
        List<String> tmpAlgOIDParams = new ArrayList<String>();
        List<VerificationMessage> tmpAlgorithmValidationsCRLReasons = new ArrayList<VerificationMessage>();
        List<VerificationMessage> tmpCRL = new ArrayList<VerificationMessage>();
        
        // check if time stamp is signed by first hash value
        isFirstHashBeingVerified = timeStamp.validate(
            null, // no input digest
            hashTree.getFirstHash(),
            refrTime, 
            validator,
            tmpAlgOIDs,
            tmpAlgOIDParams,
            tmpCRL,
            tmpAlgorithmValidationsCRLReasons,
            level,
            ignoreTSACrls,
            true);

        if (!isFirstHashBeingVerified)
        {
            List<String> tmpAlgOIDs2 = new ArrayList<String>();
            List<String> tmpAlgOIDParams2 = new ArrayList<String>();
            List<VerificationMessage> tmpAlgorithmValidationsCRLReasons2 = new ArrayList<VerificationMessage>();
            List<VerificationMessage> tmpCRL2 = new ArrayList<VerificationMessage>();

            // if not, check if time stamp is signed by second hash 
            // value
            isSecondHashBeingVerified = timeStamp.validate(
                null, // no input digest
                hashTree.getSecondHash(),
                refrTime,
                validator,
                tmpAlgOIDs2,
                tmpAlgOIDParams2,
                tmpCRL2,
                tmpAlgorithmValidationsCRLReasons2,
                level,
                ignoreTSACrls,
                true);
                
            if (isSecondHashBeingVerified)
            {
                algOIDs.addAll(tmpAlgOIDs2);
                algOIDParams.addAll(tmpAlgOIDParams2);
                algorithmValidationsCRLReasons.addAll(tmpAlgorithmValidationsCRLReasons2);
            }
            else
            {
                List<String> tmpAlgOIDs3 = new ArrayList<String>();
                List<String> tmpAlgOIDParams3 = new ArrayList<String>();
                List<VerificationMessage> tmpAlgorithmValidationsCRLReasons3 = new ArrayList<VerificationMessage>();
                List<VerificationMessage> tmpCRL3 = new ArrayList<VerificationMessage>();

                // if not, check if time stamp is signed by third hash 
                // value
                isThirdHashBeingVerified = timeStamp.validate(
                    null, // no input digest
                    hashTree.getThirdHash(),
                    refrTime, 
                    validator,
                    tmpAlgOIDs3,
                    tmpAlgOIDParams3,
                    tmpCRL3,
                    tmpAlgorithmValidationsCRLReasons3,
                    level,
                    ignoreTSACrls,
                    true);
                    
                if (isThirdHashBeingVerified)
                {
                    algOIDs.addAll(tmpAlgOIDs3);
                    algOIDParams.addAll(tmpAlgOIDParams3);
                    algorithmValidationsCRLReasons.addAll(tmpAlgorithmValidationsCRLReasons3);
                }
            }
        }

        // add OIDs of the first check unless another hash has been verified
        if (!isSecondHashBeingVerified && !isThirdHashBeingVerified)
        {
            algOIDs.addAll(tmpAlgOIDs);
            algOIDParams.addAll(tmpAlgOIDParams);
            algorithmValidationsCRLReasons.addAll(tmpAlgorithmValidationsCRLReasons);
        }
          
        boolean accepted = isFirstHashBeingVerified || 
            isSecondHashBeingVerified || isThirdHashBeingVerified;
        
        return accepted;        
    }

    /**
     * Check, if any of the `records' corresponds to given `signature' value and supports the verification of
     * the key and hash algorithms governing this signing.
     * 
     * @param validator A CertificateChainValidator used during validation.
     * @param refTime The reference time; the current time if null.
     * @param algExpirationDate The date until the key algorithm has to be verified.
     * @param signatureTime The date until the hash algorithm has to be verified.
     * @param signature The signature whose hash is looked up in the records.
     * @param records Array of records to be checked.
     * @param references Array of Booleans indicating if element 'i' of records array references the
     *           signature or not.
     * @param level Verification flags specifying which analyses to be performed.
     * @param path List of report entries.
     * @param evidenceRecordsVerification Results per evidence record, updated during the check.
     * @param warningOnly Passed on to the time stamp validation.
     * @return True, if the `records' may be used to verify the algorithms of the given `signature'.
     */
    private static boolean checkEvidenceRecords(
        CertificateChainValidator validator,
        Date               refTime,
        Date               algExpirationDate,
        Date               signatureTime,
        byte[]             signature,
        EvidenceRecord[]   records,
        boolean[]          references,
        int                level,
        List<VerificationMessage> path,
        List<EvidenceRecordResult> evidenceRecordsVerification,
        boolean            warningOnly)
    {
        final Date refrTime = null == refTime ? new Date() : refTime;
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        final int recordsLength = ( null == records ? 0 : records.length );

        Log.debug(
            "Check if any of the evidence records verifies the signature's key algorithm at " + refrTime);

        path.add(new VerificationMessage(2010, ""));

        // The key algorithm step runs only when algExpirationDate is at or before the reference
        // time. Otherwise the algorithm still counts as valid and only a note is added.
        if (!algExpirationDate.after(refrTime))
        {
            boolean algorithmVerified = false;

            for (int i = 0; i < recordsLength; ++i)
            {
                Log.debug("Evidence record [" + i + "] " + ( references[i] ? "references" : "does not reference" ) + " signature hash");
                if (references[i])
                {
                    try
                    {
                        // The record's own algorithm hashes the signature, and buf is then looked
                        // up as overHash.
                        HashAlgorithm hashAlgorithm = records[i].getHashAlgorithm();
                        hashAlgorithm.update( signature );
                        byte[] buf = hashAlgorithm.digest();
                        List<VerificationMessage> tmpCRL = new ArrayList<VerificationMessage>();
                        List<String> tmpAlgOIDParams = new ArrayList<String>();
                        List<String> tmpAlgOIDs = new ArrayList<String>();
                        TimestampToken[] timeStamps = records[i].findValidatingTimeStamps(
                            validator,
                            refrTime,
                            algExpirationDate,
                            level,
                            tmpAlgOIDs,
                            tmpAlgOIDParams,
                            tmpCRL,
                            warningOnly);

                        final int numTimeStamps = ( null == timeStamps ? 0 : timeStamps.length );

                        // No stamp needs outside validation, so this record verifies the key
                        // algorithm by itself.
                        if (numTimeStamps == 0)
                        {
                            String[] parameters = {"[" + i + "]", dateFormat.format(signatureTime)};
                            String msg = ButtonTexts.formatText(61010007, parameters) + 
                                ButtonTexts.getText(61010016) + ButtonTexts.getText(61010017);
                            Log.debug(msg);
                            path.add(new VerificationMessage(71, msg));

                            // algExpirationDate serves as the reference time of this verification.
                            EvidenceRecordResult result = 
                              records[i].verify(algExpirationDate, null, -1, buf, null, null, null, validator, level, path);
                            result.addNote(msg);

                            // Results are stored by record index. verifyRecords has already added
                            // one entry per record, so set normally applies: with three records
                            // the list has size 3 and any i from 0 to 2 is replaced.
                            if (evidenceRecordsVerification.size() > i)
                                evidenceRecordsVerification.set(i, result);
                            else
                                evidenceRecordsVerification.add(result);
                            algorithmVerified = true;
                            break;
                        }
                        else
                        {
                            // the remaining time stamps need to be validated by other evidence records
                            List<VerificationMessage> tmpRevList = new ArrayList<VerificationMessage>();
                            List<EvidenceRecordResult> tmpResultList = new ArrayList<EvidenceRecordResult>();
                            List<Integer> tmpIntList = new ArrayList<Integer>();
                            Log.debug(numTimeStamps + " time stamp" + ( numTimeStamps == 1 ? "" : "s" ) 
                                + " from evidence record [" + i + "] need" + ( numTimeStamps == 1 ? "s" : "" ) + " to be be validated.");
                            // Success needs every listed stamp to be verified by some other
                            // record.
                            algorithmVerified = checkTimeStamps( 
                                timeStamps, i, records, validator, level, tmpRevList, tmpResultList, tmpIntList);

                            if (algorithmVerified)
                            {
                                try
                                {
                                    String[] parameters = {"" + numTimeStamps, "[" + i + "]", dateFormat.format(algExpirationDate)};
                                    String msg = ButtonTexts.formatText(61010008, parameters) +
                                        ButtonTexts.getText(61010020) + ButtonTexts.getText(61010021);
                                    Log.debug(msg);
                                    path.add(new VerificationMessage(71, msg));

                                    EvidenceRecordResult result = records[i].verify(algExpirationDate,
                                        null, -1, buf, null, null, null, validator, level, path);
                                    result.addNote(msg);
                                    if (evidenceRecordsVerification.size() > i)
                                        evidenceRecordsVerification.set(i, result);
                                    else
                                        evidenceRecordsVerification.add(result);

                                    // Results of the records that verified the stamps go to their
                                    // own indices.
                                    int resultCount = tmpIntList.size();
                                    for (int s = 0; s < resultCount; ++s)
                                    {
                                        int evidenceRecordNum = tmpIntList.get(s);
                                        if (evidenceRecordsVerification.size() > evidenceRecordNum)
                                            evidenceRecordsVerification.set(evidenceRecordNum, tmpResultList.get(s));
                                        else
                                            evidenceRecordsVerification.add(tmpResultList.get(s));
                                    }

                                    path.addAll(tmpRevList);
                                    break;
                                }
                                catch (ParseException e)
                                {
                                    Log.error("Could not create EvidenceRecordResult: " + e.getMessage());
                                    break;
                                }
                            }
                            else
                            {
                                Log.debug(numTimeStamps + " time stamps in evidence record [" + i + "] cannot validate key algorithm with expiration date " + dateFormat.format(algExpirationDate));
                            }
                        }
                    }
                    catch( Exception e )
                    {
                        // A failure with one record only skips it, and the loop tries the next
                        // one.
                        Log.debug("Evidence record [" + i + "] CANNOT validate key alg: " + e.getMessage());
                    }
                }
                else
                {
                    Log.debug("Evidence record [" + i + "] does not reference given signature.");
                }
            }

            // Without a verified key algorithm the hash algorithm step is skipped.
            if (!algorithmVerified)
            {
                path.add(new VerificationMessage(6028, ""));
                path.add(new VerificationMessage(71, ButtonTexts.getText(61010009)));
                return false;
            }
        }
        else
        {
            path.add( new VerificationMessage(71, 
                ButtonTexts.formatText(61010006, dateFormat.format(refrTime))) );
            Log.debug("Signature's key algorithm is valid at " + refrTime );
        }
        
        path.add(new VerificationMessage(2009, ""));

        // The hash algorithm step runs only when signatureTime is at or before the reference time.
        if (!signatureTime.after(refrTime))
        {
            boolean hashAlgorithmVerified = false;

            for (int i = 0; i < recordsLength; ++i)
            {
                if (references[i])
                {
                    try
                    {
                        List<VerificationMessage> tmpAlgorithmValidationsCRL = new ArrayList<VerificationMessage>();
                        List<String> tmpAlgOIDParams = new ArrayList<String>();
                        List<String> tmpAlgOIDs = new ArrayList<String>();
                        // signatureTime is passed as the expiration date.
                        hashAlgorithmVerified = records[i].verifyKeyAlgorithm( 
                            validator,
                            refrTime,
                            signatureTime,
                            tmpAlgOIDs,
                            tmpAlgOIDParams,
                            tmpAlgorithmValidationsCRL,
                            level,
                            warningOnly);
                            
                        if (hashAlgorithmVerified)
                        {
                            String msg = ButtonTexts.formatText(61010004, 
                                new String[]{ "[" + i  + "]", dateFormat.format(signatureTime)});
                            Log.debug(msg);
                            path.add( new VerificationMessage(71, msg) );
                            try
                            {
                                HashAlgorithm hashAlgorithm = records[i].getHashAlgorithm();
                                hashAlgorithm.update( signature );
                                byte[] buf = hashAlgorithm.digest();
                                EvidenceRecordResult result = 
                                  records[i].verify(refrTime, null, -1, buf, null, null, null, validator, level, path);
                                result.addNote(ButtonTexts.getText(61010019));
                                if (evidenceRecordsVerification.size() > i)
                                    evidenceRecordsVerification.set(i, result);
                                else
                                    evidenceRecordsVerification.add(result);
                                
                                break; // successful
                            }
                            catch (ParseException e)
                            {
                                Log.error("Could not create EvidenceRecordResult: " + e.getMessage());
                                // A failure to build the result still counts the hash algorithm as
                                // verified.
                                break;
                            }
                        }
                    }
                    catch( Exception e )
                    {
                        Log.debug("Evidence record [" + i + "] CANNOT validate hash alg: " + e.getMessage());
                    }
                }
            }

            if (!hashAlgorithmVerified)
            {
                String msg = ButtonTexts.getText(61010005);

                Log.debug(msg);
                path.add(new VerificationMessage(6028, ""));
                path.add(new VerificationMessage(70, msg));
                
                return false;
            }            
        }
        else
        {
            String msg = ButtonTexts.formatText(61010003, dateFormat.format(refrTime));

            Log.debug(msg);
            path.add( new VerificationMessage(71, msg));
        }

        return true;
    }

    /**
     * Check if all `timeStamps' can be verified by some of the other `records'.
     * 
     * @param timeStamps Array of time stamps to be verified by some of the records.
     * @param timeStampNo Index of the record the `timeStamps' belong to; this record is skipped.
     * @param records Array of records to be checked.
     * @param validator A CertificateChainValidator used during validation.
     * @param level Verification flags specifying which analyses to be performed.
     * @param errorReport List of report entries.
     * @param evidenceRecordVerifyResults Receives the results of the verifying records.
     * @param evidenceRecordVerifyResultNos Receives the indices belonging to `evidenceRecordVerifyResults'.
     * @return True, if all `timeStamps' can be verified by some of the `records'.
     */
    private static boolean checkTimeStamps(
        TimestampToken[]   timeStamps,
        int                timeStampNo,
        EvidenceRecord[]   records,
        CertificateChainValidator validator,
        int                level,
        List<VerificationMessage> errorReport,
        List<EvidenceRecordResult>   evidenceRecordVerifyResults,
        List<Integer>      evidenceRecordVerifyResultNos )
    {
        final int timeStampsLength = ( null == timeStamps ? 0 : timeStamps.length );
        final int recordsLength = ( null == records ? 0 : records.length );
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

        // check all time stamps
        for (int t = 0; t < timeStampsLength; ++t)
        {            
            // Every stamp must be verified by some record other than timeStampNo. The first stamp
            // that fails ends the check with false, and an empty array yields true.
            Log.debug("Check if time stamp issued " + ( null == timeStamps[t] ? "'null'" : 
                dateFormat.format( timeStamps[t].getGenerationDate() ) ) + " can be validated by any of the " + recordsLength + " evidence records.");

            errorReport.add(new VerificationMessage(2011, ""));

            boolean valid = false;
            try
            {
                // The record the stamps belong to supplies the hash algorithm. The hash of the
                // stamp's digest is the overHash sought in the other records.
                HashAlgorithm hashAlgorithm = records[timeStampNo].getHashAlgorithm();
                hashAlgorithm.update( timeStamps[t].getDigest() );
                byte[] buf = hashAlgorithm.digest();
                
                List<VerificationMessage>  validationMsg = new ArrayList<VerificationMessage>();
                for (int r = 0; r < recordsLength; ++r)
                {
                    if (r == timeStampNo)          // do not verify embedding time stamp by an
                        continue;                   // evidence record itself
                                                    
                    try
                    {
                        // A return without ParseException counts as a match, whatever the validity
                        // of the result. With a validator, verify throws when no leaf holds buf.
                        records[r].verify(null, -1, buf, null, null, null, validator, level, validationMsg);
						
                        String msg = ButtonTexts.formatText(61010010, new String[] 
                            { "[" + r + "]", "[" + t + "]", "[" + timeStampNo + "]" } );
                            
                        errorReport.add(new VerificationMessage(71, msg));
                        valid = true;
                        
                        try
                        {
                            // The stored result is that of record r at the current time, filed
                            // under index r.
                            EvidenceRecordResult result = 
                              records[r].verify(new Date(), null, -1, buf, null, null, null, validator, level, errorReport);
                            result.addNote(ButtonTexts.formatText(61010018, "" + t));
                            evidenceRecordVerifyResults.add(result);
                            evidenceRecordVerifyResultNos.add(r);
                        }
                        catch (ParseException e)
                        {
                            Log.error("Could not create EvidenceRecordVerifyResult: " + e.getMessage());
                        }
                        
                        break; // successful
                    }
					catch( ParseException e )
					{
						// move along
                Log.debug("Evidence record [" + r + "] cannot validate time stamp [" + t + "]: " + e.getMessage());
					}
                }
            }
            catch (ParseException ex)
            {
                Log.error("Cannot obtain hash algorithm used in evidence record [" + timeStampNo + "]: " + ex.getMessage());
            }

            if (!valid)
            {
                errorReport.add(new VerificationMessage(6028, ""));
                // The stamp number in this message counts from 1.
                errorReport.add(new VerificationMessage(71, ButtonTexts.formatText(61010011, (t + 1) + "")));
                return false;
            }
        }

        return true;
    }

    /**
     * Verifies the given `signature' by means of the given evidence records.
     * 
     * @param records Array of records to be checked.
     * @param signature The signature to be verified. May be null if `digest' is given.
     * @param signerNo Number of signer if multiple signers occur in the signature.
     * @param digest The optional hash value to be verified instead of `signature'.
     * @param altOverHash Alternative `digest' value.
     * @param signatureDigest The signature digest value. May be null.
     * @param contentDigest The content digest value. May be null.
     * @param validator A CertificateChainValidator used during validation.
     * @param level Verification flags specifying which analyses to be performed.
     * @param path List of report entries.
     * 
     * @throws IOException If the signature hash is not referenced by any of the records.
     * @throws ParseException If `signature' could not be parsed.
     * 
     * @return A record-specific array of EvidenceRecordResult, or null if the records do not suffice to
     *         verify the signature's algorithms.
     */
    public static EvidenceRecordResult[] verifyRecords(
        EvidenceRecord[]    records,
        byte[]              signature,
        int                 signerNo,
        byte[]              digest,
        byte[]              altOverHash,
        byte[]              signatureDigest,
        byte[]              contentDigest,
        CertificateChainValidator validator,
        int                 level,
        List<VerificationMessage>  path)
        throws ParseException, IOException
    {

        List<EvidenceRecordResult> evidenceRecordsVerification = new ArrayList<EvidenceRecordResult>();

        Date currentDate = new Date();

        Date notBefore = null;
        Date notAfter = null;
        Date signingTime;

        // Dates come from the signature's first time stamp. Without a signature, signingTime is
        // now and notBefore stays null, which skips the algorithm check at the end.
        if (null != signature)
        {
            try
            {
                EntryReader cadesSignature = ReaderFactory.create(signature, null, false);
                TimeStampInfo signaturesTimeStampInfo = cadesSignature.getTimeStampInfo(0);
                notBefore = signaturesTimeStampInfo.getGenerationTime();
                notAfter = signaturesTimeStampInfo.getExpiryTime();
                // The earlier of the two dates: if the expiry time lies before the generation
                // time, the expiry time is used.
                signingTime = notBefore.after(notAfter) ? notAfter : notBefore;
            }
            catch (Exception e)
            {
                throw new ParseException("Could not parse signature: " + e.getMessage(), 0);
            }
        }
        else
        {
            signingTime = new Date();
        }

        int recordsLength = null == records ? 0 : records.length;
        boolean anyReference = false;
        boolean[] references = new boolean[recordsLength];
        // First pass: a record references the signature if verify at signingTime raises no
        // ParseException, and its report is discarded. With a null validator a missing leaf raises
        // nothing, so such a record counts as referencing.
        for (int i = 0; i < recordsLength; i++)
        {
            if (null != signingTime)
            {
                try
                {
                    List<VerificationMessage> matchReport = new ArrayList<VerificationMessage>();
                    records[i].verify(signingTime, signature, signerNo, digest, altOverHash, signatureDigest,
                        contentDigest, validator, level, matchReport);
                    anyReference = true;
                    references[i] = true;
                    Log.debug("Evidence record [" + i + "] matches given signature.");
                }
                catch (ParseException e)
                {
                    references[i] = false;
                    Log.debug("Evidence record [" + i + "] cannot be used to validate given signature: " + e.getMessage());
                }
            }
        }
        if (!anyReference)
            throw new IOException("Signature hash is not referenced by any of the evidence records given.");

        boolean sufficient = false;
        List<VerificationMessage> partialOutput = new ArrayList<VerificationMessage>();
        // The second pass at the current time adds exactly one result per record, in record order.
        // checkEvidenceRecords relies on this when it replaces entries by index. Records that do
        // not reference the signature get a placeholder marked valid with an empty message.
        for (int i = 0; i < recordsLength; i++)
        {
            if (references[i])
            {
                try
                {
                    Log.debug("Check if EvidenceRecord[" + i + "] suffices to verify signature.");
                    partialOutput.add(new VerificationMessage(2008, ButtonTexts.formatText(61010014, "" + i)));
                    EvidenceRecordResult result = records[i].verify(currentDate, signature, signerNo, digest,
                        altOverHash, signatureDigest, contentDigest, validator, level, partialOutput);
                    evidenceRecordsVerification.add(result);
                    if (result.isValid())
                    {
                        sufficient = true;
                        Log.debug("EvidenceRecord[" + i + "] suffices to verify signature.");
                    }
                }
                catch (ParseException e)
                {
                    evidenceRecordsVerification.add(new EvidenceRecordResult(null, null, null, null, null, null,
                        null, e.getMessage(), false, null));
                }
            }
            else
            {
                evidenceRecordsVerification.add(new EvidenceRecordResult(null, null, null, null, null, null,
                    null, "", true, null));
            }
        }

        // the algorithm check needs the signature's time stamp dates
        if (!sufficient && null != notBefore)
        {
            // Used only when no single record is valid on its own. notBefore is the expiration
            // date for the key algorithm and notAfter that for the hash algorithm. A false outcome
            // returns null, and partialOutput is then not added to path.
            if (checkEvidenceRecords(validator, currentDate, notBefore, notAfter, signature, records, references,
                level, path, evidenceRecordsVerification, null == signature && null == digest))
                return evidenceRecordsVerification.toArray(new EvidenceRecordResult[0]);
            return null;
        }
        if (!sufficient)
            Log.debug("Only a signature hash has been supplied, and no evidence record from Arcadia's data base matches its overhash.");
        // The per-record reports reach path only here.
        path.addAll(partialOutput);
        return evidenceRecordsVerification.toArray(new EvidenceRecordResult[0]);
	}
    
    @Override
    public Integer getInsertPosition()
    {
        // Version 1 of the first archive time stamp maps to LEVEL_5, any other version to LEVEL_2.
        // An empty timeStamps array fails here with an index exception.
        return archiveTimeStamps[0].getRootLevel().getHashOrder() == 1 ? LEVEL_5 : LEVEL_2;
    }
        
}
