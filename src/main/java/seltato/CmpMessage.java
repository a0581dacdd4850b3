package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a CMP PKI message that is sent to or received from a CSM.
 */
public class CmpMessage extends Asn1Object implements Asn1Encodable {
  /** The outer sequence wrapping the whole message. */
  private AsnSequence pkiMessage;
  
  /** Contains the header, the body, the protection and optionally certificates. */
  private AsnSequence pkiBody;

  /** Header of the message. Contains pvno, sender and recipient. */
  private AsnSequence pkiHeader;

  /** SHA-256 hash of the header and the body. */
  private byte[] protection;

  /** Certificates received in the response. */
  private CertificateParser[] certificates;
  
  /** The CSM has not yet finished processing the request. */
  private boolean pending;
  
  /** Issuing has been granted with modifications to the requested certificate. */
  private boolean grantedWithMods;

  /** The transaction ID or null. */
  private byte[] transactionId;

  /**
   * Prepare a PKIMessage for sending it to a CSM.
   * 
   * @param signerCert the certificate used for signing the message
   * @param subjectName the commonName for the new certificate
   * @param certReqId the ID of the CMP certificate request within the transaction
   * @param recipient the name put into the issuer field of the certificate template
   * @param affiliation the affiliation for the new certificate
   * @param validHours the validity of the new certificate
   * @param nameList list of the certificate holder's names
   * @param publicKey the public key for which a certificate is required
   * @param usage the string defining the usage purpose of the certificate
   * @param policy the string defining the policy of the certificate
   */
  public CmpMessage(CertificateParser signerCert, String subjectName,
      BigInteger certReqId, DistinguishedName recipient,
      String affiliation, String validHours,
      String[] nameList, RsaPublicKey publicKey,
      String usage, String policy)
  {
    this(signerCert, null);
    
    // Create the body
    AsnSequence body = new AsnSequence(true);
    Asn1TaggedObject taggedBody = new Asn1TaggedObject(body, 2, false);
    pkiBody.insert(taggedBody, 1);
    AsnSequence certReqs = new AsnSequence(true);
    body.add(certReqs);
    AsnSequence certReqWrap = new AsnSequence(true);
    certReqs.add(certReqWrap);
    certReqWrap.add(new Asn1Integer(certReqId));
    AsnSequence certTemplate = new AsnSequence(true);
    certReqWrap.add(certTemplate);
    Asn1TaggedObject versionObj = new Asn1TaggedObject(
        new AlgorithmIdentifier(Asn1ObjectId.of(
            Asn1ObjectId.SIGNATURE_ALGORITHM), null), 2, true);
    certTemplate.add(versionObj);
    DistinguishedName subject = new DistinguishedName();
    subject.setCommonName(subjectName);
    Asn1TaggedObject subjectObj = new Asn1TaggedObject(subject, 3, false);
    certTemplate.add(subjectObj);
    Asn1TaggedObject issuerObj = new Asn1TaggedObject(recipient, 5, false);
    certTemplate.add(issuerObj);
    AsnSequence pubKey = new AsnSequence(true);
    pubKey.add(new AlgorithmIdentifier(
        Asn1ObjectId.of(Asn1ObjectId.RSA_ENCRYPTION),
        Asn1Null.INSTANCE));
    AsnSequence rsaKey = new AsnSequence(true);
    rsaKey.add(new Asn1Integer(publicKey.getModulus()));
    rsaKey.add(new Asn1Integer(publicKey.getPublicExponent()));
    BitStringValue pubKeyWrap =
        new BitStringValue((byte)0, rsaKey.getEncoded());
    pubKey.add(pubKeyWrap);
    Asn1TaggedObject rsaPubKey = new Asn1TaggedObject(pubKey, 6, true);
    certTemplate.add(rsaPubKey);
    
    // Append the three extensions of the certificate template.
    AsnSequence extensions = new AsnSequence(true);
    Asn1TaggedObject extWrap = new Asn1TaggedObject(extensions, 9, true);
    certTemplate.add(extWrap);
    byte[][] areas = null;
    extensions.add(new SemanticsInformation(
        nameList, areas, affiliation, validHours));
    extensions.add(new StringAttribute(usage));
    extensions.add(new StringAttributeB(policy));
    
    // Control carrying the public key of the signer certificate.
    AsnSequence recipInfoWrap = new AsnSequence(true);
    Asn1ObjectId signerInfoId = Asn1ObjectId.of(Asn1ObjectId.SIGNER_INFO);
    recipInfoWrap.add(signerInfoId);
    AsnSequence signerInfo = new AsnSequence(true);
    recipInfoWrap.add(signerInfo);
    AlgorithmIdentifier algIdent = new AlgorithmIdentifier(
        Asn1ObjectId.of(Asn1ObjectId.RSA_ENCRYPTION), Asn1Null.INSTANCE);
    signerInfo.add(algIdent);
    BitStringValue bitStr = new BitStringValue((byte)0, signerCert.getPublicKeyBytes());
    signerInfo.add(bitStr);
    AsnSequence controls = new AsnSequence(true);
    controls.add(recipInfoWrap);
    certReqWrap.add(controls);
    
    // Create the pending element, a NULL.
    Asn1TaggedObject pending = new Asn1TaggedObject(Asn1Null.INSTANCE, 0, false);
    certReqs.add(pending);
    
    // Compute the hash of protected parts
    this.protection = hashProtectedPart(pkiHeader, taggedBody);
  }
  
