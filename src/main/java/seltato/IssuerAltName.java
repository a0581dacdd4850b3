package seltato;

import java.text.ParseException;

/**
 * Issuer alternative names (RFC 5280 4.2.1.7): a sequence of general names, read as the subject's.
 */
public class IssuerAltName extends SubjectAltName {

    public IssuerAltName(Asn1ObjectId oid, boolean critical, Asn1Object value) throws ParseException {
        super(oid, critical, value);
    }
}
