package seltato;

import welroren.mobile.portal.bo.Note;

/**
 * Store for Note entities; save is inherited from the base store unchanged.
 */
public class NoteDao extends BaseStore<Note> {

  public NoteDao(RequestContext context, DaoSettings settings) {
    super(context, settings);
  }

  @Override
  protected Note createEntity() {
    return new Note();
  }
}
