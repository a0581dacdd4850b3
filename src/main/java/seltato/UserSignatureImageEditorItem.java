/*
 * Permission item for editing users' signature images, granting user lookup, signature image
 * retrieval and the annotation image list, detail, update and delete methods, including the
 * fixed-image variants.
 */
package seltato;

public class UserSignatureImageEditorItem extends AbstractPermissionItem {

    public UserSignatureImageEditorItem() {
        // isEnabled is not overridden here, so enabling follows whatever AbstractPermissionItem
        // decides, and the serial pair matches UserAdminItem's.
        super("User Signature Image Editor", "50012561", "50012562",
            "welroren.secsignid.rest.v1.SecSignId.getUserList",
            "welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages",
            "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUserSignatureAnnotImageList",
            "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getSignatureAnnotImageDetails",
            "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateUserSignatureAnnotImage",
            "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteUserSignatureAnnotImage",
            "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateFixedUserSignatureAnnotImage",
            "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteFixedUserSignatureAnnotImage");
    }
}
