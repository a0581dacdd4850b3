/*
 * Triple DES on 8-byte blocks built from three DesCipher stages. A 24-byte key is split into three
 * 8-byte keys, and initEncrypt or initDecrypt keys the stages and sets the mode that encrypt and
 * decrypt check.
 */
package seltato;

public class TripleDesCipher
    extends BlockCipher {
  private DesCipher firstDes = new DesCipher();
  private DesCipher secondDes = new DesCipher();
  private DesCipher thirdDes = new DesCipher();
  private short mode;

  /**
   * Runs encrypt with key 1, decrypt with key 2, then encrypt with key 3; mode becomes 1.
   */
  public void initEncrypt(byte[] userKey)
      throws CipherKeyException {
    byte[] userKey1 = extractKey(userKey, 0);
    byte[] userKey2 = extractKey(userKey, 1);
    byte[] userKey3 = extractKey(userKey, 2);
    this.firstDes.initEncrypt(userKey1);
    this.secondDes.initDecrypt(userKey2);
    this.thirdDes.initEncrypt(userKey3);

    this.mode = 1;
  }

  /**
   * Undoes encryption by running the stages in reverse: decrypt with key 3, encrypt with key 2,
   * decrypt with key 1; mode becomes 2.
   */
  public void initDecrypt(byte[] userKey)
      throws CipherKeyException {
    byte[] userKey1 = extractKey(userKey, 0);
    byte[] userKey2 = extractKey(userKey, 1);
    byte[] userKey3 = extractKey(userKey, 2);
    this.firstDes.initDecrypt(userKey3);
    this.secondDes.initEncrypt(userKey2);
    this.thirdDes.initDecrypt(userKey1);

    this.mode = 2;
  }

  /**
   * Passes the whole input array through the three stages, each writing into a fresh buffer the
   * size of the input.
   */
  protected int processBlock(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
    byte[] blockTemp = new byte[in.length];
    this.firstDes.processBlock(in, 0, in.length, blockTemp, 0);

    byte[] blockTemp1 = new byte[in.length];
    this.secondDes.processBlock(blockTemp, 0, blockTemp.length, blockTemp1, 0);

    return this.thirdDes.processBlock(blockTemp1, 0, blockTemp1.length, out, outOff);
  }

  /**
   * Returns the 8 bytes that start at 8 * start, e.g. start 2 gives bytes 16 to 23. Each call
   * rejects a null key and any key that is not exactly 24 bytes long.
   */
  private static byte[] extractKey(byte[] key, int start)
      throws CipherKeyException {
    if (key == null) {
      throw new CipherKeyException("TripDes: Null user key");
    } else if (key.length != 24) {
      throw new CipherKeyException("TripDes: Invalid user key length");
    }

    byte[] singleKey = new byte[8];
    System.arraycopy(key, 8 * start, singleKey, 0, 8);

    return singleKey;
  }


  @Override
  public int getBlockSize() {
    return 8;
  }


  /**
   * Rejects only mode 2 and returns a new 8-byte array; decrypt likewise rejects only mode 1.
   */
  @Override
  public byte[] encrypt(byte[] clearData) {
    if (this.mode == 2) {
      throw new RuntimeException("3DES in decrypt mode");
    }

    byte[] ciphertext = new byte[8];
    processBlock(clearData, 0, clearData.length, ciphertext, 0);
    return ciphertext;
  }


  @Override
  public byte[] decrypt(byte[] ciphertext) {
    if (this.mode == 1) {
      throw new RuntimeException("3DES in encrypt mode");
    }

    byte[] clearData = new byte[8];
    processBlock(ciphertext, 0, ciphertext.length, clearData, 0);
    return clearData;
  }
}
