/*
 * Supplies DomainParams with an identifier string and three stored numbers P, Q and G. They are
 * kept as hex text and parsed base 16 each time an instance is built, so every constructor call
 * costs three BigInteger parses.
 */
package seltato;

import java.math.BigInteger;

/**
 * The 2048-bit MODP group with a 224-bit prime order subgroup (RFC 5114, 2.2).
 */
public class DhGroup2048Q224 extends DomainParams {

    /**
     * Eight pieces of 64 hex digits make 512 digits, or 2048 bits. A digit lost or doubled at a
     * line break changes the number without any error.
     */
    private static final String P =
            "ad107e1e9123a9d0d660faa79559c51fa20d64e5683b9fd1b54b1597b61d0a75"
            + "e6fa141df95a56dbaf9a3c407ba1df15eb3d688a309c180e1de6b85a1274a0a6"
            + "6d3f8152ad6ac2129037c9edefda4df8d91e8fef55b7394b7ad5b7d0b6c12207"
            + "c9f98d11ed34dbf6c6ba0b2c8bbc27be6a00e0a0b9c49708b3bf8a3170918836"
            + "81286130bc8985db1602e714415d9330278273c7de31efdc7310f7121fd5a074"
            + "15987d9adc0a486dcdf93acc44328387315d75e198c641a480cd86a1b9e587e8"
            + "be60e69cc928b2b9c52172e413042e9b23f10b0e16e79763c9b53dcf4ba80a29"
            + "e3fb73c16b8e75b97ef363e2ffa31f71cf9de5384e71b81c0ac4dffe0c10e64f";
    /**
     * 56 hex digits with a leading 8, so Q has exactly 224 bits.
     */
    private static final String Q =
            "801c0d34c58d93fe997177101f80535a4738cebcbf389a99b36371eb";
    /**
     * G has the same 512-digit layout as P, so the same care is needed at each line break.
     */
    private static final String G =
            "ac4032ef4f2d9ae39df30b5c8ffdac506cdebe7b89998caf74866a08cfe4ffe3"
            + "a6824a4e10b9a6f0dd921f01a70c4afaab739d7700c29f52c57db17c620a8652"
            + "be5e9001a8d66ad7c17669101999024af4d027275ac1348bb8a762d0521bc98a"
            + "e247150422ea1ed409939d54da7460cdb5f6c6b250717cbef180eb34118e98d1"
            + "19529a45d6f834566e3025e316a330efbb77a86f0c1ab15b051ae3d428c8f8ac"
            + "b70a8137150b8eeb10e183edd19963ddd9e263e4770589ef6aa21e7f5f2ff381"
            + "b539cce3409d13cd566afbb48d6c019181e1bcfe94b30269edfe72fe9b6aa4bd"
            + "7b5a0f1c71cfff4c19c418e1f6ec017981bc087f2a7065b384b890d3191f2bfa";

    public DhGroup2048Q224() {
        super("1.2.840.10046.2.1", new BigInteger(P, 16), new BigInteger(Q, 16), new BigInteger(G, 16));
    }
}
