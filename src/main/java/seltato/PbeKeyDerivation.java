package seltato;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Derives keys and initialization vectors from a password as PKCS#12 (RFC 7292, appendix B) does.
 */
public final class PbeKeyDerivation {

    private CertificateParser[] certificates;
    private CertificateParser[] authCertificates;

    private PbeKeyDerivation() {
    }

    /**
     * Opens a PKCS#12 container with the password and reads its certificates.
     *
     * @throws ServiceException if the container cannot be opened with the password
     */
    public PbeKeyDerivation(java.io.InputStream pkcs12, String password) throws ServiceException {
        java.util.List<CertificateParser> plain = new java.util.ArrayList<>();
        java.util.List<CertificateParser> auth = new java.util.ArrayList<>();
        try {
            java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
            store.load(pkcs12, password == null ? null : password.toCharArray());
            for (String alias : java.util.Collections.list(store.aliases())) {
                if (store.isKeyEntry(alias)) {
                    for (java.security.cert.Certificate cert : store.getCertificateChain(alias)) {
                        auth.add(new CertificateParser(cert.getEncoded()));
                    }
                } else {
                    plain.add(new CertificateParser(store.getCertificate(alias).getEncoded()));
                }
            }
        } catch (Exception e) {
            throw new ServiceException("Cannot open the PKCS#12 container: " + e.getMessage(), e);
        }
        certificates = plain.isEmpty() ? null : plain.toArray(new CertificateParser[0]);
        authCertificates = auth.isEmpty() ? null : auth.toArray(new CertificateParser[0]);
    }

    /** The certificates of the container that belong to no key, or null when there are none. */
    public CertificateParser[] getCertificates() {
        return certificates;
    }

    /** The certificates of the container's keys, each key's certificate before its chain, or null when there are none. */
    public CertificateParser[] getAuthCertificates() {
        return authCertificates;
    }

    /**
     * Returns the password as a BMPString with two zero octets at its end, empty for null.
     */
    public static byte[] passwordToBytes(String password) {
        if (password == null) {
            return new byte[0];
        }
        return Arrays.copyOf(password.getBytes(StandardCharsets.UTF_16BE), 2 * password.length() + 2);
    }

    /**
     * @param id 1 for key material, 2 for an initialization vector, 3 for a MAC key
     * @param length the number of octets to derive
     */
    public static byte[] deriveKey(byte[] password, byte id, byte[] salt, int iterations, HashAlgorithm hash, int length) {
        int u = hash.getDigestLength();
        int v = u > 32 ? 128 : 64;
        byte[] d = new byte[v];
        Arrays.fill(d, id);
        byte[] s = repeat(salt, v);
        byte[] p = repeat(password, v);
        byte[] i = new byte[s.length + p.length];
        System.arraycopy(s, 0, i, 0, s.length);
        System.arraycopy(p, 0, i, s.length, p.length);
        byte[] result = new byte[length];
        for (int done = 0; done < length; done += u) {
            hash.reset();
            hash.update(d);
            hash.update(i);
            byte[] a = hash.digest();
            for (int r = 1; r < iterations; r++) {
                hash.reset();
                hash.update(a);
                a = hash.digest();
            }
            System.arraycopy(a, 0, result, done, Math.min(u, length - done));
            byte[] b = repeat(a, v);
            for (int j = 0; j < i.length; j += v) {
                int carry = 1;
                for (int k = v - 1; k >= 0; k--) {
                    int sum = (i[j + k] & 0xff) + (b[k] & 0xff) + carry;
                    i[j + k] = (byte) sum;
                    carry = sum >>> 8;
                }
            }
        }
        return result;
    }

    /**
     * Repeats data to the next multiple of v octets; empty data stay empty.
     */
    private static byte[] repeat(byte[] data, int v) {
        if (data == null || data.length == 0) {
            return new byte[0];
        }
        byte[] out = new byte[v * ((data.length + v - 1) / v)];
        for (int k = 0; k < out.length; k++) {
            out[k] = data[k % data.length];
        }
        return out;
    }
}
