/*
 * Extends ArchiveTimeStampChain, inheriting its per-position time stamp verification and cached
 * leaf lookup. It reports its insert position from its own field and provides no encoding of its
 * own.
 */
package seltato;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Chain that cannot be written out: encode and describe always throw, and both lengths are
 * 0.
 */
public class SecPkiTimeStampChain extends ArchiveTimeStampChain {

  @Override
  public Integer getInsertPosition() {
    return insertPosition;
  }
  
  @Override
  public void encode(OutputStream os) throws IOException {
    throw new IOException("HashTreeFromSecPKI.getEncoded() not implemented.");
  }

  @Override
  public long getEncodedLength() {
    return 0;
  }

  @Override
  public long getLength() {
    return 0;
  }

  @Override
  public String toIndentString(String filler, boolean all) throws ParseException {
    throw new ParseException("HashTreeFromSecPKI.toString() not implemented.", 0);
  }

  private Integer insertPosition;
}
