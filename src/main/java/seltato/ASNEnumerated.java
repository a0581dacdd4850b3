/*
 * Wraps an integer value as an ASN.1 ENUMERATED by reusing Asn1Integer with tag 10.
 */
package seltato;

import java.math.BigInteger;

/**
 * An ASN.1 ENUMERATED.
 */
public class ASNEnumerated extends Asn1Integer {

    public ASNEnumerated(BigInteger value) {
        super(value.toByteArray(), 10);
    }

    ASNEnumerated(byte[] content) {
        super(content, 10);
    }
}
