package seltato;

/**
 * Marks the values that have an ASN.1 encoding: the {@link Asn1Object} types and the structures built from them.
 */
public interface Asn1Encodable {
}
