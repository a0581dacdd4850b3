/*
 * Runs PaceCardReader against two card-and-reader implementations and checks the commands and
 * results that flow between them. IdCardInComfortReader reports that the reader does PACE itself;
 * it answers APDUs from a few flags. PACE success unlocks selecting the eSign application, and a
 * matching pin-pad entry then unlocks signing. IdCardInPlainReader computes the card's side of
 * PACE with generic mapping. Once the final tokens match, it accepts only MAC-checked, encrypted
 * commands and answers in kind. The last tests check the channel MAC against fixed AES-CMAC values
 * and MultiUseCardReader's count of remaining signatures.
 */
package seltato;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class PaceCardTest
{
	/**
	 * Stand-in of an ID card in a comfort reader that runs PACE itself: CAN 123456, PIN 654321, an
	 * eSign application whose P-256 key signs after the signature PIN is entered on the pin pad.
	 */
	static class IdCardInComfortReader implements ComfortCardReader
	{
		/**
		 * Every APDU sent through transmit or verifyPinOnPad, in order; tests read the last
		 * entries to check what the reader sent.
		 */
		final List<byte[]> commands = new ArrayList<>();
		/**
		 * A new key pair for each card, so a test verifies signatures with that card's public key.
		 */
		final KeyPair key;
		/**
		 * Set to false to make the reader report no eSign support.
		 */
		boolean esignReader = true;
		/**
		 * PACE with any password other than a CanPassword is checked against this value; the 0x2C
		 * command replaces it.
		 */
		String pin = "654321";
		/**
		 * Compared with signaturePin on pad verification; a test sets it to another value to make
		 * verification fail.
		 */
		String padEntry = "777777";
		String signaturePin = "777777";
		/**
		 * Decremented only on a failed pad verification and returned in the low nibble of 63Cx.
		 * From 3, the first failure answers 0x63C2 and leaves 2.
		 */
		int tries = 3;
		boolean paceDone;
		boolean esign;
		boolean verified;

		IdCardInComfortReader() throws Exception
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(new ECGenParameterSpec("secp256r1"));
			key = generator.generateKeyPair();
		}

		@Override
		public boolean supportsPace()
		{
			return true;
		}

		@Override
		public boolean supportsEid()
		{
			return false;
		}

		@Override
		public boolean supportsEsign()
		{
			return esignReader;
		}

		@Override
		public PaceResult establishSecureChannel(CardContext context, Password password, byte[] paceContext) throws CardException
		{
			// The password bytes are read as ISO-8859-1 and compared as a string.
			String expected = password instanceof CanPassword ? "123456" : pin;
			// A null password value also fails PACE.
			paceDone = password.getValue() != null && expected.equals(new String(password.getValue(), StandardCharsets.ISO_8859_1));
			if (!paceDone)
			{
				throw new CardException(0x63C2, "PACE with " + password.getName() + " failed");
			}
			return new PaceResult(null, new byte[0], null, null, null, null);
		}

		@Override
		public byte[] transmit(byte[] a) throws ServiceException
		{
			commands.add(a);
			int ins = a[1] & 0xFF;
			// Only a select with P1 0x04 enters the eSign application, and only after PACE
			// succeeded; otherwise it answers 6982 and esign stays false.
			if (ins == 0xA4 && a[2] == 0x04)
			{
				esign = paceDone;
				return SmartCardTest.sw(esign ? 0x9000 : 0x6982);
			}
			// Any other select and the 0x22 command are accepted without checks.
			if (ins == 0xA4 || ins == 0x22)
			{
				return SmartCardTest.sw(0x9000);
			}
			// Changing the PIN needs a completed PACE. The new PIN starts at byte 7, after the
			// four header bytes and a three-byte extended length; for example, 00 2C 02 03 00 00
			// 06 is followed by six PIN bytes.
			if (ins == 0x2C && paceDone)
			{
				pin = new String(Arrays.copyOfRange(a, 7, a.length), StandardCharsets.ISO_8859_1);
				return SmartCardTest.sw(0x9000);
			}
			// Signing needs both the eSign selection and a successful pad verification. The data
			// is read with a one-byte length at index 4. The raw hash is signed without hashing
			// again, and the result is r and s joined, followed by 9000.
			if (ins == 0x2A && esign && verified)
			{
				try
				{
					Signature ecdsa = Signature.getInstance("NONEwithECDSAinP1363Format");
					ecdsa.initSign(key.getPrivate());
					ecdsa.update(Arrays.copyOfRange(a, 5, 5 + a[4]));
					return SmartCardTest.concat(ecdsa.sign(), SmartCardTest.sw(0x9000));
				}
				catch (Exception e)
				{
					throw new ServiceException(e.getMessage(), e);
				}
			}
			return SmartCardTest.sw(0x6982);
		}

		@Override
		public void reset()
		{
			// Only esign and verified are cleared; paceDone and pin stay, so no new PACE is
			// needed.
			esign = false;
			verified = false;
		}

		@Override
		public byte[] verifyPinOnPad(byte[] command, int pinOffset, byte pinFormat, int minLength, int maxLength)
		{
			commands.add(command);
			// Verification counts only inside the eSign application.
			verified = esign && padEntry.equals(signaturePin);
			// The ternary evaluates only one branch, so tries drops only on a failure.
			return SmartCardTest.sw(verified ? 0x9000 : 0x63C0 | --tries);
		}

		@Override
		public byte[] modifyPinOnPad(byte[] command, int oldPinOffset, int newPinOffset, byte pinFormat, int minLength, int maxLength)
		{
			return SmartCardTest.sw(0x6982);
		}
	}

	@Test
	void idCardSignsInTheEsignApplicationAfterPaceWithTheCan() throws Exception
	{
		IdCardInComfortReader card = new IdCardInComfortReader();
		List<String> shown = new ArrayList<>();
		PaceCardReader reader = new PaceCardReader(card, true, "123456", new ProgressListener()
		{
			public void showMessage(String message)
			{
				shown.add(message);
			}

			public void hideProgress()
			{
				shown.add("hidden");
			}
		});
		// The constructor already reports two progress events before open is called.
		assertEquals(2, shown.size());
		assertTrue(reader.usesComfortTunnel());
		reader.open();
		byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest("document".getBytes(StandardCharsets.US_ASCII));
		byte[] signature = reader.computeSignature(hash, null, false, new AbstractCardReader.Options(), 0, true);
		Signature ecdsa = Signature.getInstance("NONEwithECDSAinP1363Format");
		ecdsa.initVerify(card.key.getPublic());
		ecdsa.update(hash);
		// The signature checks out against the card's public key, so it was made by the card over
		// exactly this hash.
		assertTrue(ecdsa.verify(signature));
		// The command just before the signing one is the 0x22 command with P1 41, P2 B6 and an
		// empty extended body.
		assertArrayEquals(new byte[] {0x00, 0x22, 0x41, (byte) 0xB6, 0x00, 0x00, 0x00}, card.commands.get(card.commands.size() - 2));
	}

	@Test
	void idCardRefusesWrongSecretsReadersWithoutEsignAndPssPadding() throws Exception
	{
		IdCardInComfortReader card = new IdCardInComfortReader();
		// With a wrong CAN, PACE fails inside the constructor.
		assertTrue(assertThrows(ServiceException.class, () -> new PaceCardReader(card, true, "111111", null)).getMessage().startsWith("PACE failed"));
		PaceCardReader plain = new PaceCardReader(card, false, null, null);
		// Without a CAN and with false as the second argument, open cannot proceed to the
		// signature PIN.
		assertEquals("ID of the signature PIN is unknown.", assertThrows(ServiceException.class, plain::open).getMessage());
		PaceCardReader reader = new PaceCardReader(card, true, "123456", null);
		card.padEntry = "000000";
		// The pad entry differs from the signature PIN, so open fails with code 603 and the card
		// counts down one try.
		ServiceException wrongPin = assertThrows(ServiceException.class, reader::open);
		assertEquals(603, wrongPin.getCode());
		assertEquals(2, card.tries);
		// Signing after the failed open is refused.
		assertThrows(ServiceException.class, () -> reader.computeSignature(new byte[32], null, true, new AbstractCardReader.Options(), 0, true));
		card.esignReader = false;
		// A reader without eSign support is refused at construction.
		assertThrows(ServiceException.class, () -> new PaceCardReader(card, true, "123456", null));
		// the card's status words read as words
		assertEquals("6982 Signing failed status word: Security status not satisfied", new CardException(0x6982, "Signing failed").getMessage());
	}

	@Test
	void idCardChangesItsPinOnlyAfterPaceWithTheOldOne() throws Exception
	{
		IdCardInComfortReader card = new IdCardInComfortReader();
		PaceCardReader reader = new PaceCardReader(card, false, null, null);
		// The old PIN is the PACE password, so a wrong old PIN fails PACE before any change is
		// sent.
		assertThrows(ServiceException.class, () -> reader.changePin("123123".getBytes(), "222222".getBytes()));
		reader.changePin("654321".getBytes(), "222222".getBytes());
		assertEquals("222222", card.pin);
		// Extended length 00 00 06 carries the six bytes of "222222".
		assertArrayEquals(new byte[] {0x00, 0x2C, 0x02, 0x03, 0x00, 0x00, 0x06}, Arrays.copyOf(card.commands.get(card.commands.size() - 1), 7));
	}

	/**
	 * Stand-in of an ID card in a plain reader: it runs its side of PACE (generic mapping on
	 * brainpoolP256r1) with PIN 654321 and then takes only commands under secure messaging.
	 */
	static class IdCardInPlainReader extends IdCardInComfortReader
	{
		/**
		 * The content returned for reads before PACE; its select answer gives this array's length
		 * as the file size.
		 */
		final byte[] cardAccess = SecurityInfosTest.set(SecurityInfosTest.paceInfo(13));
		final DomainParams curve = new EcCurveBrainpoolP256();
		/**
		 * A second curve object that receives the mapped generator in step 0x81; the ephemeral
		 * keys of step 0x83 are made on it.
		 */
		final DomainParams mappedCurve = new EcCurveBrainpoolP256();
		/**
		 * The card's PACE nonce s, kept from the first step for the mapping.
		 */
		java.math.BigInteger nonce;
		EcPrivateKey mapKey;
		EcPrivateKey ephemeralKey;
		CryptoKey enc;
		CryptoKey mac;
		/**
		 * Stays null until the reader's token is accepted. Set, it makes transmit handle every
		 * later command as secure messaging.
		 */
		java.math.BigInteger ssc;
		/**
		 * Holds the reader's ephemeral public key from step 0x83 for the final token. Secure
		 * messaging later overwrites it with decrypted command data.
		 */
		byte[] received;

		IdCardInPlainReader() throws Exception
		{
		}

		@Override
		public boolean supportsPace()
		{
			// With no PACE in the reader, PaceCardReader has to run PACE itself over transmit.
			return false;
		}

		@Override
		public byte[] transmit(byte[] a) throws ServiceException
		{
			commands.add(a);
			try
			{
				if (ssc != null)
				{
					return secureMessaging(a);
				}
				int ins = a[1] & 0xFF;
				if (ins == 0xA4)
				{
					// A control template whose tag 80 gives the file size in one byte, followed by
					// 9000.
					return new byte[] {0x62, 0x03, (byte) 0x80, 0x01, (byte) cardAccess.length, (byte) 0x90, 0x00};
				}
				if (ins == 0xB0)
				{
					return SmartCardTest.concat(cardAccess, SmartCardTest.sw(0x9000));
				}
				if (ins != 0x86)
				{
					return SmartCardTest.sw(0x9000);
				}
				// With extended length, the 7C object starts at index 7, so the inner tag is at
				// index 9. The final two bytes are the extended Le and are excluded.
				byte[] in = TlvBuilder.parse(a, 9, a.length - 2).getOrDefault(a[9] & 0xFF, new byte[0]);
				// The first step sends an empty 7C object, making the command 11 bytes (7 header
				// bytes, 7C 00, 2 bytes Le); later steps are chosen by their inner tag.
				switch (a.length == 11 ? 0 : a[9])
				{
					case 0:
						byte[] s = new byte[16];
						new java.security.SecureRandom().nextBytes(s);
						nonce = new java.math.BigInteger(1, s);
						javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CBC/NoPadding");
						// The nonce is encrypted with AES under the first 16 bytes of SHA-1 over
						// the PIN followed by 00 00 00 03, with a zero IV.
						aes.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(java.util.Arrays.copyOf(java.security.MessageDigest.getInstance("SHA-1").digest(SmartCardTest.concat(pin.getBytes(), new byte[] {0, 0, 0, 3})), 16), "AES"), new javax.crypto.spec.IvParameterSpec(new byte[16]));
						return answer(0x80, aes.doFinal(s));
					case (byte) 0x81:
						mapKey = curve.generateKeyPair(new java.security.SecureRandom());
						// The mapped generator is s·G plus the shared point of the mapping keys,
						// that is, the reader's mapping key times the card's private key.
						mappedCurve.setPeerKey(curve.getGroup().multiply(nonce).add(new EcKey(curve, in).multiply(mapKey.getPrivateKey())));
						return answer(0x82, mapKey.getPublicKey().encode());
					case (byte) 0x83:
						ephemeralKey = mappedCurve.generateKeyPair(new java.security.SecureRandom());
						received = in;
						byte[] k = mappedCurve.keyAgreement(ephemeralKey.getPrivateKey(), new EcKey(mappedCurve, in));
						// The same derivation functions as the reader's, so both sides get equal
						// session keys only if the shared secret matches.
						enc = PaceCardReader.deriveEncKey(k, null);
						mac = PaceCardReader.deriveMacKey(k, null);
						return answer(0x84, ephemeralKey.getPublicKey().encode());
					default:
						Asn1ObjectId pace = Asn1ObjectId.of(Asn1ObjectId.paceOid);
						// The reader's token must be the MAC over the card's own ephemeral public
						// key; otherwise the card answers 6300 and no channel starts.
						if (!Arrays.equals(in, new SingleDesMac(mac).computeMac(ephemeralKey.getPublicKey().computeAuthToken(pace, false), 8)))
						{
							return SmartCardTest.sw(0x6300);
						}
						// The counter starts at zero only after the tokens match, which switches
						// transmit to secure messaging.
						ssc = java.math.BigInteger.ZERO;
						// The card's token is made over the reader's ephemeral key kept in
						// received, so received must not change between step 0x83 and this step.
						return answer(0x86, new SingleDesMac(mac).computeMac(new EcKey(mappedCurve, received).computeAuthToken(pace, false), 8));
				}
			}
			catch (Exception e)
			{
				throw new ServiceException(e.toString(), e);
			}
		}

		static byte[] answer(int tag, byte[] value)
		{
			// Wraps one tag in a 7C object and appends 9000.
			return SmartCardTest.concat(new TlvBuilder(0x7C, new TlvBuilder(tag, value).encode()).encode(), SmartCardTest.sw(0x9000));
		}

		/** Checks the command's MAC, decrypts its data into received and answers 9000 with a MAC. */
		byte[] secureMessaging(byte[] a) throws Exception
		{
			// A zero at index 4 marks an extended length in the next two bytes; otherwise index 4
			// is the length.
			int lc = a[4] == 0 ? (a[5] & 0xFF) << 8 | (a[6] & 0xFF) : a[4] & 0xFF;
			int start = a[4] == 0 ? 7 : 5;
			byte[] objects = Arrays.copyOfRange(a, start, start + lc);
			java.util.Map<Integer, byte[]> dos = TlvBuilder.parse(objects, 0, objects.length);
			// The counter is incremented before the command MAC is checked and is used as 16
			// bytes.
			byte[] counter = AgreementPublicKey.unsigned(ssc = ssc.add(java.math.BigInteger.ONE), 16);
			byte[] header = SecureMessaging.pad(Arrays.copyOf(a, 4), 16);
			// The last 10 bytes of the data objects are the 8E tag, its length and the 8-byte MAC,
			// so they are left out of the MAC input.
			byte[] macInput = SecureMessaging.pad(SmartCardTest.concat(SmartCardTest.concat(counter, header), Arrays.copyOf(objects, objects.length - 10)), 16);
			// The class byte 0x0C and a matching MAC are both required; otherwise 6988.
			if (a[0] != 0x0C || !Arrays.equals(dos.get(0x8E), new SingleDesMac(mac).computeMac(macInput, 8)))
			{
				return SmartCardTest.sw(0x6988);
			}
			javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CBC/NoPadding");
			// The IV is the counter encrypted under the encryption key.
			aes.init(javax.crypto.Cipher.DECRYPT_MODE, enc.getKey(), new javax.crypto.spec.IvParameterSpec(enc.encrypt(counter)));
			// The first byte of the 87 value is skipped before decrypting.
			byte[] clear = aes.doFinal(Arrays.copyOfRange(dos.get(0x87), 1, dos.get(0x87).length));
			// Trailing zeros are skipped, and the copy then also drops the nonzero byte found. For
			// "246810", followed by that byte and nine zeros, end is 6 and six bytes remain.
			int end = clear.length - 1;
			while (clear[end] == 0)
			{
				end--;
			}
			received = Arrays.copyOf(clear, end);
			if (a[1] == 0x2C)
			{
				pin = new String(received, StandardCharsets.ISO_8859_1);
			}
			byte[] status = {(byte) 0x99, 0x02, (byte) 0x90, 0x00};
			// The answer takes a second increment, so each command moves the counter by two.
			byte[] answerCounter = AgreementPublicKey.unsigned(ssc = ssc.add(java.math.BigInteger.ONE), 16);
			byte[] answerMac = new SingleDesMac(mac).computeMac(SecureMessaging.pad(SmartCardTest.concat(answerCounter, status), 16), 8);
			// The answer is the 99 status object, then 8E with its MAC, then 9000.
			return SmartCardTest.concat(SmartCardTest.concat(status, new byte[] {(byte) 0x8E, 0x08}), SmartCardTest.concat(answerMac, SmartCardTest.sw(0x9000)));
		}
	}

	@Test
	void idCardInAPlainReaderRunsPaceAndTakesTheNewPinUnderSecureMessaging() throws Exception
	{
		IdCardInPlainReader card = new IdCardInPlainReader();
		PaceCardReader reader = new PaceCardReader(card, false, null, null);
		assertFalse(reader.usesComfortTunnel());
		reader.changePin("654321".getBytes(), "246810".getBytes());
		assertEquals("246810", card.pin);
		// One secure command moved the counter by two.
		assertEquals(2, card.ssc.intValue());
		assertTrue(reader.isPersistent() == false && reader.getMessageInfo() == 2);
		// A wrong old PIN gives another nonce key, so PACE fails.
		assertThrows(ServiceException.class, () -> new PaceCardReader(new IdCardInPlainReader(), false, null, null).changePin("111111".getBytes(), "246810".getBytes()));
		// This card answers secure commands with a bare 9000 and no MAC, which the reader refuses.
		IdCardInPlainReader stripped = new IdCardInPlainReader()
		{
			@Override
			byte[] secureMessaging(byte[] a)
			{
				return SmartCardTest.sw(0x9000);
			}
		};
		assertThrows(ServiceException.class, () -> new PaceCardReader(stripped, false, null, null).changePin("654321".getBytes(), "246810".getBytes()));
	}

	@Test
	void channelMacIsTheAesCmac() throws Exception
	{
		CryptoKey key = new CryptoKey(HexEncoder.decode("2b7e151628aed2a6abf7158809cf4f3c"));
		// The empty message gives the full 16-byte CMAC; the 8-byte result below is the first
		// eight bytes of the full tag for the one-block message.
		assertEquals("bb1d6929e95937287fa37d129b756746", HexEncoder.encode(new SingleDesMac(key).computeMac(new byte[0], 16)).toLowerCase());
		assertEquals("070a16b46b4d4144", HexEncoder.encode(new SingleDesMac(key).computeMac(HexEncoder.decode("6bc1bee22e409f96e93d7e117393172a"), 8)).toLowerCase());
	}

	@Test
	void multiUseReaderCountsDigestSignaturesUntilACommandOrKeyImportClearsTheCount() throws Exception
	{
		List<byte[]> sent = new ArrayList<>();
		IdCardInComfortReader card = new IdCardInComfortReader()
		{
			@Override
			public byte[] transmit(byte[] a)
			{
				sent.add(a);
				// The signing command returns its own data, bytes 7 up to the two Le bytes, so a
				// signature equals the signed input.
				return a[1] == 0x2A ? SmartCardTest.concat(Arrays.copyOfRange(a, 7, a.length - 2), SmartCardTest.sw(0x9000)) : SmartCardTest.sw(0x9000);
			}
		};
		MultiUseCardReader reader = new MultiUseCardReader(card, 2);
		assertEquals("Multi purpose card multi", reader.getCardName());
		byte[] hash = new byte[32];
		// No uses are left before the first command.
		assertThrows(ServiceException.class, () -> reader.sign(hash, null, 0, false, true));
		// Sending a command sets the remaining uses to 2.
		reader.transmitCommand(new CommandApdu(new byte[] {0x00, 0x20, 0x00, (byte) 0x81}));
		assertEquals(2, reader.remainingUses());
		assertArrayEquals(hash, reader.sign(hash, null, 0, false, true));
		// This call's last argument is false, unlike the digest calls, and the count stays at 1.
		assertArrayEquals(new byte[] {0x30, 0}, Arrays.copyOf(reader.sign(new byte[] {0}, new byte[] {0x30}, 0, false, false), 2));
		assertEquals(1, reader.remainingUses());
		reader.sign(hash, null, 0, false, true);
		// The second digest signature used the last use, so the next one is refused.
		assertThrows(ServiceException.class, () -> reader.sign(hash, null, 0, false, true));
		reader.importKey(new byte[] {1, 2, 3});
		// The import is the DB command with P1 3F, P2 FF and extended length 00 00 03, and it sets
		// the count back to 2.
		assertArrayEquals(new byte[] {0x00, (byte) 0xDB, 0x3F, (byte) 0xFF, 0, 0, 3, 1, 2, 3}, sent.get(sent.size() - 1));
		assertEquals(2, reader.remainingUses());
		reader.resetUses();
		assertEquals(0, reader.remainingUses());
	}
}
