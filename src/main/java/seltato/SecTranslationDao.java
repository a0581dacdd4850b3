package seltato;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import welroren.bo.SecTranslation;
import welroren.bo.Text;

/**
 * Handles database access for texts.
 */
public class SecTranslationDao extends AbstractDao<SecTranslation> {

  /**
   * Returns the language code of the given translation.
   *
   * @param translation translation
   * @return language code
   */
  public static String getLanguageCode(final SecTranslation translation) {
    // Unboxes the language ID, so a translation without one fails with a NullPointerException.
    return LanguageHandler.getCode(translation.getLanguageId().intValue());
  }

  /**
   * C'tor.
   *
   * @param ctx      request context.
   * @param settings DAO settings.
   */
  public SecTranslationDao(final RequestContext ctx, final DaoSettings settings) {
    super(ctx, settings);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected SecTranslation create() {
    return new SecTranslation();
  }


  /**
   * Fetches a certain translation for the given languageCode and the given textId.
   *
   * @param textId       the text ID
   * @param languageCode ISO-639 language code
   * @param connection   database connection
   * @return translated text
   * @throws SQLException     database error
   * @throws ServiceException unexpected error
   */
  public String findTranslation(final Long textId, final String languageCode, final Connection connection)
      throws ServiceException, SQLException {
    // Exactly one stored row must match text and language; none or several raise ServiceException.
    Objects.requireNonNull(textId, "Cannot get translation for text. textid is null.");
    final int languageId = LanguageHandler.getId(languageCode);
    final SecTranslation translation = new SecTranslation();
    translation.setTextId(textId);
    translation.setLanguageId((long) languageId);
    List<SecTranslation> foundTranslation = findByExample(translation, connection);

    if (foundTranslation.isEmpty())
      throw new ServiceException("Error while fetching translation: no results found for " + translation);
    if (foundTranslation.size() > 1)
      throw new ServiceException("Error while fetching translation: more than one result found for " + translation);

    return foundTranslation.get(0).getTranslation();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void store(Entity obj, Connection connection) throws FieldValidationException, ServiceException, SQLException {
    // Goes through storeEntity with the flag false, and saveTranslations stores every record
    // through this override.
    super.store(obj, connection, false);
  }

  /**
   * Creates a text from the given translations.
   *
   * @param lang2text mapping from language code to translation.
   * @param connection     database connection.
   * @return the stored instance.
   * @throws SQLException            store error.
   * @throws ServiceException        configuration error.
   * @throws FieldValidationException a field value is invalid.
   * @throws DatabaseException       error accessing the database
   */
  public Text createText(final Map<String, String> lang2text, final Connection connection)
      throws ServiceException, SQLException, DatabaseException, FieldValidationException {
    Objects.requireNonNull(lang2text, "Cannot create text instance. Map is null.");
    final TextService textService = new TextService(context, settings);
    // The text is created first so its ID exists before the translations are keyed to it.
    final Text text = textService.createText(connection);
    saveTranslations(text.getId(), lang2text, connection);
    return text;
  }

  /**
   * Saves translations for the given text ID.
   *
   * @param textId         the text ID.
   * @param translationMap mapping ISO639 language code to translations.
   * @param connection     database connection.
   * @throws SQLException     database error.
   * @throws ServiceException store error.
   */
  private final void saveTranslations(final Long textId, final Map<String, String> translationMap, final Connection connection)
      throws ServiceException, SQLException {
    // One insert per map entry, so an empty map stores nothing. A DatabaseException becomes
    // ServiceException with its cause.
    for (Map.Entry<String, String> entry : translationMap.entrySet()) {
      final String translation = entry.getValue();
      final int languageId = LanguageHandler.getId(entry.getKey());

      final SecTranslation translationRecord = new SecTranslation();
      translationRecord.setTextId(textId);
      translationRecord.setLanguageId((long) languageId);
      translationRecord.setTranslation(translation);

      try {
        store(translationRecord, connection);
      } catch (DatabaseException e) {
        throw new ServiceException("Cannot insert translation:" + e.getMessage(), e);
      }

    }
  }

  /**
   * Fetches all existing translations of a text.
   *
   * @param textId     the text ID.
   * @param connection database connection.
   * @return mapping from ISO-639 language code to translation.
   * @throws SQLException     database error.
   * @throws ServiceException no translations found for the given text ID.
   */
  public Map<String, String> findTranslations(final Long textId, final Connection connection)
      throws ServiceException, SQLException {
    final SecTranslation multiTrans = new SecTranslation();
    multiTrans.setTextId(textId);

    List<SecTranslation> translations = findByExample(multiTrans, connection);

    // No rows is an error here, while findTranslationsByIds returns an empty map for the same
    // case.
    if (translations.isEmpty()) {
      throw new ServiceException("Error while fetching translations: no results found for " + multiTrans);
    }
    final Map<String, String> rv = new HashMap<>();
    for (SecTranslation translation : translations) {
      final String languageCode = getLanguageCode(translation);
      // Several rows with the same language code leave only the last one read.
      rv.put(languageCode, translation.getTranslation());
    }
    return rv;
  }

  /**
   * Retrieves translation Maps for several text IDs. The translation maps are a mapping from ISO-639 language codes to the
   * translations.
   *
   * @param textIds    the requested text IDs.
   * @param connection database connection.
   * @return mapping from text ID to translation  maps, empty if textIds was empty, or there were no translations
   * found.
   * @throws SQLException     database error.
   * @throws ServiceException error querying the DB
   */
  public Map<Long, Map<String, String>> findTranslationsByIds(final Collection<Long> textIds, final
  Connection connection) throws ServiceException, SQLException {
    if (CollectionHelpers.isEmpty(textIds))
      return Collections.emptyMap();
    // A single ID is looked up by its text ID alone; missing translations give an empty map.
    if (textIds.size() == 1) {
      final Long textId = CollectionHelpers.firstOrNull(textIds);
      final SecTranslation single = new SecTranslation();
      single.setTextId(textId);
      final Map<String, String> translationMap = new HashMap<>();
      for (SecTranslation translation : findByExample(single, connection))
        translationMap.put(getLanguageCode(translation), translation.getTranslation());
      return translationMap.isEmpty() ? Collections.emptyMap() : Collections.singletonMap(textId, translationMap);
    }

    final SecTranslation multiTrans = new SecTranslation();
    try {
      // Matches all given IDs in one query, through criterion code 12.
      multiTrans.addCriterion("textId", Entity.IN, textIds);
    } catch (DatabaseException e) {
      throw new ServiceException("Cannot set QBE pattern to get translations: " + e.getMessage(), e);
    }
    List<SecTranslation> translations = findByExample(multiTrans, connection);

    if (translations.isEmpty()) {
      return Collections.emptyMap();
    }

    final Map<Long, Map<String, String>> rv = new HashMap<>();

    for (SecTranslation translation : translations) {
      // Text IDs without any translation are absent from the result rather than mapped to an empty
      // map.
      Map<String, String> translationMap = rv.computeIfAbsent(translation.getTextId(), k -> new HashMap<>());
      final String languageCode = getLanguageCode(translation);
      translationMap.put(languageCode, translation.getTranslation());
    }

    return rv;
  }

  /**
   * Adds translations to an existing text ID.
   *
   * @param textId         the text ID.
   * @param translationMap mapping ISO639 language code to translations.
   * @param connection     database connection.
   * @throws SQLException     database error.
   * @throws ServiceException store error.
   */
  public void addTranslations(final Long textId, final Map<String, String> translationMap, final Connection connection)
      throws ServiceException, SQLException {
    Objects.requireNonNull(textId, "Cannot add translations. TextId is null.");
    // Existing translations are kept; only new rows are added.
    saveTranslations(textId, translationMap, connection);
  }

  /**
   * Removes all existing translations of a text.
   *
   * @param textId     the text ID.
   * @param connection database connection.
   * @return number of deletions done
   * @throws SQLException     database error.
   * @throws ServiceException storage error.
   */
  public long deleteTranslations(final Long textId, final Connection connection) throws ServiceException, SQLException {
    Objects.requireNonNull(textId, "Cannot delete translation. TextId is null.");
    final SecTranslation example = new SecTranslation();
    example.setTextId(textId);
    // Returns how many rows were removed; zero when the text had none.
    return deleteByExample(example, connection);
  }

}
