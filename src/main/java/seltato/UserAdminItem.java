/*
 * Permission item for user administration whose permission list is the inherited base names
 * followed by a fixed set of REST method names covering user lists and details, SecSignID profile
 * and credential updates, external identifiers, group membership, signature annotation images and
 * profile and user configuration reads. The combined array is built once when the class is
 * initialised and is then handed to the superclass constructor along with the item's name and two
 * serials.
 */
package seltato;

import java.util.Arrays;
import java.util.stream.Stream;

public class UserAdminItem extends AbstractPermissionItem {
    /**
     * Stream.concat keeps order, so the base names come first and the added names follow in the
     * order written, with no removal of names that appear in both parts. basePermissionNames is
     * not declared here and is read in a static initialiser, so it is a static field inherited
     * from a superclass, which Java initialises before this class.
     */
    private static final String[] permissionNames =
            Stream.concat(
                Arrays.stream(basePermissionNames),
                Arrays.stream(
                    new String[] {
                        "welroren.secsignid.rest.v1.User.getUserList",
                        "welroren.secsignid.rest.v1.User.getUserDetails",
                        "welroren.secsignid.rest.v1.User.updateUserStatus",
                        "welroren.secsignid.rest.v1.User.updateUserRole",
                        "welroren.secsignid.rest.v1.User.deleteUser",
                        "welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus",
                        "welroren.secsignid.rest.v1.SecSignId.deleteSecSignId",
                        "welroren.secsignid.rest.v1.SecSignId.updateUserRole",
                        "welroren.secsignid.rest.v1.SecSignId.updateUserStatus",
                        "welroren.secsignid.rest.v1.SecSignId.updateUserPersonData",
                        "welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData",
                        "welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber",
                        "welroren.secsignid.rest.v1.SecSignId.updateSoftKeyForSecSignID",
                        "welroren.secsignid.rest.v1.SecSignId.updateUserPassword",
                        "welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified",
                        "welroren.secsignid.rest.v1.SecSignId.updateLoginType",
                        "welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData",
                        "welroren.secsignid.rest.v1.SecSignId.updateBBSAndResetPwd",
                        "welroren.secsignid.rest.v1.SecSignId.enableRestoration",
                        "welroren.secsignid.rest.v1.SecSignId.updateMobileDevices",
                        "welroren.secsignid.rest.v1.SecSignId.updateExtLoginName",
                        "welroren.secsignid.rest.v1.SecSignId.updateExtGUID",
                        "welroren.secsignid.rest.v1.SecSignId.updateExtPersonId",
                        "welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId",
                        "welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth",
                        "welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber",
                        "welroren.secsignid.rest.v1.SecSignId.updateExtData",
                        "welroren.secsignid.rest.v1.SecSignId.updateTotpSecret",
                        "welroren.secsignid.rest.v1.UserGroup.updateUserGroupUsers",
                        "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUserSignatureAnnotImageList",
                        "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getSignatureAnnotImageDetails",
                        "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateUserSignatureAnnotImage",
                        "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteUserSignatureAnnotImage",
                        "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateFixedUserSignatureAnnotImage",
                        "welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteFixedUserSignatureAnnotImage",
                        "welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration",
                        "welroren.secsignid.rest.v1.UserConfiguration.getUserConfiguration"
                        })
                )
                .toArray(String[]::new);

    public UserAdminItem() {
        // Every UserAdminItem instance is given the same static array, and the two serials are the
        // same pair used by the group admin and signature image editor items.
        super("UserAdmin", "50012561", "50012562", permissionNames);
    }
}
