/*
 * Decodes an extension whose value holds an optional tagged admission authority followed by a
 * sequence of admission entries, and renders them as indented text. The constructor accepts the
 * value either still wrapped in an octet string, which it re-parses, or as an already decoded
 * sequence. It fills admissionAuthority and the admissions array, which toIndentString then reads.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class Admissions extends CertExtension {

    private GeneralName admissionAuthority;
    private Admissions2[] admissions;
    
    
    public Admissions(Asn1ObjectId oid, boolean critical, Asn1Object value) throws ParseException {
        
    	this.oid = oid;
        this.critical = critical;
        this.value = value;

        AsnSequence seq;
        
        // An octet-string value is parsed from its content; an I/O failure is logged and rethrown
        // as a ParseException with offset 0.
        if (value instanceof Asn1OctetString) {
        	try {
                seq = (AsnSequence) Asn1Parser.parse(((Asn1OctetString)value).getContent());
            } catch (IOException ex) {
            	Log.error(ex);
                throw new ParseException(ex.getMessage(),0);
            }
        } else {
            seq = (AsnSequence) value;
        }
        
        // Pattern matching seq struct:
        int i = 0;
        Asn1Object obj = seq.get(i);
        // The authority is optional. Only a leading tagged object is taken as the authority, and
        // in that case the entry sequence is read from index 1 instead of 0.
        if (obj instanceof Asn1TaggedObject) {
        	admissionAuthority = new GeneralName((Asn1TaggedObject) obj);
            i++;
        }
        
        // admission entries
        List admissionsList = new ArrayList();
        AsnSequence seqAdmissions = (AsnSequence) seq.get(i);
        for(int x=0;x<seqAdmissions.size();x++){
            Admissions2 admissions2 = new Admissions2((AsnSequence) seqAdmissions.get(x) );
            admissionsList.add(admissions2);
        }
        admissions = (Admissions2[]) admissionsList.toArray(new Admissions2 [] {} );
    }

    
    public Admissions2[] getAdmissions(){
        return this.admissions;
    }
    
    
    public String toIndentString(String indent, boolean addIndent) throws ParseException {
    	String indentLess = indent + "    ";
    	String indent2Less = indent + "        ";
    	StringBuilder display = new StringBuilder();
    	if (addIndent) {
    		display.append(indent);
    	}
        display.append("{\n");
        if (null!=admissionAuthority) {
        	display.append(indentLess + "admissionAuthority = " + admissionAuthority.toIndentedString(indentLess, false) + "\n");
        }
        // With more than one entry, the entries are wrapped in braces and indented eight spaces. A
        // single entry is indented four spaces with no braces. For example, two entries give a
        // braced block, while one entry prints bare under the label.
        boolean isArray = admissions.length>1;
            display.append(indentLess + "admissions = \n");
            if (isArray) {
            	display.append(indentLess + "{\n");
            }
            for (int i = 0; i < admissions.length; i++) {
                display.append(admissions[i].toDisplayString(isArray ? indent2Less : indentLess, true) + "\n");
            }
            if (isArray) {
            	display.append(indentLess + "}\n");
            }
        display.append(indent + "}");
        return display.toString();
    }
}
