package seltato;

import java.util.List;

/**
 * A utility class that helps to parse different fields in metadata and status report json objects.
 *
 */
public class MetadataFieldReader {

  /**
   * Helper to read field values from a json object.
   *
   * @param fieldName  the field name.
   * @param jsonObject the JSON object to be used.
   *
   * @return the field value or an empty string.
   */
  protected static String getStringField(final String fieldName, final JsonObject jsonObject) {
    // A null object and a missing field both give "", so callers cannot tell them apart from an
    // empty value.
    if ((jsonObject != null) && jsonObject.has(fieldName)) {
      return jsonObject.getString(fieldName);
    }

    return "";
  }

  /**
   * Helper to read a field containing a list of string values from a json object and to return the values joined as one string.
   *
   * @param fieldName  the field name.
   * @param jsonObject the JSON object to be used.
   *
   * @return the field values or an empty string.
   */
  protected static String getJoinedListField(final String fieldName, final JsonObject jsonObject) {
    // Values are joined with ", ", e.g. ["usb","nfc"] gives "usb, nfc". An empty array gives "". A
    // JsonException is logged and also gives "".
    if ((jsonObject != null) && jsonObject.has(fieldName)) {
      try {
        final List<String> values = jsonObject.getJsonArray(fieldName).toStringList();

        return CollectionHelpers.isEmpty(values) ? "" : String.join(", ", values);
      } catch (JsonException e) {
        Log.exception(e);
      }
    }

    return "";
  }

  /**
   * Helper to read a field value of an object from a json object and returns it's string representation.
   *
   * @param fieldName  the field name.
   * @param jsonObject the JSON object to be used.
   *
   * @return the field values or an empty string.
   */
  protected static String getJsonField(final String fieldName, final JsonObject jsonObject) {
    // Returns the nested object's serialized JSON. If reading it fails, the exception is logged
    // and "" is returned.
    if ((jsonObject != null) && jsonObject.has(fieldName)) {
      try {
        return jsonObject.getJsonObject(fieldName).toString();
      } catch (JsonException e) {
        Log.exception(e);
      }
    }

    return "";
  }
}
