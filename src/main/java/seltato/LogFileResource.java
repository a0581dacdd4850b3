package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A log file to download, read from its stream. Zipped, it is sent as a ZIP archive that holds the
 * file under its name.
 */
public class LogFileResource extends HttpResponse {

  private byte[] zipped;

  /**
   * @param in the file's content, read to its end and closed
   * @param size the file's size, as far as it is known
   */
  public LogFileResource(InputStream in, long size, String charset, String name, String contentType) throws IOException {
    super(readAll(in, size), 0L, charset, name, contentType != null ? contentType : "text/plain", null);
  }

  /** Whether the file is sent as a ZIP archive. */
  public void setZipped(boolean zip) throws IOException {
    if (!zip) {
      zipped = null;
      return;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zos = new ZipOutputStream(out)) {
      zos.putNextEntry(new ZipEntry(super.getName()));
      zos.write(super.getData());
      zos.closeEntry();
    }
    zipped = out.toByteArray();
  }

  @Override
  public byte[] getData() { return zipped != null ? zipped : super.getData(); }

  @Override
  public byte[] getContent() { return getData(); }

  @Override
  public String getName() { return zipped != null ? super.getName() + ".zip" : super.getName(); }

  @Override
  public String getMimeType() { return zipped != null ? "application/zip" : super.getMimeType(); }

  private static byte[] readAll(InputStream in, long size) throws IOException {
    try (InputStream stream = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(Math.max(size, 0), Integer.MAX_VALUE - 8));
      stream.transferTo(out);
      return out.toByteArray();
    }
  }
}
