package seltato;

import java.text.ParseException;

public class Procuration extends CertExtension {

    private DistinguishedName authority;
    private Asn1Object type;
    
	
	public Procuration(Asn1ObjectId oid, boolean critical, Asn1Object value) throws ParseException {
	    
		this.oid = oid;
		this.critical = critical;
		this.value = value;

		// The last element decides the layout. If it is a SEQUENCE, value must hold only that
		// element, and its first entry must be tagged; parsing then descends into it. Any other
		// form is rejected.
		AsnSequence seq = (AsnSequence)value;
		Asn1Object last = seq.get(seq.size() - 1);
		
		if(last instanceof AsnSequence) {
		    int c = 0;
			
		    if(seq.size()==1) {
				AsnSequence as = (AsnSequence) last;
				
				if(as.size()>0 && as.get(0) instanceof Asn1TaggedObject){
					c++;
				}
			}
			if(c==0) {
				throw new ParseException("Certificate extension: ISIS procuration: certRef not implemented",0);
			}
			
			seq = (AsnSequence) last;
			last = seq.get(seq.size() - 1);
		}
		
		// The last element must carry tag 3 and wrap another tagged object; a SEQUENCE there is
		// rejected.
		Asn1TaggedObject tag = (Asn1TaggedObject) last;
		
		if(tag.getTagNumber()!= 3 ){
			throw new ParseException("Certificate extension: ISIS procuration: wrong tag",0);
		}
		
		Asn1Object obj = tag.getObject();
		if(obj instanceof AsnSequence) {
		    throw new ParseException("Certificate extension: ISIS procuration: certRef not implemented",0);
		}
		
		tag = (Asn1TaggedObject)obj;
		// Tag 4 holds the authority Name. It is read first as an explicit SEQUENCE, then as an
		// implicit one (universal tag 16) if the cast fails. Any other tag leaves authority null,
		// and the display string then omits it.
		if(tag.getTagNumber() == 4) {
		    try {
		        authority = new DistinguishedName((AsnSequence)tag.getObject());
		    } catch (ClassCastException e) {
		        Log.debug("Procuration: Trying implicit encoding for Name");
		        authority = new DistinguishedName((AsnSequence)tag.getObject(16));
		    }
			
		}
		
		// The element before the last is read as the type when it carries tag 2. It must be
		// tagged, or the cast throws.
		if(seq.size() > 1) {
	        tag = (Asn1TaggedObject)seq.get(seq.size() - 2);
			if(tag.getTagNumber() == 2) {
				type = tag.getObject();
			}
		}
	}

	
	/**
	 * The authority represented as distinguished name.
	 * @return the authority
	 */
	public DistinguishedName getAuthority() {
		return this.authority;
	}
	
	
	/**
	 * The typeof procuration as string, or null, if not present.
	 * @return the type
	 */
	public String getTypeString() {
		return type != null ? type.toString() : null;
	}
	

	@Override
	public String toIndentString(String indent, boolean addIndent) throws ParseException {
		String indentLess = indent + "    ";
		StringBuilder display = new StringBuilder();
		if (addIndent) {
			display.append(indent);
		}
		display.append("{\n");
		
		if(type != null) {
			display.append(indentLess + "type = " + type.toDisplayString(indentLess, false));
			display.append('\n');
		}
		if(authority != null) {
			display.append(authority.format(indentLess, true) + '\n');
		}
		
		display.append(indent);
		display.append('}');
		return display.toString();
	}
	
}
