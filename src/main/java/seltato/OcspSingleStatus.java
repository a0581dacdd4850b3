/*
 * Holds one certificate's status within an OCSP response, either parsed from a SingleResponse
 * SEQUENCE or filled through setters and encoded back by toSequence. Parsing reads certID, the
 * status tag and thisUpdate, then an optional nextUpdate [0] and extensions [1]; of the
 * extensions, only a CertHashInfo hash and its algorithm are kept. The no-argument constructor
 * leaves certStatus at UNKNOWN and everything else null, so certId and thisUpdate must be set
 * before encoding. The revocation reason is filled only by parsing.
 */
package seltato;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Date;

/**
 * The status of one certificate in an OCSP response (SingleResponse of RFC 6960):
 * certID, certStatus (0 good, 1 revoked, 2 unknown), thisUpdate, nextUpdate and the extensions.
 */
public class OcspSingleStatus {

	public static final int GOOD = 0;
	public static final int REVOKED = 1;
	public static final int UNKNOWN = 2;

	private OcspCertId certId;
	/**
	 * Unknown by default, so a status built without parsing reports unknown until setCertStatus is
	 * called.
	 */
	private int certStatus = UNKNOWN;
	private Date revocationTime;
	private Integer revocationReason;
	private ASNGeneralizedTime thisUpdate;
	private ASNGeneralizedTime nextUpdate;
	/**
	 * Set together with certHashAlgorithm; toSequence writes the CertHashInfo extension only when
	 * this is non-null.
	 */
	private byte[] certHash;
	private AlgorithmIdentifier certHashAlgorithm;
	private X509Certificate issuerCertificate;

	public OcspSingleStatus() {
	}

	/**
	 * Parses a SingleResponse.
	 *
	 * @param seq the SingleResponse SEQUENCE
	 * @throws ParseException if the structure is not a SingleResponse
	 */
	public OcspSingleStatus(AsnSequence seq) throws ParseException {
		AsnSequence idSeq = (AsnSequence) seq.get(0);
		certId = new OcspCertId(new AlgorithmIdentifier((AsnSequence) idSeq.get(0)),
				((Asn1OctetString) idSeq.get(1)).getValue(), ((Asn1OctetString) idSeq.get(2)).getValue(),
				((Asn1Integer) idSeq.get(3)).getValue());
		Asn1TaggedObject status = (Asn1TaggedObject) seq.get(1);
		// The context tag number of the CHOICE is the status itself: [0] good, [1] revoked, [2]
		// unknown.
		certStatus = status.getTag();
		if (REVOKED == certStatus) {
			// The revokedInfo content is reparsed as a SEQUENCE, universal tag 16, before its time
			// is read.
			AsnSequence revokedInfo = (AsnSequence) status.parseAs(16);
			revocationTime = ((ASNGeneralizedTime) revokedInfo.get(0)).getDate();
			if (revokedInfo.size() > 1) {
				try {
					// The reason's inner object content is read as a signed big-endian number, so
					// a single byte 01 gives 1.
					byte[] reason = ((Asn1TaggedObject) revokedInfo.get(1)).getObject().getContent();
					revocationReason = new BigInteger(reason).intValue();
				} catch (IOException e) {
					throw new ParseException("Cannot read the revocation reason of an OCSP single response: " + e.getMessage(), 0);
				}
			}
		} else if (GOOD != certStatus && UNKNOWN != certStatus) {
			// Any tag other than 0, 1 or 2 is refused, so a parsed status always holds one of the
			// three constants.
			throw new ParseException("Unknown certificate status " + certStatus + " in an OCSP response.", 0);
		}
		thisUpdate = (ASNGeneralizedTime) seq.get(2);
		// Elements from index 3 on are optional and told apart by their context tag; other tag
		// numbers are skipped, and an untagged element fails the cast.
		for (int i = 3; i < seq.size(); i++) {
			Asn1TaggedObject tagged = (Asn1TaggedObject) seq.get(i);
			if (0 == tagged.getTag()) {
				nextUpdate = (ASNGeneralizedTime) tagged.getObject();
			} else if (1 == tagged.getTag()) {
				AsnSequence extensions = (AsnSequence) tagged.getObject();
				for (int j = 0; j < extensions.size(); j++) {
					CertExtension ext;
					try {
						ext = CertExtension.parse((AsnSequence) extensions.get(j));
					} catch (IOException e) {
						throw new ParseException("Cannot parse an extension of an OCSP single response: " + e.getMessage(), 0);
					}
					// Only a CertHashInfo extension is kept; other extensions are parsed and then
					// dropped.
					if (ext instanceof CertHashInfo) {
						certHash = ((CertHashInfo) ext).getCertificateHash();
						certHashAlgorithm = ((CertHashInfo) ext).getHashAlgorithm();
					}
				}
			}
		}
	}

