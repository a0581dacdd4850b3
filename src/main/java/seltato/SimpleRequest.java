package seltato;

/**
 * A simple request message without additional attributes.
 */
public class SimpleRequest extends ClientVersionInfoSequence
{
  /**
   * Carries only the fields handled by ClientVersionInfoSequence.
   */
  public SimpleRequest(int prefix, int tag)
   {
    super(prefix, tag);
   }
}
