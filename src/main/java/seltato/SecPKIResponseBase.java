package seltato;

import welroren.secpki.api.SecPKIResponse;

/**
 * Base class for all SecPKI Web Service responses.
 */
public abstract class SecPKIResponseBase extends SecPKIResponse
{
  private static final long serialVersionUID = 100004L;

  protected SecPKIResponseBase()
   {
   }

  /**
   * Lets subclasses pass an error code and message through to SecPKIResponse.
   */
  protected SecPKIResponseBase(int errorCode, String errorMessage)
   {
    super(errorCode, errorMessage);
   }
}
