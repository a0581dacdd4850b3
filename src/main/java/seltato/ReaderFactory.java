/*
 * Picks an EntryReader for a byte array: the signature-data wrapper when forced or detected, else
 * PDF, else CMS, and finally the generic reader; the first match wins.
 */
package seltato;

import java.io.IOException;
import java.text.ParseException;

public class ReaderFactory {
  public static final EntryReader create(byte[] data, String digest, boolean forceSds)
      throws ParseException, IOException {
    if (forceSds || StringUtils.isSignatureData(data, digest)) {
      return new SignatureDataWrapper(data);
    }
    if (StringUtils.isPdf(data)) {
      return new PdfSignatureData(data);
    }
    if (StringUtils.isCms(data)) {
      return new CmsSignatureData(data);
    }
    return new GenericSignatureData(data);
  }
}
