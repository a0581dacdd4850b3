/*
 * Binds the generic data accessor to Note, with create supplying new instances.
 */
package seltato;

import welroren.mobile.portal.bo.Note;

public class NoteDao extends AbstractDao<Note> {

  public NoteDao(RequestContext context, DaoSettings settings) {
    super(context, settings);
  }

  @Override
  protected Note create() {
    return new Note();
  }
}
