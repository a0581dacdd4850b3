package seltato;

import java.math.BigInteger;

/**
 * An ASN.1 ENUMERATED of a small value, as LDAP writes its result codes, scopes, alias modes and
 * modify operations.
 */
public class AsnSmallInteger extends ASNEnumerated {

    public AsnSmallInteger(Integer value) {
        super(BigInteger.valueOf(value.longValue()));
    }

    public AsnSmallInteger(BigInteger value) {
        super(value);
    }
}