  /**
   * Prepare a PKIMessage with body tag 25 for the given certificate request.
   * 
   * @param signerCert the certificate used for signing the message
   * @param certReqId the ID of the CSM certificate request within the transaction
   * @param transactionId CSM's transaction ID
   */
  public CmpMessage(CertificateParser signerCert, BigInteger certReqId, byte[] transactionId) {
    this(signerCert, transactionId);
    // Create the body
    AsnSequence body = new AsnSequence(true);
    Asn1TaggedObject taggedBody = new Asn1TaggedObject(body, 25, false);
    pkiBody.insert(taggedBody, 1);
    AsnSequence certReqs = new AsnSequence(true);
    body.add(certReqs);
    certReqs.add(new Asn1Integer(certReqId));
    
    // Compute the hash of protected parts
    this.protection = hashProtectedPart(pkiHeader, taggedBody);
  }
  
  /**
   * Create the message with its header and the signer certificate.
   * @param signerCert the certificate used for signing the message
   * @param transactionId CSM's transaction ID or null
   */
  private CmpMessage(CertificateParser signerCert, byte[] transactionId) {
    this.pkiMessage = new AsnSequence(true);
    this.pkiBody = new AsnSequence(true);
    this.pkiMessage.add(this.pkiBody);
    this.pkiHeader = new AsnSequence(true);
    this.pkiBody.add(this.pkiHeader);
    this.pkiHeader.add(new Asn1Integer(BigInteger.valueOf(2)));

    // The sender is the subject of the signer certificate.
    GeneralName sender = new GeneralName(signerCert.getSubject());
    this.pkiHeader.add(sender);

    // The recipient is an empty name.
    DistinguishedName csmName = new DistinguishedName();
    GeneralName recipient = new GeneralName(csmName);
    this.pkiHeader.add(recipient);

    Asn1ObjectId noSig = Asn1ObjectId.of(Asn1ObjectId.SIGNATURE_ALGORITHM);
    AlgorithmIdentifier noSignature = new AlgorithmIdentifier(noSig, null);
    Asn1TaggedObject taggedNoSig = new Asn1TaggedObject(noSignature, 1, false);
    this.pkiHeader.add(taggedNoSig);
    
    // Assign a transaction ID if given.
    if (null != transactionId) {
      Asn1OctetString txIdObj = new Asn1OctetString(transactionId);
      Asn1TaggedObject txIdWrap = new Asn1TaggedObject(txIdObj, 4, false);
      this.pkiHeader.add(txIdWrap);
      this.transactionId = transactionId;
    }
    
    AsnSequence algId = new AsnSequence(true);
    algId.add(Asn1ObjectId.of(Asn1ObjectId.GENERAL_INFO)); 
    AsnSequence generalInfo = new AsnSequence(true);
    generalInfo.add(algId);
    Asn1TaggedObject generalInfoWrap = new Asn1TaggedObject(generalInfo, 8, false);
    this.pkiHeader.add(generalInfoWrap);
    
    // Append the signer certificate.
    AsnSequence wrapInsrKeyAlg = new AsnSequence(true);
    Asn1TaggedObject wrappedInsrKeyAlg = new Asn1TaggedObject(wrapInsrKeyAlg, 1, false);
    pkiBody.add(wrappedInsrKeyAlg);
    wrapInsrKeyAlg.add(signerCert);
  }

