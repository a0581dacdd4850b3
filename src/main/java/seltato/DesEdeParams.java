package seltato;

/**
 * The PBKDF1 parameters of password based DES (PKCS#5 pbeWithMD5AndDES-CBC): MD5, and 16 octets that give the DES key
 * and the initialization vector.
 */
public class DesEdeParams {

    public String getHashName() {
        return "MD5";
    }

    public int getLength() {
        return 16;
    }
}
