/*
 * Turns a currency, mantissa and exponent into an exact amount, and prints it as a decimal number
 * followed by a currency label from OidUtil.
 */
package seltato;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.StringTokenizer;

public class MonetaryValue extends CertExtension {

    private static final BigInteger MAX_EXPONENT = BigInteger.valueOf(1000);

    private String currency;
    private BigInteger amount;
    private int scale;
    
    
    public MonetaryValue(Asn1ObjectId oid, boolean critical, Asn1Object value) {
        
    	this.oid = oid;
        this.critical = critical;
        this.value = value;
                
        BigInteger mantissa, exponent;
        
        // The value is either a SEQUENCE of currency, mantissa and exponent, or an object whose
        // text form is split on commas, quotes and spaces into those three tokens in the same
        // order.
        if(value instanceof AsnSequence) {
            AsnSequence seq = (AsnSequence) value;
            currency = seq.get(0).toString();
            Asn1Integer curMantissa = (Asn1Integer) seq.get(1);
            Asn1Integer curExponent = (Asn1Integer) seq.get(2);
            mantissa = curMantissa.getValue();
            exponent = curExponent.getValue();
        } else {
        	
        	StringTokenizer st = new StringTokenizer(value.toString(), ",\" ");
        	currency = st.nextToken();
        	mantissa = new BigInteger(st.nextToken());
        	exponent = new BigInteger(st.nextToken());
        }
        // Exponents above 1000 are rejected to bound the size of 10^exponent. A negative exponent
        // is kept as a decimal scale on the mantissa.
        if (exponent.compareTo(MAX_EXPONENT) > 0) {
        	throw new IllegalArgumentException("Exponent of monetary value out of range: " + exponent);
        }
        // For example, mantissa 125 with exponent -2 keeps amount 125 and scale 2, shown as 1.25;
        // mantissa 5 with exponent 3 gives amount 5000 and scale 0.
        if (exponent.signum() < 0) {
        	amount = mantissa;
        	scale = exponent.negate().intValueExact();
        } else {
        	amount = mantissa.multiply(new BigInteger(new byte[] {10}).pow(exponent.intValue()));
        }
    }
    
    
    public String toIndentString(String indent, boolean addIndent) {
    	StringBuilder display = new StringBuilder();
    	if (addIndent) {
    		display.append(indent);
    	}
        display.append(new BigDecimal(amount, scale));
        display.append(" ");
        // The lookup key is the currency prefixed with cur, and the raw currency text is passed as
        // the second argument.
        display.append(OidUtil.lookup("cur" + currency, currency));
        return display.toString();
    }
}