  /**
   * @return the protection
   */
  public byte[] getProtection() {
    return this.protection;
  }

  /**
   * Add a signature value to the protected bytes.
   * @param signature the signature
   */
  public void setSignature(byte[] signature) {
    // Append the signature
    BitStringValue signatureObj = new BitStringValue((byte)0, signature);
    Asn1TaggedObject signatureWrap = new Asn1TaggedObject(signatureObj, 0, false);
    this.pkiBody.insert(signatureWrap, 2);
  }

  /**
   * Create a CmpMessage object from a received byte array.
   * @param bytes a DER-encoded AsnSequence
   * @throws ParseException on syntax errors in the bytes
   * @throws IOException on read errors
   */
  public CmpMessage(byte[] bytes)
      throws ParseException, IOException {
    this(new ByteArrayInputStream(bytes));
  }

  /**
   * Create a CmpMessage object from a received byte stream.
   * @param inStream an input stream for an AsnSequence
   * @throws ParseException on syntax errors in bytes
   * @throws IOException on read errors
   */
  public CmpMessage(InputStream inStream)
      throws ParseException, IOException {
    this.pkiMessage = (AsnSequence)Asn1Parser.parse(inStream);
    this.pkiBody = (AsnSequence)this.pkiMessage.get(0);
    this.pkiHeader = (AsnSequence)this.pkiBody.get(0);
    Asn1TaggedObject taggedBody = (Asn1TaggedObject)this.pkiBody.get(1);
    byte[] hash = hashProtectedPart(this.pkiHeader, taggedBody);
    
    @SuppressWarnings("unused")
    GeneralName sender = new GeneralName((Asn1TaggedObject)this.pkiHeader.get(1));
    @SuppressWarnings("unused")
    GeneralName recipient = new GeneralName((Asn1TaggedObject)this.pkiHeader.get(2));
    for (int i = 3; i < this.pkiHeader.size(); i++) {
      Asn1TaggedObject taggedObj = (Asn1TaggedObject)this.pkiHeader.get(i);
      int headerObjId = taggedObj.getTag();
      switch (headerObjId) {
      case 1:
        taggedObj.parseAs(16); // parse the contained sequence
        break;
      case 4: // transaction ID
        Asn1OctetString txid = (Asn1OctetString)taggedObj.parseAs(4);
        this.transactionId = txid.getOctets();
        break;
      case 8:
        taggedObj.parseAs(16); // parse the contained sequence
        break;
      default:
        throw new ParseException(
            "Found a component with tag "+headerObjId+" in the PKIHeader.",0);
      }
    }
    int bodyTypeTag = taggedBody.getTag();
    switch (bodyTypeTag) {
    case 2: // Certificate Request Message Content
      AsnSequence certRepSection = (AsnSequence)taggedBody.getObject();
      for (int i = 0; i < certRepSection.size(); i++) {
        AsnSequence certRepMsgs = (AsnSequence)certRepSection.get(i);
        AsnSequence certRepList = (AsnSequence)certRepMsgs.get(0);
        Asn1Integer listPosition = (Asn1Integer)certRepList.get(0);
        listPosition.getValue();
        AsnSequence certTemplate = (AsnSequence)certRepList.get(1);
        for (int j = 0; j < certTemplate.size(); j++) {
          Asn1TaggedObject versionObj = (Asn1TaggedObject)certTemplate.get(j);
          int tagNumber = versionObj.getTag();
          switch (tagNumber) {
          case 2:
            versionObj.parseAs(16);
            break;
          case 3: // subject DN
              @SuppressWarnings("unused")
              DistinguishedName subject =
              new DistinguishedName((AsnSequence)versionObj.getObject());
            break;
          case 5: // issuer DN
              @SuppressWarnings("unused")
              DistinguishedName issuer =
              new DistinguishedName((AsnSequence)versionObj.getObject());
            break;
          case 6:
            // public key
            versionObj.parseAs(16);
            break;
          case 9: // extensions
            AsnSequence extensions = (AsnSequence)versionObj.parseAs(16);
            for (int k = 0; k < extensions.size(); k++) {
              AsnSequence sequence = (AsnSequence)extensions.get(k);
              @SuppressWarnings("unused")
              CertExtension dscExt = CertExtension.parse(sequence);
            }
            break;
          default:
            throw new ParseException(
                "Found a certificate template with tag "+tagNumber+
                " in the PKIMessage.",0);
          }
        }
        if (certRepList.size() > 2) {
          AsnSequence recipInfos = (AsnSequence)certRepList.get(2);
          for (int j = 0; j < recipInfos.size(); j++) {
            AsnSequence recipInfoWrap = (AsnSequence)recipInfos.get(j);
            Asn1ObjectId signerInfoType = (Asn1ObjectId)recipInfoWrap.get(0);
            if (signerInfoType.matches(Asn1ObjectId.SIGNER_INFO)) {
              recipInfoWrap.get(1);
            }
          }
        }
      }
      break;
    case 3: // CertRepMessage
      AsnSequence certRepMsg = (AsnSequence)taggedBody.getObject();
      List<CertificateParser> caCerts = new ArrayList<CertificateParser>();
      int argCnt = certRepMsg.size();
      if (argCnt == 2) {
        Asn1TaggedObject caPubsWrapper = (Asn1TaggedObject)certRepMsg.get(0);
        int caPubsTag = caPubsWrapper.getTag();
        if (caPubsTag != 1) {
          throw new ParseException(
              "caPubs in the CertRepMessage has the tag "+caPubsTag+
              " instead of 1.",0);
        }
        AsnSequence caPubsSequence = (AsnSequence)caPubsWrapper.getObject();
        for (int i = 0; i < caPubsSequence.size(); i++) {
          CertificateParser caCert =
              new CertificateParser((AsnSequence)caPubsSequence.get(i));
          caCerts.add(caCert);
        }
      }
      AsnSequence response = (AsnSequence)certRepMsg.get(argCnt-1);
      for (int i = 0; i < response.size(); i++) {
        AsnSequence certResponse = (AsnSequence)response.get(i);
        int status;
        try {
          status = parsePkiStatus((AsnSequence)certResponse.get(1));
        } catch (ParseException e) {
          throw new ParseException(
              "The received CertResponse contains the error message: "+
              e.getMessage(),0);
        }
        if (WAITING == status) {
          this.pending = true;
        } else if (GRANTED_WITH_MODS == status) {
          this.grantedWithMods = true;
        }
        for (int j = 2; j < certResponse.size(); j++) {
          Asn1Object certResponseObj = certResponse.get(j);
          if (certResponseObj instanceof AsnSequence) {
            AsnSequence certifiedKeyPairSequence = (AsnSequence)certResponseObj;
            Asn1TaggedObject certOrKeyReceived =
                (Asn1TaggedObject)certifiedKeyPairSequence.get(0);
            int tagNumber = certOrKeyReceived.getTag();
            switch(tagNumber) {
            case 0: // certificate
              AsnSequence certSequence = (AsnSequence)certOrKeyReceived.getObject();
              CertificateParser newestCertificate =
                  new CertificateParser(certSequence);
              caCerts.add(0, newestCertificate);
              this.certificates = caCerts.toArray(new CertificateParser[]{});
              break;
            case 1: // encryptedCert
              AsnSequence encryptedValue = (AsnSequence)certOrKeyReceived.getObject();
              throw new ParseException(
                  "Received encryptedCert. This CSM option is not suported. "+
                  encryptedValue,0);
            default:
              throw new ParseException(
                  "The received CertifiedKeyPair has the unsupported tag "+
                  tagNumber,0);
            }
          }
        }
      }
      break;
    case 23: // ErrorMsgContent
      AsnSequence errorMsg = (AsnSequence)taggedBody.getObject();
      AsnSequence pkiStatusInfo = (AsnSequence)errorMsg.get(0);
      String reason;
      try {
        parsePkiStatus(pkiStatusInfo);
        reason = "";
      } catch (Exception e) {
        reason = e.getMessage();
      }
      for (int i = 1; i < errorMsg.size(); i++) {
        Asn1Object errorStruct = errorMsg.get(i);
        if (errorStruct instanceof AsnSequence) {
          AsnSequence errorSequence = (AsnSequence)errorStruct;
          for (int j = 0; j < errorSequence.size(); j++) {
            String errorText = errorSequence.get(j).toString();
           reason += ", "+errorText;
          }
        } else {
          Asn1Integer errorCode = (Asn1Integer)errorStruct;
          reason += ", errorCode="+errorCode;
        }
      }
      throw new ParseException(
          "The received PKIMessage contains the error message: "+reason,0);
    case 26: // pollRepContent
      this.pending = true; // poll again later
      AsnSequence pollRepContent = (AsnSequence)taggedBody.getObject();
      AsnSequence pollRep = (AsnSequence)pollRepContent.get(0);
      Asn1Integer checkAfter = (Asn1Integer)pollRep.get(1);
      int pollSeconds = checkAfter.getValue().intValue();
      Log.info("The D-Trust CSM wants us to poll again in "+pollSeconds+" seconds.");
      if (pollRep.size() > 2) {
        String msg = pollRep.get(2).toString();
        Log.info("Reason to poll CSM: "+msg.toString());
      }
      break;
    default:
      throw new ParseException(
          "Found the unspupported body type "+bodyTypeTag+
          "  in the PKIMessage.",0);
    }
    // Parse the signature and the certificates following the body.
    CertificateParser signerCert = null;
    byte[] signature = null;
    for (int i = 2; i < this.pkiBody.size(); i++) {
      Asn1TaggedObject obj = (Asn1TaggedObject)this.pkiBody.get(i);
      int tag = obj.getTag();
      switch(tag) {
      case 0:
        BitStringValue signatureObj = (BitStringValue)obj.getObject();
        signature = signatureObj.getContent();
        break;
      case 1:
        AsnSequence sequence = (AsnSequence)obj.getObject();
        for (int j = 0; j < sequence.size(); j++) {
          CertificateParser extraCert = new CertificateParser((AsnSequence)sequence.get(j));
          if (null == signerCert) {
            signerCert = extraCert;
          }
        }
        break;
      default:
        throw new ParseException(
            "Found an element with tag "+tag+
            " in the PKIMessage.",0);
      }
    }
    if (null == signature) {
      throw new ParseException(
          "The CSM response message lacks a signature.",0);
    } else if (null == signerCert) {
      throw new ParseException(
          "The signature of the CSM response message was not validated since no signing certificate is known.",0);
    }
    // Validate the signature but not the certificate chain. 
    RsaPublicKey rsaKey = new RsaPublicKey(new BigInteger(1, signerCert.getModulus()), new BigInteger(1, signerCert.getPublicExponent()));
    Sha256Digest sha256 = new Sha256Digest();
    boolean signatureVerified = RsaParameterParser.verify(signature, hash, 0, sha256.getAlgorithmId(), rsaKey);
    if (!signatureVerified) {
      throw new ParseException("The signature of the CSM response is not valid.",0);
    } else {
      Log.info("The CSM response message has a valid signature of '" + signerCert.getSubjectName() + "'. However, no certificate chain validation for it has been performed.");      
    }
  }

