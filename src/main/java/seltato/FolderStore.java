/*
 * Store for Folder objects; AbstractDao does the persistence and create supplies new empty
 * instances.
 */
package seltato;

import welroren.mobile.portal.bo.Folder;

/**
 * Store for Folder BO's.
 */
public class FolderStore extends AbstractDao<Folder> {

    public FolderStore(RequestContext context, DaoSettings daoSettings) {
        super(context, daoSettings);
    }

    @Override
    protected Folder create() {
        return new Folder();
    }

}
