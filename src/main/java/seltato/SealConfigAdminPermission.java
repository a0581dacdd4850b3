package seltato;

/**
 * Has no checkAccess override, so the base class decides access. The constructor is
 * package-private, so only code in seltato can create it.
 */
public class SealConfigAdminPermission extends AbstractPermissionItem {

  SealConfigAdminPermission() {
    super("Seal Configuration Administrator",
      "69000109",
      "69000110",
      "welroren.secsignid.rest.v1.SealConfig.getSealConfigList",
      "welroren.secsignid.rest.v1.SealConfig.getSealConfigDetails",
      "welroren.secsignid.rest.v1.SealConfig.updateSealConfig",
      "welroren.secsignid.rest.v1.SealConfig.createSealConfig",
      "welroren.secsignid.rest.v1.SealConfig.deleteSealConfig"
    );
  }
}
