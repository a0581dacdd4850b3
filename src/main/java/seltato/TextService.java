/*
 * Stores Text rows and keeps their per-language translations in step through a SecTranslationDao
 * created with the same context and settings. Creating inserts an empty Text and then adds
 * translations under its ID. Deleting and updating first remove all translations of that ID.
 */
package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;

import welroren.bo.Text;

public class TextService extends AbstractDao<Text> {

    private final SecTranslationDao translationService;


    public TextService(RequestContext requestContext, DaoSettings daoSettings) {
        super(requestContext, daoSettings);
        translationService = new SecTranslationDao(requestContext, daoSettings);
    }

    @Override
    protected Text create() {
        return new Text();
    }


    /**
     * There is no null check here; the ID goes straight to getById.
     */
    public Text getText(Long textId, Connection con) throws SQLException, ServiceException {

        return getById(textId, con);
    }


    /**
     * Inserts an empty Text; every insert failure, SQLException included, is rethrown as
     * ServiceException.
     */
    public Text createText(Connection con) throws ServiceException, SQLException {

        Text text = new Text();
        try {
            insert(text, con);
        } catch (DatabaseException | ServiceException | SQLException ex) {
            throw new ServiceException("Cannot insert new text instance: " + ex.getMessage(), ex);
        }
        return text;
    }


    public Text createTextWithTranslations(Map<String, String> listedLangFormValues, Connection con)
            throws ServiceException, SQLException {

        // Relies on the insert having set the text ID; if it is still null, addTranslation throws
        // NullPointerException.
        Text text = createText(con);
        addTranslation(text.getTextId(), listedLangFormValues, con);

        return text;
    }


    public void addTranslation(Long textId, Map<String, String> listedLangFormValues, Connection con)
            throws ServiceException, SQLException {

        Objects.requireNonNull(textId, "Cannot add translation for text. TextId is null.");

        translationService.addTranslations(textId, listedLangFormValues, con);
    }


    public void deleteText(Long textId, Connection con) throws ServiceException, SQLException {

        Objects.requireNonNull(textId, "Cannot delete translation for text. TextId is null.");

        // Translations are removed before the Text row, which is then deleted through a pattern
        // holding only its ID.
        translationService.deleteTranslations(textId, con);

        Text text = new Text();
        text.setTextId(textId);
        delete(text, con);
    }


    public void updateTranslation(Long textId, Map<String, String> listedLangFormValues, Connection con)
            throws ServiceException, SQLException {

        Objects.requireNonNull(textId, "Cannot update translation for text. TextId is null.");
        // Replacing means deleting all translations and then adding the new ones, so any language
        // missing from the new map loses its translation.
        translationService.deleteTranslations(textId, con);
        translationService.addTranslations(textId, listedLangFormValues, con);
    }
}