  private static byte[] hashProtectedPart(AsnSequence header, Asn1TaggedObject body) {
    AsnSequence protectedPart = new AsnSequence(true);
    protectedPart.add(header);
    protectedPart.add(body);
    byte[] protectedBytes = protectedPart.getEncoded();
    Sha256Digest sha256 = new Sha256Digest();
    sha256.update(protectedBytes);
    byte[] sha256Digest = sha256.digest();
    return sha256Digest;
  }

  private static int parsePkiStatus(AsnSequence pkiStatusInfo)
      throws ParseException {
    Asn1Integer pkiStatus = (Asn1Integer)pkiStatusInfo.get(0);
    int status = pkiStatus.getValue().intValue();
    if (0 == status || 1 == status || 3 == status) {
      return status;
    }
    String reason = pkiStatusText(status);
    for (int i = 1; i < pkiStatusInfo.size(); i++) {
      Asn1Object statusStruct = pkiStatusInfo.get(i);
      if (statusStruct instanceof AsnSequence) {
        AsnSequence statusSequence = (AsnSequence)statusStruct;
        for (int j = 0; j < statusSequence.size(); j++) {
          String statusText = statusSequence.get(j).toString();
         reason += ", "+statusText;
        }
      } else {
        BitStringValue statusBits = (BitStringValue)statusStruct;
        for (int j = 0; j < 27; j++) {
          if (statusBits.getBit(j)) {
            reason += ", "+failureInfoText(j);
          }
        }
      }
    }
    throw new ParseException(reason,0);
  }

