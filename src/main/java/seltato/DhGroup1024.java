/*
 * Supplies DomainParams with an identifier string and three numbers P, Q and G. Each is stored as
 * hex digits and parsed base 16 whenever an instance is built.
 */
package seltato;

import java.math.BigInteger;

/**
 * The 1024-bit MODP group with a 160-bit prime order subgroup (RFC 5114, 2.1).
 */
public class DhGroup1024 extends DomainParams {

    /**
     * Four pieces of 64 hex digits are joined at compile time into 256 digits, or 1024 bits.
     */
    private static final String P =
            "b10b8f96a080e01dde92de5eae5d54ec52c99fbcfb06a3c69a6a9dca52d23b61"
            + "6073e28675a23d189838ef1e2ee652c013ecb4aea906112324975c3cd49b83bf"
            + "accbdd7d90c4bd7098488e9c219a73724effd6fae5644738faa31a4ff55bccc0"
            + "a151af5f0dc8b4bd45bf37df365c1a65e68cfda76d4da708df1fb2bc2e4a4371";
    /**
     * 40 hex digits, or 160 bits.
     */
    private static final String Q =
            "f518aa8781a8df278aba4e7d64b7cb9d49462353";
    private static final String G =
            "a4d1cbd5c3fd34126765a442efb99905f8104dd258ac507fd6406cff14266d31"
            + "266fea1e5c41564b777e690f5504f213160217b4b01b886a5e91547f9e2749f4"
            + "d7fbd7d3b9a92ee1909d0d2263f80a76a6a24c087a091f531dbf0a0169b6a28a"
            + "d662a4d18e73afa32d779d5918d08bc8858f4dcef97c2a24855e6eeb22b3b2e5";

    public DhGroup1024() {
        super("1.2.840.10046.2.1", new BigInteger(P, 16), new BigInteger(Q, 16), new BigInteger(G, 16));
    }
}
