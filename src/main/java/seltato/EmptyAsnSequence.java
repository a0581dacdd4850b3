/*
 * Adds no fields or overrides; its parent request does all encoding and parsing.
 */
package seltato;

public class EmptyAsnSequence extends AbstractSecSignIdRequest {

  public EmptyAsnSequence(int aTag, int aContext)
  {
    super(aTag, aContext);
  }
}
