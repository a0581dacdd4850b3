package seltato;

import welroren.secpki.api.SecPKIRequest;

/**
 * Base class for all SecPKI Web Service requests.
 */
public abstract class SecPKIRequestBase extends SecPKIRequest
{
  /**
   * Fixed value so serialized instances stay compatible while this class is unchanged.
   */
  private static final long serialVersionUID = 100005L;
}
