/*
 * Wraps an extension whose value must be an ASNGeneralizedTime and keeps its date; any other value
 * type throws ClassCastException in the constructor.
 */
package seltato;

import java.text.DateFormat;
import java.util.Date;

public class DateCertExtension extends CertExtension {

    private Date date;

    
    public DateCertExtension(Asn1ObjectId oid, boolean critical, Asn1Object value) {
        this.oid = oid;
        this.critical = critical;
        this.value = value;
        this.date = ((ASNGeneralizedTime)value).getDate();
    }

    
	/**
	 * The date of the extension.
	 * @return the date
	 */
	public Date getDate() {
		return this.date;
	}

    
    public String toIndentString(String indent, boolean addIndent) {
    	StringBuilder display = new StringBuilder();
    	if (addIndent) {
    		display.append(indent);
    	}
        // Formats with DateFormat.getInstance(), so the text follows the default locale's short
        // date and time style.
        display.append(DateFormat.getInstance().format(date));
        return display.toString();
    }
}
