/*
 * Wraps an extension whose value must be an ASNGeneralizedTime, cast in the constructor, and
 * displays it through its toString.
 */
package seltato;

public class OpaqueCertExtension extends CertExtension {

     private ASNGeneralizedTime content;

     public OpaqueCertExtension(Asn1ObjectId oid, boolean critical, Asn1Object value) {

         this.oid = oid;
         this.critical = critical;
         this.value = value;
         this.content = (ASNGeneralizedTime)value;
     }


     public String toIndentString(String indent, boolean addIndent) {
     	StringBuilder display = new StringBuilder();
     	if (addIndent) {
     		display.append(indent);
     	}
         display.append(content.toString());
         return display.toString();
     }
}
