/*
 * Permission item that bundles the signature portal REST methods for templates, workflows,
 * portfolios, workflow steps, documents, metadata, signature positions, archives and signature
 * images, plus one remote signature account method and two app server workflow methods. It can
 * become available through the portal license or through the portal add-on alone, and the add-on
 * also contributes one named pin.
 */
package seltato;

import java.util.Collections;
import java.util.List;

import welroren.pintan.bo.Pin;

public class SignaturePortalApi extends SignaturePortalSignatureBase {

  public SignaturePortalApi() {
    // The key, view right ID and feature ID come first, followed by the web method names this item
    // grants. The four SPArchive.Portfolio methods also appear in
    // SignaturePortalArchiveMaintainer, so either item covers them. This type is not in the list
    // that findByTemplateName searches, so a name listed here resolves there only if one of those
    // types lists it too.
    super("SignaturePortalApi", "50012581", "50012582",
          "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList",
          "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails",
          "welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate",
          "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate",
          "welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getWorkflowList",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getWorkflowDetails",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.updateWorkflow",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.deleteWorkflow",
          "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList",
          "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioDetails",
          "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioVerificationResults",
          "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioProcessResults",
          "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.createPortfolio",
          "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.updatePortfolio",
          "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.deletePortfolio",
          "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.addBackPortfolio",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepList",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepDetails",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.createWorkflowStepPortfolio",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.updateWorkflowStepPortfolio",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.deleteWorkflowStepPortfolio",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.createWorkflowPortfolioDocument",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.updateWorkflowPortfolioDocument",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.deleteWorkflowPortfolioDocument",
          "welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataList",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.editWorkflow",
          "welroren.secsignid.rest.signatureportal.v1.SPPortfolio.processPortfolio",
          "welroren.secsignid.rest.signatureportal.v1.SPPortfolioStatus.getPortfolioStatus",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getResult",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplate",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.getTemplateList",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.createTemplate",
          "welroren.secsignid.rest.signatureportal.v1.SPWorkflowSigPos.deleteTemplate",
          "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.createPortfolioArchive",
          "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.getPortfolioArchive",
          "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.updatePortfolioArchiveProcessedStatus",
          "welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.makePortfolioArchiveAvailable",
          "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUserSignatureAnnotImageList",
          "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getSignatureAnnotImageDetails",
          "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateUserSignatureAnnotImage",
          "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteUserSignatureAnnotImage",
          "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateFixedUserSignatureAnnotImage",
          "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteFixedUserSignatureAnnotImage",
          "welroren.secsignid.rest.v1.RemoteSignatureAccount.deleteRemoteSignatureAccounts",
          "welroren.secappserver.pki.SignaturePortalSecAppServer.startSignaturePortalWorkflow",
          "welroren.secappserver.pki.SignaturePortalSecAppServer.getSignaturePortalWorkflow");
  }

  @Override
  protected boolean isAvailable(RequestContext requestContext_) {
    // Widens the base check: true when the signature portal license flag is set or, failing that,
    // when the add-on flag alone is set, so an add-on-only license still reaches these methods.
    return super.isAvailable(requestContext_) || requestContext_.getLicense().isSignaturePortalAddonEnabled();
  }

  @Override
  protected List<Pin> getPins(RequestContext requestContext_) {
    // The pin follows the add-on flag, not the portal license: with the portal license but no
    // add-on this returns an empty list.
    if (requestContext_.getLicense().isSignaturePortalAddonEnabled()) {
      Pin addOnPin = new Pin();
      // The name SIGNATURE_PORTAL_ADDON identifies the pin; its value is a fixed string held in
      // code.
      addOnPin.setName("SIGNATURE_PORTAL_ADDON");
      addOnPin.setValue("K7[QFqi7OmvLXcaFI4*]gs3IA(6B");

      // A single-element list built through CollectionHelpers.toMutableList.
      return CollectionHelpers.toMutableList(addOnPin);
    }
    // Collections.emptyList is immutable, so callers must not add to the result in this case.
    return Collections.emptyList();
  }

}
