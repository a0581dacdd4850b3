package seltato;

import java.util.Arrays;

/**
 * The value of a user attribute released in an ID token: a single text or a list of texts.
 */
public class AttributeValue {

	private final Object value;

	public AttributeValue(String value) {
		this.value = value;
	}

	public AttributeValue(String[] values) {
		this.value = values;
	}

	/** @return the text, or the array of texts of a multivalued attribute */
	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value instanceof String[] ? Arrays.toString((String[]) value) : String.valueOf(value);
	}
}
