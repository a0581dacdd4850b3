/*
 * Declares twelve shared 32-byte tables as interface constants that any implementing or importing
 * class reads by name.
 */
package seltato;

/**
 * All 12 D-Trust card key tables
 */
public interface DTrustKeyTables {

    /**
     * Interface fields are implicitly public static final, so each array reference is fixed, but
     * its bytes stay writable by any code.
     */
    byte[] keyTable1 = new byte[32];

    byte[] keyTable2 = new byte[32];

    byte[] keyTable3 = new byte[32];

    byte[] keyTable4 = new byte[32];

    byte[] keyTable5 = new byte[32];

    byte[] keyTable6 = new byte[32];

    byte[] keyTable7 = new byte[32];

    byte[] keyTable8 = new byte[32];

    byte[] keyTable9 = new byte[32];

    byte[] keyTable10 = new byte[32];

    byte[] keyTable11 = new byte[32];

    byte[] keyTable12 = new byte[32];

}
