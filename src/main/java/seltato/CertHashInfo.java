/*
 * Holds a hash algorithm identifier and a certificate hash as the value of the CERT_HASH_INFO
 * extension. It is either built from those two parts or read from a decoded SEQUENCE {
 * AlgorithmIdentifier, OCTET STRING }. Both paths keep the fields and the value sequence in step,
 * and toIndentString prints the algorithm and the hash in hex.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

public class CertHashInfo extends CertExtension {

	private AlgorithmIdentifier hashAlgorithm;
    private byte[] certificateHash;
	
	
	/**
	 * The provided <code>certificateHash</code> is expected to have the
	 * length of the hash function. No padding will be applied to the
	 * certificate hash.
	 * 
	 * @param hashAlgorithm
	 * @param certificateHash
	 */
	public CertHashInfo(
	        AlgorithmIdentifier hashAlgorithm,
	        byte[] certificateHash)
	{
	    this.hashAlgorithm = hashAlgorithm;
	    this.certificateHash = certificateHash;
	    
		// The OID is copied from the constant, and the extension is always non-critical when built
		// this way. The value sequence matches the layout that the parsing constructor reads.
		oid = Asn1ObjectId.copyOf(Asn1ObjectId.CERT_HASH_INFO);
		critical = false;

		AsnSequence seq = new AsnSequence(true);
		seq.add(hashAlgorithm);
		seq.add(new Asn1OctetString(certificateHash));
		value = seq;
	}


	public CertHashInfo(Asn1ObjectId oid, boolean critical, Asn1Object value) 
	throws ParseException, IOException {
		this.oid = oid;
		this.critical = critical;
		this.value = value;
		
		AsnSequence seq = (AsnSequence)value;
        this.hashAlgorithm = new AlgorithmIdentifier((AsnSequence)seq.get(0));
        this.certificateHash = ((Asn1OctetString)seq.get(1)).getDerBytes();
	}

	
    public AlgorithmIdentifier getHashAlgorithm() {
        return this.hashAlgorithm;
    }
    
    public byte[] getCertificateHash() {
        return this.certificateHash;
    }

	@Override
	public String toIndentString(String indent, boolean addIndent) throws ParseException {
		String indentOne = indent + "    ";
		String indentTwo = indent + "        ";
		StringBuilder display = new StringBuilder();
		if (addIndent) {
			display.append(indent);
		}
		display.append("{\n");
		display.append(indentOne + "hashAlgorithm = \n" + hashAlgorithm.toDisplayString(indentOne, true) + '\n');
		// The hash is printed as hex bytes separated by spaces on its own line, indented one level
		// deeper than its label.
		display.append(indentOne + "certificateHash = \n" + indentTwo + HexEncoder.toHexString(certificateHash, ' ') + '\n');
		display.append(indent + "}");
		return display.toString();
	}

}
