/*
 * Data access for signature image types, plus the fixed split of type IDs into text types and
 * image types that SignatureImageService checks when adding entries.
 */
package seltato;

import welroren.bo.SigImgType;

public class SignatureImageTypeService extends AbstractDao<SigImgType> {

    public static boolean isTextType(int typeId) {
        return typeId == 2 || typeId == 4;
    }

    public static boolean isImageType(int typeId) {
        return typeId == 1 || typeId == 3;
    }


    public SignatureImageTypeService(RequestContext requestContext, DaoSettings daoSettings) {
        super(requestContext, daoSettings);
    }

    @Override
    protected SigImgType create() {
        return new SigImgType();
    }
}
