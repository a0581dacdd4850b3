/*
 * Triple DES chain for 8-byte blocks: processBlock feeds the whole input through firstDes,
 * secondDes and thirdDes in that order. encrypt and decrypt return the result in a new 8-byte
 * array.
 */
package seltato;

public class TripleDesEngine
    extends BlockCipher {
  private DesCipher firstDes = new DesCipher();
  private DesCipher secondDes = new DesCipher();
  private DesCipher thirdDes = new DesCipher();
  private short mode;


  protected int processBlock(byte[] in, byte[] out, int outOff) {
    byte[] blockTemp = new byte[in.length];
    this.firstDes.processBlock(in, 0, in.length, blockTemp, 0);

    byte[] blockTemp1 = new byte[in.length];
    this.secondDes.processBlock(blockTemp, 0, blockTemp.length, blockTemp1, 0);

    return this.thirdDes.processBlock(blockTemp1, 0, blockTemp1.length, out, outOff);
  }


  @Override
  public int getBlockSize() {
    return 8;
  }


  /**
   * Throws only when mode is 2; decrypt throws only when mode is 1.
   */
  @Override
  public byte[] encrypt(byte[] clearData) {
    if (this.mode == 2) {
      throw new RuntimeException("3DES in decrypt mode");
    }

    byte[] ciphertext = new byte[8];
    processBlock(clearData, ciphertext, 0);
    return ciphertext;
  }


  @Override
  public byte[] decrypt(byte[] ciphertext) {
    if (this.mode == 1) {
      throw new RuntimeException("3DES in encrypt mode");
    }

    byte[] clearData = new byte[8];
    processBlock(ciphertext, clearData, 0);
    return clearData;
  }
}