  /**
   * @return the certificates received, the issued certificate first, followed by
   *     the caPubs certificates.
   */
  public CertificateParser[] getCertificates() {
    return this.certificates;
  }

  /**
   * @return true if the CSM needs more time before issuing the certificate.
   */
  public boolean isPending() {
    return this.pending;
  }

  /**
   * @return true if the CSM asserted some modifications to the requested certificate.
   */
  public boolean isGrantedWithMods() {
    return this.grantedWithMods;
  }

  /**
   * @return The transactionId or null.
   */
  public byte[] getTransactionId() {
    return this.transactionId;
  }
  
  @Override
  public byte[] getContent() {
    return this.pkiMessage.getContents();
  }

  @Override
  public void encode(OutputStream outStream) throws IOException {
    this.pkiMessage.writeTo(outStream);
  }

  @Override
  public byte[] getEncoded() {
    return this.pkiMessage.getEncoded();
  }

  @Override
  public long getEncodedLength() {
    return this.pkiMessage.getEncodedLength();
  }

  @Override
  public long getLength() {
    return this.pkiMessage.getContentsLength();
  }
  
  @Override
  public String toIndentString(String indent, boolean showPrefix)
      throws ParseException {
    return this.pkiMessage.format(indent, showPrefix);
  }

  
  /**
   * Convert a PKIStatus value to an error message.
   * @param statusCode a value of PKIStatus as an integer
   * @return the reason
   */
  public static String pkiStatusText(int statusCode) {
    switch (statusCode) {
      case ACCEPTED: return "accepted";
      case GRANTED_WITH_MODS: return "granted with mods";
      case REJECTION: return "rejection";
      case WAITING: return "waiting";
      case REVOCATION_WARNING: return "revocation warning";
      case REVOCATION_NOTIFICATION: return "revocation notification";
      case KEY_UPDATE_WARNING: return "key update warning";
    }
    throw new IllegalArgumentException("CMP PKIStatus "+statusCode+" is undefined.");
  }

