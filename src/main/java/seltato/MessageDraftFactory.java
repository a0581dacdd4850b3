/*
 * Overrides create to return a new, empty MessageDraft; the constructor only forwards the request
 * context and settings to the parent.
 */
package seltato;

import welroren.mobile.portal.bo.MessageDraft;

public class MessageDraftFactory extends AbstractDao<MessageDraft> {
  public MessageDraftFactory(final RequestContext requestContext, final DaoSettings daoSettings) {
    super(requestContext, daoSettings);
  }

  @Override
  protected MessageDraft create() {
    return new MessageDraft();
  }
}
