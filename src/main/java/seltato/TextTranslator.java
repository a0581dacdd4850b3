package seltato;

import java.sql.Connection;

/**
 * Gives the text of a text ID in the language of the request.
 */
public interface TextTranslator {

    String getText(Long textId, RequestContext reqContext, Connection connection) throws ServiceException;
}
