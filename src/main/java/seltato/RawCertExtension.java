package seltato;

import java.text.ParseException;

/**
 * Certificate extension whose value is kept without further parsing.
 */
public class RawCertExtension extends CertExtension {
	
	
	public RawCertExtension(Asn1ObjectId oid, boolean critical, Asn1Object value) {
		this.oid = oid;
		this.critical = critical;
		this.value = value;	
	}
	
	
	/**
	 * value must be set, because display delegates to it.
	 */
	public String toIndentString(String indent, boolean addIndent) throws ParseException {
		return value.toDisplayString(indent, addIndent);
	}

}