  /**
   * Convert a PKIFailureInfo bit index to its name.
   * @param bitIndex an index for a bit flag of PKIFailureInfo
   * @return the text
   */
  public static String failureInfoText(int bitIndex) {
    switch (bitIndex) {
    case BAD_ALG: return "badAlg";
    case BAD_MESSAGE_CHECK: return "badMessageCheck";
    case BAD_REQUEST: return "badRequest";
    case BAD_TIME: return "badTime";
    case BAD_CERT_ID: return "badCertId";
    case BAD_DATA_FORMAT: return "badDataFormat";
    case WRONG_AUTHORITY: return "wrongAuthority";
    case INCORRECT_DATA: return "incorrectData";
    case MISSING_TIME_STAMP: return "missingTimeStamp";
    case BAD_POP: return "badPOP";
    case CERT_REVOKED: return "certRevoked";
    case CERT_CONFIRMED: return "certConfirmed";
    case WRONG_INTEGRITY: return "wrongIntegrity";
    case BAD_RECIPIENT_NONCE: return "badRecipientNonce";
    case TIME_NOT_AVAILABLE: return "timeNotAvailable";
    case UNACCEPTED_POLICY: return "unacceptedPolicy";
    case UNACCEPTED_EXTENSION: return "unacceptedExtension";
    case ADD_INFO_NOT_AVAILABLE: return "addInfoNotAvailable";
    case BAD_SENDER_NONCE: return "badSenderNonce";
    case BAD_CERT_TEMPLATE: return "badCertTemplate";
    case SIGNER_NOT_TRUSTED: return "signerNotTrusted";
    case TRANSACTION_ID_IN_USE: return "transactionIdInUse";
    case UNSUPPORTED_VERSION: return "unsupportedVersion";
    case NOT_AUTHORIZED: return "notAuthorized";
    case SYSTEM_UNAVAIL: return "systemUnavail";
    case SYSTEM_FAILURE: return "systemFailure";
    case DUPLICATE_CERT_REQ: return "duplicateCertReq";
    }
    throw new IllegalArgumentException("CMP PKIFailureInfo bit index "+bitIndex+" is undefined.");
  }

