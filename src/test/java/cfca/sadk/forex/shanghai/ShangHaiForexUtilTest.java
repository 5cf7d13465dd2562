/*
 * Checks ShangHaiForexUtil against fixed known answers and expected error codes: SM4 with a key
 * taken from an SM3 hash, and envelopes for one SM2 receiver or for two RSA receivers. Receivers
 * come from ShangHaiForexExample's keyPair and selfSignedCert, so each test builds fresh keys and
 * certificates. Where a failure has a fixed code, the test checks the PKIException's error code:
 * 700201 for a bad SM4 key, 700301 for a failed SM4 decryption and 700401 for no receivers.
 */
package cfca.sadk.forex.shanghai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.x509.certificate.X509Cert;

import java.security.KeyPair;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

import org.junit.jupiter.api.Test;

class ShangHaiForexUtilTest {

	/**
	 * The hex of SM3HashMessage("TESTING", null), as asserted first in the known-answer test;
	 * every SM4 answer below rests on this key.
	 */
	private static final String hexKey = "2d34e4c0b7f8a5baa890da687044b2942ee1aceef6d55a2471de2b87eeb4764c";

	/**
	 * Mixes Chinese characters with ASCII and runs past one 16-byte block, so it checks non-ASCII
	 * text and chaining across blocks.
	 */
	private static final String longMessage = "上海外汇 forex message longer than one block";

	@Test
	void sm4EncryptsAndDecryptsWithTheKnownAnswer() throws Exception {
		assertEquals(hexKey, ShangHaiForexUtil.SM3HashMessage("TESTING", null));
		// A fixed answer can only hold if the same key and message give the same output on every
		// call. "abc" gives 24 base64 characters, which is 16 bytes, one padded block.
		assertEquals("X0Crmb2Wsq0YKnag9ScwNA==", ShangHaiForexUtil.SM4EncryptMessage("abc", hexKey));
		String encrypted = ShangHaiForexUtil.SM4EncryptMessage(longMessage, hexKey);
		// This is 88 base64 characters, which decode to 64 bytes, four blocks.
		assertEquals("t8rZ7A6bbx6D3SVfpRBt9Uiovv2wi2/iJKwXpwhKP9hSZ6Emo8PAHSXR5RMjHe07W7OxzyDfER0LF8GIhOf+Ag==",
				encrypted);
		assertEquals(longMessage, ShangHaiForexUtil.SM4DecryptMessage(encrypted, hexKey));
	}

	@Test
	void sm4RejectsBadKeysAndDecryptionWithAnotherKey() throws Exception {
		// Dropping the first two characters leaves 62 hex characters, so the key has the wrong
		// length.
		assertEquals("700201", assertThrows(PKIException.class,
				() -> ShangHaiForexUtil.SM4EncryptMessage("abc", hexKey.substring(2))).getErrorCode());
		// The length stays at 64, but 'x' is not a hex digit; this is expected to give the same
		// code as a bad length.
		assertEquals("700201", assertThrows(PKIException.class,
				() -> ShangHaiForexUtil.SM4EncryptMessage("abc", hexKey.replace('d', 'x'))).getErrorCode());
		String otherKey = ShangHaiForexUtil.SM3HashMessage("OTHER", null);
		// Decrypting the "abc" answer with a different SM3-derived key must fail with 700301
		// rather than return wrong text.
		assertEquals("700301", assertThrows(PKIException.class,
				() -> ShangHaiForexUtil.SM4DecryptMessage("X0Crmb2Wsq0YKnag9ScwNA==", otherKey)).getErrorCode());
	}

	@Test
	void envelopeOpensForSM2Receiver() throws Exception {
		KeyPair pair = sm2Pair();
		X509Cert cert = ShangHaiForexExample.selfSignedCert(pair, "SM3withSM2");
		String envelope = ShangHaiForexUtil.envelopeMessage(longMessage, "SM4/CBC/PKCS7Padding",
				new X509Cert[] { cert }, null);
		assertEquals(longMessage, ShangHaiForexUtil.openEnvelopeMessage(envelope, pair.getPrivate(), cert, null));
	}

	@Test
	void envelopeOpensForEachOfTwoRSAReceivers() throws Exception {
		KeyPair[] pairs = { rsaPair(), rsaPair() };
		X509Cert[] certs = { ShangHaiForexExample.selfSignedCert(pairs[0], "SHA256withRSA"),
				ShangHaiForexExample.selfSignedCert(pairs[1], "SHA256withRSA") };
		// One envelope carries both receivers, and each receiver below must open it with only its
		// own key and certificate.
		String envelope = ShangHaiForexUtil.envelopeMessage(longMessage, "DESede/CBC/PKCS7Padding", certs, null);
		for (int i = 0; i < pairs.length; i++)
			assertEquals(longMessage,
					ShangHaiForexUtil.openEnvelopeMessage(envelope, pairs[i].getPrivate(), certs[i], null));
	}

	@Test
	void envelopeRejectsMissingReceiversAndOpeningByOthers() throws Exception {
		KeyPair pair = sm2Pair();
		X509Cert cert = ShangHaiForexExample.selfSignedCert(pair, "SM3withSM2");
		KeyPair otherPair = sm2Pair();
		X509Cert otherCert = ShangHaiForexExample.selfSignedCert(otherPair, "SM3withSM2");

		// A null array and an empty array of receivers are both expected to fail with 700401.
		assertEquals("700401", assertThrows(PKIException.class,
				() -> ShangHaiForexUtil.envelopeMessage("abc", "SM4/CBC/PKCS7Padding", null, null)).getErrorCode());
		assertEquals("700401", assertThrows(PKIException.class,
				() -> ShangHaiForexUtil.envelopeMessage("abc", "SM4/CBC/PKCS7Padding", new X509Cert[0], null))
				.getErrorCode());
		// RC2 is not an accepted cipher name; any PKIException passes here.
		assertThrows(PKIException.class,
				() -> ShangHaiForexUtil.envelopeMessage("abc", "RC2/CBC/PKCS7Padding", new X509Cert[] { cert }, null));

		String envelope = ShangHaiForexUtil.envelopeMessage("abc", "SM4/CBC/PKCS7Padding", new X509Cert[] { cert },
				null);
		// otherCert was never a receiver of this envelope.
		assertThrows(PKIException.class,
				() -> ShangHaiForexUtil.openEnvelopeMessage(envelope, otherPair.getPrivate(), otherCert, null));
		// This uses the right certificate but the wrong private key.
		assertThrows(PKIException.class,
				() -> ShangHaiForexUtil.openEnvelopeMessage(envelope, otherPair.getPrivate(), cert, null));
		// A fixed string, not an envelope from envelopeMessage, must also fail with a
		// PKIException.
		assertThrows(PKIException.class,
				() -> ShangHaiForexUtil.openEnvelopeMessage("bm90IGFuIGVudmVsb3Bl", pair.getPrivate(), cert, null));
	}

	private static KeyPair sm2Pair() throws Exception {
		return ShangHaiForexExample.keyPair("EC", new ECGenParameterSpec("sm2p256v1"));
	}

	private static KeyPair rsaPair() throws Exception {
		return ShangHaiForexExample.keyPair("RSA", new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4));
	}
}
