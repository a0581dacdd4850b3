/*
 * Base for signature portal permission items. By default an item is available when the signature
 * portal license flag is set. It also holds a lookup from a web method name to the signature type
 * that grants it, and a helper that reports the group a type is bound to.
 */
package seltato;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public abstract class SignaturePortalSignatureBase extends AbstractPermissionItem {

  /**
   * Builds fresh instances on each call. List order decides which type wins when two types list
   * the same method.
   */
  private static Collection<SignaturePortalSignatureBase> createSignatureTypes() {
    return Arrays.asList(new SignaturePortalRemoteSimpleSignature(),
                         new SignaturePortalRemoteAdvancedSignature(),
                         new SignaturePortalRemoteQualifiedSignature(),
                         new SignaturePortalRemoteDigitalSealSignature(),
                         new SignaturePortalLocalSimpleSignature(),
                         new SignaturePortalLocalAdvancedSignature(),
                         new SignaturePortalLocalQualifiedSignature(),
                         new SignaturePortalLocalDigitalSealSignature(),
                         new SignaturePortalOtherSignature(),
                         new SignaturePortalSignatureVerification(),
                         new SignaturePortalGeneralSignature(),
                         new SignaturePortalSecSignerUsage());
  }

  public static SignaturePortalSignatureBase findByTemplateName(final String templateName_) {
    for (SignaturePortalSignatureBase signatureType : createSignatureTypes()) {
      // The first match in list order is returned; for example, the remote qualified signature
      // method name yields SignaturePortalRemoteQualifiedSignature. The result is null when no
      // listed type has the name.
      if (signatureType.webMethods.contains(templateName_)) {
        return signatureType;
      }
    }
    return null;
  }

  SignaturePortalSignatureBase(final String key_, final String viewRightId_,
                               final String featureId_, final String... webMethods_) {
    super(key_, viewRightId_, featureId_, webMethods_);
  }

  /** The group the signature type is bound to, null while it is bound to none. */
  public Long getUserGroupId() {
    // Reads from the current request context; when several group IDs come back, only the first is
    // used.
    List<Long> groupIds = getGroupIds(RequestContext.getCurrent());
    return groupIds.isEmpty() ? null : groupIds.get(0);
  }

  @Override
  protected boolean isAvailable(final RequestContext requestContext_) {
    return requestContext_.getLicense().isSignaturePortalEnabled();
  }
}
