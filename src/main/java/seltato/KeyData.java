/*
 * Holds a key together with a two-level array of byte segments, returning both arrays as stored.
 */
package seltato;

public class KeyData {
  private byte[] key;
  private byte[][] segments;

  public KeyData(byte[] key, byte[][] segments) {
    this.key = key;
    this.segments = segments;
  }

  public byte[] getKey() {
    return this.key;
  }

  public byte[][] getSegments() {
    return this.segments;
  }
}
