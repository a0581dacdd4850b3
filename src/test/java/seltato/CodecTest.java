/*
 * Checks Base64Codec and HexEncoder round trips on five bytes that include 0x00, 0xFF and values
 * above 0x7F, and checks that both refuse malformed input.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CodecTest {

	private static final byte[] DATA = { 0, (byte) 0xfb, (byte) 0xff, 0x10, 0x7f };

	@Test
	void base64BothWaysInBothAlphabets() {
		// Worked example: 00 FB FF splits into the 6-bit groups 0, 15, 47, 63, which give "APv/";
		// 10 7F gives "EH8" plus one pad character.
		assertEquals("APv/EH8=", Base64Codec.encode(DATA));
		// The URL alphabet replaces '/' with '_' and drops the padding.
		assertEquals("APv_EH8", new String(Base64Codec.encode(DATA, false, true), StandardCharsets.US_ASCII));
		assertArrayEquals(DATA, Base64Codec.decode("APv/EH8="));
		assertArrayEquals(DATA, Base64Codec.decode("APv_EH8"));
		// Spaces and line breaks in the input are skipped.
		assertArrayEquals(DATA, Base64Codec.decode(" APv/\r\nEH8= "));
		assertEquals("h\u00e4", Base64Codec.decodeToString(Base64Codec.encode("h\u00e4")));
	}

	@Test
	void base64RejectsBadInput() {
		// A single character carries only six bits, too few for one byte.
		assertThrows(IllegalArgumentException.class, () -> Base64Codec.decode("A"));
		assertThrows(IllegalArgumentException.class, () -> Base64Codec.decode("AP*v"));
	}

	@Test
	void hexBothWays() {
		assertEquals("00FBFF107F", HexEncoder.encode(DATA));
		assertEquals("00:FB:FF:10:7F", HexEncoder.toHexString(DATA, ':'));
		assertArrayEquals(DATA, HexEncoder.decode("00fbFF 107f"));
	}

	@Test
	void hexRejectsBadInput() {
		assertThrows(IllegalArgumentException.class, () -> HexEncoder.decode("ABC"));
		assertThrows(IllegalArgumentException.class, () -> HexEncoder.decode("0G"));
	}
}
