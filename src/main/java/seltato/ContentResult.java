package seltato;

/**
 * Holds content as a byte[] together with a flag.
 */
class ContentResult {

  /**
   * The content.
   */
  byte[] content;

  /**
   * The flag belonging to the content.
   */
  boolean flag;

  /**
   * Constructor.
   * 
   * @param content
   *          the Content.
   * @param flag
   *          the flag belonging to the content.
   */
  ContentResult(final byte[] content, final boolean flag) {
    // The array is stored as passed, not copied, so later changes by the caller show up in
    // getContent.
    this.content = content;
    this.flag = flag;
  }

  /**
   * @return the Content.
   */
  public byte[] getContent() {
    return content;
  }

  /**
   * @return the flag belonging to the content.
   */
  public boolean isFlagged() {
    return flag;
  }
}
