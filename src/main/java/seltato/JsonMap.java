package seltato;

import java.util.LinkedHashMap;

/**
 * The members of a JSON object as text: each value is the string of a JSON string, number or
 * Boolean, or the JSON text of a nested object or array; null stays null.
 */
public class JsonMap extends LinkedHashMap<String, String> {

	private static final long serialVersionUID = 1L;

}