  // Bit indexes of PKIFailureInfo.
  final static int BAD_ALG = 0;
  final static int BAD_MESSAGE_CHECK = 1;
  final static int BAD_REQUEST = 2;
  final static int BAD_TIME = 3;
  final static int BAD_CERT_ID = 4;
  final static int BAD_DATA_FORMAT = 5;
  final static int WRONG_AUTHORITY = 6;
  final static int INCORRECT_DATA = 7;
  final static int MISSING_TIME_STAMP = 8;
  final static int BAD_POP = 9;
  final static int CERT_REVOKED = 10;
  final static int CERT_CONFIRMED = 11;
  final static int WRONG_INTEGRITY = 12;
  final static int BAD_RECIPIENT_NONCE = 13;
  final static int TIME_NOT_AVAILABLE = 14;
  final static int UNACCEPTED_POLICY = 15;
  final static int UNACCEPTED_EXTENSION = 16;
  final static int ADD_INFO_NOT_AVAILABLE = 17;
  final static int BAD_SENDER_NONCE = 18;
  final static int BAD_CERT_TEMPLATE = 19;
  final static int SIGNER_NOT_TRUSTED = 20;
  final static int TRANSACTION_ID_IN_USE = 21;
  final static int UNSUPPORTED_VERSION = 22;
  final static int NOT_AUTHORIZED = 23;
  final static int SYSTEM_UNAVAIL = 24;
  final static int SYSTEM_FAILURE = 25;
  final static int DUPLICATE_CERT_REQ = 26;

  // PKIStatus values.
  final static int ACCEPTED = 0;
  final static int GRANTED_WITH_MODS = 1;
  final static int REJECTION = 2;
  final static int WAITING = 3;
  final static int REVOCATION_WARNING = 4;
  final static int REVOCATION_NOTIFICATION = 5; 
  final static int KEY_UPDATE_WARNING = 6;  
}
