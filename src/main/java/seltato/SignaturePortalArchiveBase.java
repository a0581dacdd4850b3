/*
 * Base for archive permission items: each needs both the signature portal flag and the archive
 * flag, tightening the parent check that needs only the portal flag.
 */
package seltato;

public abstract class SignaturePortalArchiveBase extends SignaturePortalSignatureBase {

  SignaturePortalArchiveBase(final String key_, final String viewRightId_,
                             final String featureId_, final String... webMethods_) {
    super(key_, viewRightId_, featureId_, webMethods_);
  }

  @Override
  protected boolean isAvailable(final RequestContext requestContext_) {
    return requestContext_.getLicense().isSignaturePortalEnabled() && requestContext_.getLicense().isSignaturePortalArchiveEnabled();
  }
}
