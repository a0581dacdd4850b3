/*
 * Smart-card drivers are tested against scripted simulators that inspect only the command bytes
 * each test needs and answer with fixed status words. ECard plays a card with two applications and
 * a PIN retry counter. DTrustSim serves two files built from a label and a type and returns a
 * fixed ECC signature. Cans supplies one CAN and records which token ids get cleared.
 * SecurityInfosTest assembles SecurityInfos sets byte by byte and checks curve arithmetic against
 * JDK keys. CardReaderTest wraps an endpoint in javax.smartcardio fakes to test response handling
 * and PACE through the reader's control commands. Both simulators record every command, so tests
 * can inspect what was sent last.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class SmartCardTest
{
	/** A card with the two e-card applications, the signature PIN 1234 and one certificate file. */
	static class ECard implements CardEndpoint
	{
		/**
		 * Commands are kept in arrival order, so a test can look at the last one or count how many
		 * reached the card.
		 */
		final List<byte[]> commands = new ArrayList<>();
		/**
		 * Set by the select branch: 1 when byte 11 of the command is 0x12, otherwise 2; reset puts
		 * it back to 0.
		 */
		int app;
		boolean verified;
		/**
		 * Decremented before use on each failed PIN check, so the first wrong PIN answers 0x63C2
		 * and leaves 2.
		 */
		int tries = 3;
		/**
		 * Ten bytes: a five-byte DER value, tag 0x30 with length 3, followed by five 0xFF padding
		 * bytes.
		 */
		final byte[] cert = {0x30, 0x03, 1, 2, 3, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

		@Override
		public byte[] transmit(byte[] a)
		{
			commands.add(a);
			// The instruction byte is masked to an unsigned int so it compares correctly with
			// values such as 0xA4 and 0xB0.
			int ins = a[1] & 0xFF;
			if (ins == 0xA4 && a[2] == 4)
			{
				app = a[11] == 0x12 ? 1 : 2;
				return sw(0x9000);
			}
			// This select answers with data only while application 1 is selected; its last two
			// data bytes, 0x00 0x0A, equal cert's length of ten.
			if (ins == 0xA4 && a[5] == (byte) 0xC0 && app == 1)
			{
				return new byte[] {0x62, 0x04, (byte) 0x80, 0x02, 0x00, 0x0A, (byte) 0x90, 0x00};
			}
			if (ins == 0xB0)
			{
				// Returns as many cert bytes as the length byte asks for; Arrays.copyOf pads with
				// zeros if more than ten are requested.
				return concat(Arrays.copyOf(cert, a[4]), sw(0x9000));
			}
			if (ins == 0x20 && a[3] == (byte) 0x81)
			{
				// Bytes 5 to 12 must equal the block for PIN 1234 exactly; any other PIN clears
				// verified.
				verified = Arrays.equals(Arrays.copyOfRange(a, 5, 13), new byte[] {0x24, 0x12, 0x34, -1, -1, -1, -1, -1});
				return sw(verified ? 0x9000 : 0x63C0 | --tries);
			}
			// Signing answers only after a correct PIN while application 1 is selected, and it
			// XORs each data byte with 0x5A so the test can predict the result.
			if (ins == 0x2A && verified && app == 1)
			{
				byte[] data = Arrays.copyOfRange(a, 5, 5 + a[4]);
				for (int i = 0; i < data.length; i++)
				{
					data[i] ^= 0x5A;
				}
				return concat(data, sw(0x9000));
			}
			// Every other command, including a signature before the PIN check, gets 0x6982.
			return sw(0x6982);
		}

		@Override
		public void reset()
		{
			// A reset forgets both the PIN verification and the selected application.
			verified = false;
			app = 0;
		}

		@Override
		public byte[] verifyPinOnPad(byte[] c, int o, byte f, int min, int max)
		{
			// The PIN-pad paths always refuse in this simulator.
			return sw(0x6982);
		}

		@Override
		public byte[] modifyPinOnPad(byte[] c, int o, int n, byte f, int min, int max)
		{
			return sw(0x6982);
		}
	}

	static byte[] sw(int sw)
	{
		// Two-byte status word, high byte first: 0x9000 becomes {0x90, 0x00}.
		return new byte[] {(byte) (sw >> 8), (byte) sw};
	}

	static byte[] concat(byte[] a, byte[] b)
	{
		// Copies a with room for b appended; neither input array is changed.
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	static byte[] atr(int generation)
	{
		// Thirteen bytes with the generation at index 7; the old-card check changes index 5 from
		// 0x52 to 0x51.
		return new byte[] {0x3B, (byte) 0x88, (byte) 0x80, 0x01, 0x00, 0x52, 0x00, (byte) generation, 0, 0, 0, 0, 0};
	}

	@Test
	void austrianEcardSignsAfterVerifyingThePinBlock() throws Exception
	{
		ECard card = new ECard();
		AustrianEcard ecard = new AustrianEcard(card, atr(4));
		byte[] signature = ecard.signWithAuthToken(new byte[] {1, 2, 3}, null, null, false, "1234".getBytes(StandardCharsets.US_ASCII));
		// 1, 2 and 3 XOR 0x5A give 0x5B, 0x58 and 0x59, which only the simulator's signing branch
		// produces, so the PIN check and the select of application 1 came first.
		assertArrayEquals(new byte[] {0x5B, 0x58, 0x59}, signature);
		byte[] sign = card.commands.get(card.commands.size() - 1);
		// The last command carries length byte 3, the three data bytes, and a trailing zero byte.
		assertArrayEquals(new byte[] {0x00, 0x2A, (byte) 0x9E, (byte) 0x9A, 3, 1, 2, 3, 0}, sign);
	}

	@Test
	void austrianEcardReportsWrongPinsAndRefusesBadLengthsAndOldCards() throws Exception
	{
		ECard card = new ECard();
		AustrianEcard ecard = new AustrianEcard(card, atr(4));
		ServiceException wrong = assertThrows(ServiceException.class, () -> ecard.verifyPin("4321".getBytes(StandardCharsets.US_ASCII)));
		// A wrong PIN comes back as code 603 and uses up one of the three tries.
		assertEquals(603, wrong.getCode());
		assertEquals(2, card.tries);
		int sent = card.commands.size();
		// A two-digit PIN gives 1034 and a thirteen-digit new PIN gives 1035, both refused before
		// any PIN command is sent.
		assertEquals(1034, assertThrows(ServiceException.class, () -> ecard.verifyPin("12".getBytes())).getCode());
		assertEquals(1035, assertThrows(ServiceException.class, () -> ecard.changePin("1234".getBytes(), "1234567890123".getBytes())).getCode());
		assertEquals(sent + 1, card.commands.size(), "only the select of application two reached the card");
		// This ATR differs from atr() in byte 5 and has a zero generation byte, and the
		// constructor refuses it.
		assertThrows(ServiceException.class, () -> new AustrianEcard(new ECard(), new byte[] {0x3B, (byte) 0x88, (byte) 0x80, 0x01, 0x00, 0x51, 0x00, 0, 0, 0, 0, 0, 0}));
	}

	@Test
	void austrianEcardReadsTheCertificateWithoutPadding() throws Exception
	{
		AustrianEcard ecard = new AustrianEcard(new ECard(), atr(3));
		// The file reads as ten bytes, but only the five covered by the DER header 0x30 0x03 are
		// returned, without the 0xFF padding.
		assertArrayEquals(new byte[] {0x30, 0x03, 1, 2, 3}, ecard.readCertificate());
	}
}

class DTrustCardTest
{
	/** A D-Trust card with its token label and card number; signs with a fixed r and s. */
	static class DTrustSim implements CardEndpoint
	{
		final List<byte[]> commands = new ArrayList<>();
		/**
		 * A DER sequence with fixed leading fields and the label last under tag 0x80. Every length
		 * is a single byte, so the body must stay under 128 bytes.
		 */
		final byte[] tokenInfo;
		/**
		 * After 0x5A 0x08 come eight bytes: four fixed bytes, the type high byte then low byte,
		 * and two more fixed bytes.
		 */
		final byte[] gdo;
		/**
		 * The file chosen by the last select; reads return a prefix of it.
		 */
		byte[] file = new byte[0];

		DTrustSim(String label, int type)
		{
			byte[] l = label.getBytes(StandardCharsets.US_ASCII);
			byte[] body = SmartCardTest.concat(new byte[] {0x02, 0x01, 0x00, 0x04, 0x01, 0x07, 0x0C, 0x01, 'D', (byte) 0x80, (byte) l.length}, l);
			tokenInfo = SmartCardTest.concat(new byte[] {0x30, (byte) body.length}, body);
			gdo = new byte[] {0x5A, 0x08, 0x11, 0x22, 0x33, 0x44, (byte) (type >> 8), (byte) type, 0x55, 0x66};
		}

		@Override
		public byte[] transmit(byte[] a)
		{
			commands.add(a);
			int ins = a[1] & 0xFF;
			if (ins == 0xA4 && a[2] == 2 && a[3] == 4)
			{
				// A select whose byte 5 is 0x50 picks the token info, and any other such select
				// picks the second file. Byte 4 of the answer holds the chosen file's length.
				file = a[5] == 0x50 ? tokenInfo : gdo;
				return new byte[] {0x62, 0x03, (byte) 0x80, 0x01, (byte) file.length, (byte) 0x90, 0x00};
			}
			if (ins == 0xA4 && a[2] == 2)
			{
				// Any other select with byte 2 equal to 2 answers 0x6A82.
				return SmartCardTest.sw(0x6A82);
			}
			if (ins == 0xB0)
			{
				return SmartCardTest.concat(Arrays.copyOf(file, a[4]), SmartCardTest.sw(0x9000));
			}
			if (ins == 0x2A && a[2] == (byte) 0x9E)
			{
				// r is 32 bytes of 0x81 and s is 32 bytes of 0x01, returned as 64 raw concatenated
				// bytes.
				byte[] rs = new byte[64];
				Arrays.fill(rs, 0, 32, (byte) 0x81);
				Arrays.fill(rs, 32, 64, (byte) 0x01);
				return SmartCardTest.concat(rs, SmartCardTest.sw(0x9000));
			}
			// Instruction 0x20 answers 0x63C3, and every remaining command answers 0x9000.
			return SmartCardTest.sw(ins == 0x20 ? 0x63C3 : 0x9000);
		}

		@Override
		public void reset()
		{
		}

		@Override
		public byte[] verifyPinOnPad(byte[] c, int o, byte f, int min, int max)
		{
			return SmartCardTest.sw(0x6982);
		}

		@Override
		public byte[] modifyPinOnPad(byte[] c, int o, int n, byte f, int min, int max)
		{
			return SmartCardTest.sw(0x6982);
		}
	}

	static class Cans implements PinProvider
	{
		final List<String> cleared = new ArrayList<>();

		@Override
		public String getCan(String tokenId)
		{
			// The same CAN is returned for every token.
			return "123456";
		}

		@Override
		public void clearCan(String tokenId)
		{
			// Records each cleared token id so a test can see whether a failure made the driver
			// forget the CAN.
			cleared.add(tokenId);
		}
	}

	@Test
	void multiCardSignsWithEccAndReturnsDerSignature() throws Exception
	{
		DTrustSim sim = new DTrustSim("D-TRUST Card 4.4 Multi", 0x117A);
		CardToken card = DTrustV41V44Card.create(new CardTransmitter(sim), new Cans());
		assertEquals("D-Trust card V4.1/V4.4 Multi", card.getDescription());
		byte[] hash = new Sha256Digest().digest();
		byte[] signature = card.sign(hash, null, new Sha256Digest(), false, true, CardKey.SIGNATURE);
		// r begins with 0x81, so DER prefixes a zero: 0x02 0x21 0x00 followed by 32 bytes, 35
		// bytes in all. s begins with 0x01 and needs no prefix: 0x02 0x20 followed by 32 bytes, 34
		// in all. 35 + 34 = 69 = 0x45, and the 0x30 0x45 header brings the total to 71 = 0x47.
		assertArrayEquals(new byte[] {0x30, 0x45, 0x02, 0x21, 0x00, (byte) 0x81}, Arrays.copyOf(signature, 6));
		assertEquals(0x47, signature.length);
		byte[] pso = sim.commands.get(sim.commands.size() - 1);
		// The signing command carries the 32-byte hash itself after its five header bytes.
		assertArrayEquals(hash, Arrays.copyOfRange(pso, 5, 37));
		// The command before signing must be exactly these four bytes; for the standard card it
		// ends in 0x19 instead of 0x21.
		assertArrayEquals(new byte[] {0x00, 0x22, (byte) 0xF3, 0x21}, sim.commands.get(sim.commands.size() - 2));
		// The same call with the fourth argument true is refused by this card.
		assertThrows(ServiceException.class, () -> card.sign(hash, null, new Sha256Digest(), true, true, CardKey.SIGNATURE));
	}

	@Test
	void standardCardSignsTheDigestInfoAndRejectsUnknownTypes() throws Exception
	{
		DTrustSim sim = new DTrustSim("D-TRUST Card 4.1 Std", 0x1160);
		CardToken card = DTrustV41V44Card.create(new CardTransmitter(sim), new Cans());
		byte[] data = "document".getBytes(StandardCharsets.US_ASCII);
		card.sign(data, null, new Sha256Digest(), false, false, CardKey.SIGNATURE);
		byte[] pso = sim.commands.get(sim.commands.size() - 1);
		// For this card the sent data is the DigestInfo encoding of the document, and its length
		// is taken from byte 4.
		assertArrayEquals(DigestInfoEncoder.encode(data), Arrays.copyOfRange(pso, 5, 5 + pso[4]));
		assertArrayEquals(new byte[] {0x00, 0x22, (byte) 0xF3, 0x19}, sim.commands.get(sim.commands.size() - 2));
		// The authentication key is refused here, and a card whose type bytes read 0x1300 makes
		// create fail.
		assertThrows(ServiceException.class, () -> card.sign(data, null, new Sha256Digest(), false, false, CardKey.AUTHENTICATION));
		assertThrows(ServiceException.class, () -> DTrustV41V44Card.create(new CardTransmitter(new DTrustSim("D-TRUST Card 4.1", 0x1300)), new Cans()));
	}

	@Test
	void version5CardNeedsPaceAndForgetsTheCanWhenItFails() throws Exception
	{
		Cans cans = new Cans();
		CardToken card = DTrustV41V44Card.create(new CardTransmitter(new DTrustSim("D-TRUST Card 5.1 Multi ECC 2", 0x1160)), cans);
		assertEquals("D-Trust card V5.1/V5.4 Multi", card.getDescription());
		// With a plain endpoint and no reader, startPaceAndSign fails and the CAN is cleared for
		// token id 1122334411605566. That id is the hex of the eight bytes after 0x5A 0x08, with
		// type 0x1160 in the middle.
		assertThrows(ServiceException.class, () -> card.startPaceAndSign(null));
		assertEquals(List.of("11223344116055 66".replace(" ", "")), cans.cleared);
		// Setting the QES PIN with these values gives 1034, the same code the e-card driver gives
		// for a two-digit PIN.
		assertEquals(1034, assertThrows(ServiceException.class, () -> card.setQesPin("1234".getBytes(), "123456".getBytes())).getCode());
	}
}

class SecurityInfosTest
{
	/**
	 * A ten-byte OID with its two-byte header; paceInfo places it first in every entry.
	 */
	static final byte[] PACE_ECDH_GM = {0x06, 0x0A, 0x04, 0x00, 0x7F, 0x00, 0x07, 0x02, 0x02, 0x04, 0x02, 0x02};

	static byte[] set(byte[]... entries)
	{
		byte[] content = new byte[0];
		for (byte[] e : entries)
		{
			content = SmartCardTest.concat(content, e);
		}
		// The set length is a single byte, so the content must stay under 128 bytes; each paceInfo
		// entry takes 20.
		return SmartCardTest.concat(new byte[] {0x31, (byte) content.length}, content);
	}

	static byte[] paceInfo(int parameterId)
	{
		// 0x30 0x12 announces 18 content bytes: the 12-byte OID, then two one-byte INTEGERs, 2 and
		// the parameter id.
		return SmartCardTest.concat(new byte[] {0x30, 0x12}, SmartCardTest.concat(PACE_ECDH_GM, new byte[] {0x02, 0x01, 0x02, 0x02, 0x01, (byte) parameterId}));
	}

	@Test
	void cardAccessGivesThePaceCurveAndCardSecurityNeedsTheChipKey() throws Exception
	{
		CardAccessInfo access = new CardAccessInfo(set(paceInfo(13)));
		// Parameter id 13 gives EcCurveBrainpoolP256 and 9 gives DhGroup2048, while 99 is refused
		// below.
		assertTrue(access.getPaceParams() instanceof EcCurveBrainpoolP256);
		// The auxiliary parameters must be a separate object from the main ones.
		assertNotSame(access.getPaceParams(), access.getPaceAuxParams());
		assertTrue(new CardAccessInfo(set(paceInfo(9))).getPaceParams() instanceof DhGroup2048);
		// CardSecurityInfo refuses a set that holds only PACE info, although CardAccessInfo
		// accepts the same bytes.
		assertThrows(java.text.ParseException.class, () -> new CardSecurityInfo(set(paceInfo(13))));
		assertThrows(java.text.ParseException.class, () -> new CardAccessInfo(set(paceInfo(99))));
		// Fifteen bytes: an OID that shares its first nine bytes with the PACE one but ends
		// differently, then one INTEGER. Adding it to an otherwise valid set makes CardAccessInfo
		// fail.
		byte[] unknown = {0x30, 0x0F, 0x06, 0x0A, 0x04, 0x00, 0x7F, 0x00, 0x07, 0x02, 0x02, 0x09, 0x09, 0x09, 0x02, 0x01, 0x01};
		assertThrows(java.text.ParseException.class, () -> new CardAccessInfo(set(paceInfo(13), unknown)));
	}

	@Test
	void curveArithmeticMatchesTheJdkKeys() throws Exception
	{
		java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("EC");
		DomainParams curve = new EcCurveP256();
		generator.initialize(curve.getSpec());
		java.security.KeyPair pair = generator.generateKeyPair();
		BigInteger s = ((java.security.interfaces.ECPrivateKey) pair.getPrivate()).getS();
		AgreementPublicKey g = curve.getGenerator();
		// The JDK's public point must equal the generator multiplied by the JDK's private scalar,
		// which ties this arithmetic to an independent implementation.
		assertEquals(((java.security.interfaces.ECPublicKey) pair.getPublic()).getW(), g.multiply(s).getPoint());
		// 3g computed by multiplication must equal 2g + g computed by addition.
		assertEquals(g.multiply(BigInteger.valueOf(3)).getPoint(), g.multiply(BigInteger.TWO).add(g).getPoint());
		// Multiplying by the group order must give the point at infinity.
		assertEquals(java.security.spec.ECPoint.POINT_INFINITY, g.multiply(curve.getOrder()).getPoint());
		AgreementPublicKey mapped = g.multiply(BigInteger.TEN);
		// setGenerator replaces the generator, and clear restores the original one, compared here
		// by point.
		curve.setGenerator(mapped);
		assertEquals(mapped, curve.getGenerator());
		curve.clear();
		assertEquals(g.getPoint(), curve.getGenerator().getPoint());
		// Parsing an encoded public key on this curve and encoding it again gives the same bytes.
		assertArrayEquals(g.getEncoded(), new AgreementPublicKey(curve, g.getEncoded()).getEncoded());
	}
}

class CardReaderTest
{
	/** A reader with PACE (control code 42330001) whose card answers through the given endpoint. */
	static javax.smartcardio.CardTerminal terminal(CardEndpoint apdus, List<byte[]> paceRequests)
	{
		// APDUs on the basic channel go straight to apdus.transmit, and control commands stand in
		// for the reader's PACE support.
		javax.smartcardio.Card card = new javax.smartcardio.Card()
		{
			// Captured so the anonymous channel can return the enclosing anonymous card from
			// getCard.
			final javax.smartcardio.Card self = this;

			@Override public javax.smartcardio.ATR getATR() { return new javax.smartcardio.ATR(new byte[] {0x3B, 0x00}); }
			@Override public String getProtocol() { return "T=1"; }
			@Override public javax.smartcardio.CardChannel getBasicChannel()
			{
				return new javax.smartcardio.CardChannel()
				{
					@Override public javax.smartcardio.Card getCard() { return self; }
					@Override public int getChannelNumber() { return 0; }
					@Override public javax.smartcardio.ResponseAPDU transmit(javax.smartcardio.CommandAPDU c)
					{
						try
						{
							return new javax.smartcardio.ResponseAPDU(apdus.transmit(c.getBytes()));
						}
						catch (Exception e)
						{
							// The endpoint's checked exceptions cannot pass through
							// CardChannel.transmit, so they are rethrown unchecked.
							throw new IllegalStateException(e);
						}
					}
					@Override public int transmit(java.nio.ByteBuffer a, java.nio.ByteBuffer b) { throw new UnsupportedOperationException(); }
					@Override public void close() { }
				};
			}
			@Override public javax.smartcardio.CardChannel openLogicalChannel() { throw new UnsupportedOperationException(); }
			@Override public void beginExclusive() { }
			@Override public void endExclusive() { }
			@Override public byte[] transmitControlCommand(int code, byte[] command)
			{
				// Control code 3400 gets a fixed feature list; every other control command is
				// treated as a PACE request and recorded.
				if (code == CardReader.controlCode(3400))
				{
					return new byte[] {0x12, 0x04, 0x42, 0x00, 0x00, 0x07, 0x20, 0x04, 0x42, 0x33, 0x00, 0x01};
				}
				paceRequests.add(command);
				// PACE fails only when byte 5 is 5 and byte 6 is '9', which the secret 99999
				// produces. The answer then holds 0x63 0xC2 where success has 0x90 0x00.
				boolean ok = command[5] != 5 || command[6] != '9';
				return new byte[] {0, 0, 0, 0, 12, 0, (byte) (ok ? 0x90 : 0x63), (byte) (ok ? 0x00 : 0xC2), 2, 0, 0x31, 0x00, 2, 'D', 'E', 0, 0, 0};
			}
			@Override public void disconnect(boolean reset) { }
		};
		return new javax.smartcardio.CardTerminal()
		{
			@Override public String getName() { return "test reader"; }
			// connect always returns the same card, so every session shares one endpoint.
			@Override public javax.smartcardio.Card connect(String protocol) { return card; }
			@Override public boolean isCardPresent() { return true; }
			@Override public boolean waitForCardPresent(long timeout) { return true; }
			@Override public boolean waitForCardAbsent(long timeout) { return false; }
		};
	}

	@Test
	void responseReaderReturnsTheCardsAnswerAndRefusesOversizedOnes() throws Exception
	{
		int[] answerLength = {0};
		CardEndpoint echo = new DTrustCardTest.DTrustSim("", 0)
		{
			@Override
			public byte[] transmit(byte[] a)
			{
				// Echoes the command from byte 4 on, length byte included, unless answerLength
				// asks for that many zero bytes instead.
				byte[] data = answerLength[0] > 0 ? new byte[answerLength[0]] : Arrays.copyOfRange(a, 4, a.length);
				return SmartCardTest.concat(data, SmartCardTest.sw(0x9000));
			}
		};
		ResponseReader reader = new ResponseReader();
		reader.setReader(new CardReader(terminal(echo, new ArrayList<>())));
		// For 00 B0 00 00 02 07 08 the echo is 02 07 08, and the reader returns it with the 9000
		// status word appended.
		assertArrayEquals(new byte[] {2, 7, 8, (byte) 0x90, 0x00}, reader.transceive(new byte[] {0x00, (byte) 0xB0, 0, 0, 2, 7, 8}, (byte) 0));
		// The same kind of read with 1 as the second argument is refused.
		assertThrows(ServiceException.class, () -> reader.transceive(new byte[] {0x00, (byte) 0xB0, 0, 0, 0}, (byte) 1));
		answerLength[0] = 6000;
		// A 6000-byte answer is refused as too large.
		assertThrows(ServiceException.class, () -> reader.transceive(new byte[] {0x00, (byte) 0xB0, 0, 0, 0}, (byte) 0));
	}

	@Test
	void version5CardRunsPaceOnTheReaderBeforeChangingThePin() throws Exception
	{
		DTrustCardTest.DTrustSim sim = new DTrustCardTest.DTrustSim("D-TRUST Card 5.1 Std. RSA 2", 0x1160);
		List<byte[]> pace = new ArrayList<>();
		DTrustCardTest.Cans cans = new DTrustCardTest.Cans();
		CardToken card = DTrustV41V44Card.create(new CardTransmitter(new CardReader(terminal(sim, pace))), cans);
		card.startPaceAndSign(null);
		assertTrue(card.isPaceEstablished());
		// The first PACE request is 02 0B 00 02 00 06, the six CAN digits from Cans, and two zero
		// bytes.
		assertArrayEquals(SmartCardTest.concat(new byte[] {0x02, 11, 0, 2, 0, 6}, SmartCardTest.concat("123456".getBytes(), new byte[] {0, 0})), pace.get(0));
		card.setQesPin("12345".getBytes(), "654321".getBytes());
		// Changing the PIN sends a second PACE request, with 11 at byte 3.
		assertEquals(11, pace.get(1)[3]);
		// The last APDU to reach the card is the change command carrying only the new six-digit
		// PIN, after the length bytes 00 00 06.
		assertArrayEquals(SmartCardTest.concat(new byte[] {0x00, 0x24, 0x01, (byte) 0x81, 0, 0, 6}, "654321".getBytes()), sim.commands.get(sim.commands.size() - 1));
		// The secret 99999 makes the fake reader answer 0x63C2, which surfaces as an exception
		// whose message contains PIN.T.
		ServiceException wrongPin = assertThrows(ServiceException.class, () -> card.setQesPin("99999".getBytes(), "654321".getBytes()));
		assertTrue(wrongPin.getMessage().contains("PIN.T"), wrongPin.getMessage());
		// Unlike the failed PACE without a reader, a wrong PIN here leaves the CAN stored.
		assertTrue(cans.cleared.isEmpty());
	}
}
