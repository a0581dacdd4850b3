package seltato;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * CertExtension Certificate Policies.
 */
public class CertificatePolicies2 extends CertExtension {

	/**
	 * Each entry holds two values: [0] the policy OID, and [1] the parsed qualifier or null.
	 */
	private List<Object[]> policyInfos = new ArrayList<Object[]>();
	private MonetaryValue qcStatement;
	private QcType qcType;
	private boolean qcStatementPresent;

	/**
	 * Object initialization with values obtained either from a certificate or a request.
	 * These are just the values in the Extension structure (DER encoded), anything else
	 * (e.g. QS related data and methods) has to be added by subsequent derivations.
	 * @param oid the CertExtension Object Identifier
	 * @param critical the critical flag used with this CertExtension
	 * @param value the parsed value within this object; type corresponds to the OID (a
	 * Sequence for Admissions etc.)
	 */
	public CertificatePolicies2(Asn1ObjectId oid, boolean critical, Asn1Object value) throws ParseException {
		this.oid = oid;
		this.critical = critical;
		this.value = value;
		AsnSequence sequence = (AsnSequence) value;
		for (int i = 0; i < sequence.size(); i++) {
			Asn1Object[] entry = new Asn1Object[2];
			policyInfos.add(entry);
			AsnSequence policyInfo = (AsnSequence) sequence.get(i);
			Asn1ObjectId policyOid = (Asn1ObjectId) policyInfo.get(0);
			// ORed over all policies, so any one of the three QC policy OIDs sets the flag for
			// good.
			qcStatementPresent |= policyOid.matches(Asn1ObjectId.QC_POLICY) || policyOid.matches(Asn1ObjectId.QC_POLICY_SECONDARY) || policyOid.matches(Asn1ObjectId.QC_POLICY_TERTIARY);
			entry[0] = policyOid;
			if (policyInfo.size() > 1) {
				Asn1Object qualifier = policyInfo.get(1);
				try {
					// The qualifier is parsed as an extension typed by the policy OID. Any failure
					// is wrapped in a ParseException with offset 0.
					entry[1] = CertExtension.create(qualifier, policyOid, critical, false);
					// If several qualifiers parse to the same type, the last one is kept.
					if (entry[1] instanceof MonetaryValue) qcStatement = (MonetaryValue) entry[1];
					if (entry[1] instanceof QcType) qcType = (QcType) entry[1];
				} catch (Exception e) {
					throw new ParseException("qcs " + e, 0);
				}
			}
		}
	}
	
	@Override
	public Asn1ObjectId getOid() {
		// Returns the fixed OID constant, not the oid passed to the constructor.
		return Asn1ObjectId.valueOf(Asn1ObjectId.CERTIFICATE_POLICIES);
	} 

	public MonetaryValue getQcStatement() {
		return qcStatement;
	}

	public QcType getQcType() {
		return qcType;
	}

	public boolean isQcStatementPresent() {
		return qcStatementPresent;
	}

	@Override
	public String toIndentString(String currentIndent, boolean indentFirst) throws ParseException {
		StringBuilder b = new StringBuilder();
		String subIndent = currentIndent + "    ";
		String subSubIndent = subIndent + "    ";
		if (indentFirst)
			b.append(currentIndent);
		b.append("{\n");
		for (Object[] policyInfo : policyInfos) {
			b.append(subIndent);
			b.append(((Asn1ObjectId) policyInfo[0]).toString());
			Asn1Object qualifier = (Asn1Object) policyInfo[1];
			if (qualifier != null) {
				b.append(" = ");
				// The qualifier follows " = " on the same line, so its first line gets no indent.
				b.append(qualifier.toIndentString(subSubIndent, false));
			}
			b.append("\n");
		}
		b.append(currentIndent + "}");
		return b.toString();
	}
}
