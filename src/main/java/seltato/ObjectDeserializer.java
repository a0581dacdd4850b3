package seltato;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.ParseException;

/**
 * Reads a Java object from its serialized form.
 */
public final class ObjectDeserializer {

	private ObjectDeserializer() {
	}

	/**
	 * @return the object, or null for no bytes
	 * @throws ParseException if the bytes are no serialized object of a known class
	 */
	public static Object deserialize(byte[] bytes) throws ParseException {
		if (null == bytes || 0 == bytes.length) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new ParseException("Cannot read the serialized Java object: " + e, 0);
		}
	}
}