	/**
	 * @return the SingleResponse SEQUENCE of this status
	 */
	public AsnSequence toSequence() {
		AsnSequence seq = new AsnSequence(true);
		AsnSequence idSeq = new AsnSequence(true);
		idSeq.add(certId.getHashAlgorithm());
		idSeq.add(new Asn1OctetString(certId.getIssuerNameHash()));
		idSeq.add(new Asn1OctetString(certId.getIssuerKeyHash()));
		idSeq.add(new Asn1Integer(certId.getSerialNumber()));
		seq.add(idSeq);
		// A revoked status writes its RevokedInfo under [1] with only the time. Other statuses
		// write NULL under their own number, so GOOD gives [0] NULL.
		if (REVOKED == certStatus) {
			AsnSequence revokedInfo = new AsnSequence(true);
			revokedInfo.add(new ASNGeneralizedTime(revocationTime, false));
			seq.add(new Asn1TaggedObject(revokedInfo, REVOKED, true));
		} else {
			seq.add(new Asn1TaggedObject(Asn1Null.INSTANCE, certStatus, true));
		}
		seq.add(thisUpdate);
		if (null != nextUpdate) {
			seq.add(new Asn1TaggedObject(nextUpdate, 0, false));
		}
		if (null != certHash) {
			AsnSequence extensions = new AsnSequence(true);
			extensions.add(new CertHashInfo(certHashAlgorithm, certHash));
			seq.add(new Asn1TaggedObject(extensions, 1, false));
		}
		return seq;
	}

	/**
	 * Values outside 0 to 2 give "invalid status n" rather than an exception.
	 */
	public static String statusToString(int certStatus) {
		switch (certStatus) {
		case GOOD:
			return "good";
		case REVOKED:
			return "revoked";
		case UNKNOWN:
			return "unknown";
		default:
			return "invalid status " + certStatus;
		}
	}

	public OcspCertId getCertId() {
		return certId;
	}

	public void setCertId(OcspCertId certId) {
		this.certId = certId;
	}

	public int getCertStatus() {
		return certStatus;
	}

	public void setCertStatus(int certStatus) {
		this.certStatus = certStatus;
	}

	public Date getRevocationTime() {
		return revocationTime;
	}

	public void setRevocationTime(Date revocationTime) {
		this.revocationTime = revocationTime;
	}

	public Integer getRevocationReason() {
		return revocationReason;
	}

	public Date getThisUpdate() {
		// The update times are held as ASN.1 values for encoding; the getters convert them to Date
		// and return null when unset.
		return null == thisUpdate ? null : thisUpdate.getDate();
	}

	public void setThisUpdate(ASNGeneralizedTime thisUpdate) {
		this.thisUpdate = thisUpdate;
	}

	public Date getNextUpdate() {
		return null == nextUpdate ? null : nextUpdate.getDate();
	}

	public void setNextUpdate(ASNGeneralizedTime nextUpdate) {
		this.nextUpdate = nextUpdate;
	}

	public byte[] getCertHash() {
		return certHash;
	}

	public void setCertHash(byte[] certHash) {
		this.certHash = certHash;
	}

	public void setCertHashAlgorithm(AlgorithmIdentifier certHashAlgorithm) {
		this.certHashAlgorithm = certHashAlgorithm;
	}

	/**
	 * Neither parsing nor toSequence touches this field; it is only carried for callers.
	 */
	public X509Certificate getIssuerCertificate() {
		return issuerCertificate;
	}

	public void setIssuerCertificate(X509Certificate issuerCertificate) {
		this.issuerCertificate = issuerCertificate;
	}
}
