/*
 * Decodes a tagged choice into exactly one of a minimum age, a full-age flag with a country, or a
 * date, and prints whichever was set.
 */
package seltato;

import java.text.ParseException;
import java.util.Date;

public class MajorityDeclaration extends CertExtension {

    private int minimumAge = -1;
    private boolean fullAge = true;
    private String country;
    private Date date;

    
    public MajorityDeclaration(Asn1ObjectId oid, boolean critical, Asn1Object value) throws ParseException {
        
    	this.oid = oid;
        this.critical = critical;
        this.value = value;
        
        Asn1TaggedObject t = (Asn1TaggedObject)value;
        
        // Each alternative is read with the universal tag of its type: 2 for INTEGER, 16 for
        // SEQUENCE and 24 for GeneralizedTime. An unknown tag throws, with the tag number as the
        // error offset.
        switch(t.getTagNumber()) {
        case 0:
        	minimumAge = ((Asn1Integer)t.getObject(2)).getValue().intValue();
        	break;
        case 1:
        	AsnSequence seq = (AsnSequence) t.getObject(16);
        	int index = 0;
        	// The boolean is optional: with a single element, only the country is read and fullAge
        	// stays true.
        	if(seq.size()>1){
        		fullAge = ((AsnBoolean)seq.get(index++)).getValue();
        	}
        	country = seq.get(index).toString();
        	break;
        case 2:
        	date = ((ASNGeneralizedTime) t.getObject(24)).getDate();
        	break;
        default:
        	throw new ParseException("unknown tag in decl. major.",t.getTagNumber());
        }
        	
    }

    
    public String toIndentString(String indent, boolean addIndent) {
        
       	StringBuilder display = new StringBuilder();
        if (addIndent) {
    		display.append(indent);
    	}
   	    // minimumAge starts at -1, so a value of 0 or more marks the age alternative.
   	    if(minimumAge>=0) {
        	display.append("not younger than " + minimumAge);
    	} else if(country!=null) {
    		if(!fullAge) {
    			display.append("NOT ");
    		}
        	display.append("full age at country " + country);
    	} else if (date!=null) {
    		display.append(date);
    	}
   	    return display.toString();
    }
}
