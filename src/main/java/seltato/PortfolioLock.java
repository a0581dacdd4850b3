package seltato;

/**
 * A portfolio of the signature portal that a user holds locked while editing it; kept in the
 * session as "signaturePortalPortfolioLock" until the user leaves the editors.
 */
public class PortfolioLock {

  private final Long portfolioId;
  private final Long lockedByUserId;

  public PortfolioLock(Long portfolioId, Long lockedByUserId) {
    this.portfolioId = portfolioId;
    this.lockedByUserId = lockedByUserId;
  }

  /** The user who holds the lock. */
  public Long getLockedByUserId() { return lockedByUserId; }
}
