/*
 * Wraps SADK crypto calls as string-in, string-out helpers for SM3 hashing, SM4 encryption and
 * decryption with a combined hex IV and key, and digital envelopes made for or opened by X.509
 * certificate holders. Each public method follows the same path: an optional debug dump of its
 * inputs, then null and format checks that throw PKIException with a code from the implemented
 * error-code interface. Next, text is turned into UTF-8 bytes and passed to SM3Digest, EncryptUtil
 * or EnvelopeUtil, and the result is turned back into a string. The only shared state is the
 * static logger and charset name, set once at class load, so the methods need no call order.
 */
package cfca.sadk.forex.shanghai;

import cfca.org.slf4j.Logger;
import cfca.org.slf4j.LoggerFactory;
import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.algorithm.sm2.SM3Digest;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;
import cfca.sadk.org.bouncycastle.util.encoders.Hex;
import cfca.sadk.system.SADKDebugger;
import cfca.sadk.util.EncryptUtil;
import cfca.sadk.util.EnvelopeUtil;
import cfca.sadk.x509.certificate.X509Cert;

import java.io.UnsupportedEncodingException;
import java.security.PrivateKey;

/**
 * 上海外汇交易中心
 * */
public final class ShangHaiForexUtil implements ShangHaiForexErrcode {

	/**
	 * Assigned in the static block, only after the debugger setup call has run.
	 */
	private static final Logger logger;

	/**
	 * "utf8" is a Java alias for UTF-8; every text-to-bytes and bytes-to-text step below uses it,
	 * so encrypted and enveloped text round-trips only when both sides use this charset.
	 */
	private static final String charsetName = "utf8";

	static {
		// Runs once at class load; the same helper's dump method formats inputs in every debug
		// message below.
		SADKDebugger.setDebugger();
		logger = LoggerFactory.getLogger(ShangHaiForexUtil.class);
	}

	/**
	 * Holds only static methods, so no instance is ever needed.
	 */
	private ShangHaiForexUtil() {
	}

	/**
	 * Make hash message by sm3
	 * 
	 * @param sourceMessage <String> source message before hash
	 * @param x509Cert      <X509Cert> SM2 certificate whose Z value is hashed
	 *                      before the message, may be null
	 * @return <String> hash message in hex string
	 * @throws PKIException
	 * */
	public static final String SM3HashMessage(String sourceMessage, X509Cert x509Cert) throws PKIException {

		// The debug message is built only when debug logging is on, so the dumps cost nothing
		// otherwise.
		if (logger.isDebugEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("SM3HashMessage>>>>>>Running");
			buffer.append("\n sourceMessage: ");
			buffer.append(SADKDebugger.dump(sourceMessage));
			buffer.append("\n receiverCerts: ");
			buffer.append(SADKDebugger.dump(x509Cert));
			logger.debug(buffer.toString());
		}

		// Null is rejected, but an empty string passes and hashes zero message bytes.
		if (sourceMessage == null)
			throw new PKIException(ERROR_SM3HashMessage, "missing sourceMessage");

		// A null certificate is allowed and gives plain SM3 of the message; a non-SM2 certificate
		// is rejected before any hashing starts.
		if (x509Cert != null && !x509Cert.isSM2Cert())
			throw new PKIException(ERROR_SM3HashMessage, "invalid x509Cert");

		byte[] sourceData;
		try {
			sourceData = sourceMessage.getBytes(charsetName);
		} catch (UnsupportedEncodingException ex) {
			if (logger.isErrorEnabled())
				logger.error("SM3HashMessage<<<<<<Failure: encode utf8 fail for sourceMessage", ex);
			throw new PKIException(ERROR_SM3HashMessage, "encode utf8 fail for sourceMessage", ex);
		}

		// SM3 output is always 32 bytes, so this buffer exactly fits doFinal.
		byte[] hashBytes = new byte[32];
		SM3Digest digest = new SM3Digest();
		// With a certificate, the 32-byte Z value of its SM2 public key goes in first, so the
		// result is SM3(Z || message), the digest form that SM2 signing is computed over; without
		// one the result is SM3(message) alone.
		if (x509Cert != null) {
			try {
				// A failed cast or any error while fetching Z is rewrapped under the hash error
				// code, with the cause kept.
				SM2PublicKey sm2PublicKey = (SM2PublicKey) x509Cert.getPublicKey();
				digest.update(sm2PublicKey.getDefaultZ(), 0, 32);
			} catch (Exception ex) {
				if (logger.isErrorEnabled())
					logger.error("SM3HashMessage<<<<<<Failure: fetch zvalue failure", ex);
				throw new PKIException(ERROR_SM3HashMessage, "fetch zvalue failure", ex);
			}
		}
		digest.update(sourceData, 0, sourceData.length);
		digest.doFinal(hashBytes, 0);

		// 32 digest bytes become 64 hex characters.
		String hexHash = Hex.toHexString(hashBytes);
		if (logger.isDebugEnabled())
			logger.debug("SM3HashMessage<<<<<<Finished");
		return hexHash;
	}

	/**
	 * SM4 encrypt message
	 * 
	 * @param sourceMessage <String> source message
	 * @param hexKey        <String> key of message encrypt
	 * @return <String> encrypted message in base64 text
	 * @throws PKIException
	 * */
	public static final String SM4EncryptMessage(String sourceMessage, String hexKey) throws PKIException {

		if (logger.isDebugEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("SM4EncryptMessage>>>>>>Running");
			buffer.append("\n sourceMessage: ");
			buffer.append(SADKDebugger.dump(sourceMessage));
			buffer.append("\n hexKey length: ");
			buffer.append(hexKey == null ? "null" : String.valueOf(hexKey.length()));
			logger.debug(buffer.toString());
		}

		// The message is encoded before the key is checked, so with both arguments bad the message
		// error is reported first.
		if (sourceMessage == null)
			throw new PKIException(ERROR_SM4EncryptMessage, "missing sourceMessage");

		byte[] sourceData;
		try {
			sourceData = sourceMessage.getBytes(charsetName);
		} catch (UnsupportedEncodingException ex) {
			if (logger.isErrorEnabled())
				logger.error("SM4EncryptMessage<<<<<<Failure: encode utf8 failure for sourceMessage", ex);
			throw new PKIException(ERROR_EnvelopeMessage, "encode utf8 failure for sourceMessage", ex);
		}

		if (hexKey == null)
			throw new PKIException(ERROR_SM4EncryptMessage, "missing hexKey");
		// 64 hex characters are expected because they decode to 32 bytes: a 16-byte IV followed by
		// a 16-byte SM4 key.
		if (hexKey.length() != 64)
			throw new PKIException(ERROR_SM4EncryptMessage, "invalid length of hexKey");

		byte[] hexBytes;
		try {
			hexBytes = Hex.decode(hexKey);
		} catch (Exception ex) {
			if (logger.isErrorEnabled())
				logger.error("SM4EncryptMessage<<<<<<Failure: hex decode failure for hexKey", ex);
			throw new PKIException(ERROR_SM4EncryptMessage, "hex decode failure for hexKey", ex);
		}

		// The character count alone doesn't fix the decoded size, so the byte count is checked
		// again after decoding.
		if (hexBytes.length != 32)
			throw new PKIException(ERROR_SM4EncryptMessage, "invalid encode of hexKey");

		// Hex characters 0 to 31 give the IV and characters 32 to 63 give the key;
		// SM4DecryptMessage splits the same way, so the same hexKey must be used on both sides.
		byte[] iv = new byte[16];
		System.arraycopy(hexBytes, 0, iv, 0, 16);
		byte[] key = new byte[16];
		System.arraycopy(hexBytes, 16, key, 0, 16);

		byte[] base64EncryptBytes;
		try {
			// Per this method's contract, the returned bytes are base64 text; any failure inside
			// is rewrapped with the encrypt error code.
			base64EncryptBytes = EncryptUtil.encryptMessageBySM4(sourceData, iv, key);
		} catch (Exception ex) {
			if (logger.isErrorEnabled())
				logger.error("SM4EncryptMessage<<<<<<Failure: encryptMessageBySM4 failure", ex);
			throw new PKIException(ERROR_SM4EncryptMessage, "encryptMessageBySM4 failure", ex);
		}

		String base64EncryptText;
		try {
			// Base64 output is ASCII, so decoding it as UTF-8 keeps every byte unchanged.
			base64EncryptText = new String(base64EncryptBytes, charsetName);
		} catch (UnsupportedEncodingException ex) {
			if (logger.isErrorEnabled())
				logger.error("SM4EncryptMessage<<<<<<Failure: decode utf8 failure for base64EncryptBytes", ex);
			throw new PKIException(ERROR_SM4EncryptMessage, "decode utf8 failure for base64EncryptBytes", ex);
		}
		if (logger.isDebugEnabled())
			logger.debug("SM4EncryptMessage<<<<<<Finished: base64EncryptText<<" + base64EncryptText);

		return base64EncryptText;
	}

	/**
	 * SM4 decrypt message
	 * 
	 * @param encryptedMessage <String> encrypted message in base64 text
	 * @param hexKey           <String> key of message encrypt
	 * @return <String> source message before encrypt
	 * @throws PKIException
	 * */
	public static final String SM4DecryptMessage(String encryptedMessage, String hexKey) throws PKIException {

		if (logger.isDebugEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("SM4DecryptMessage>>>>>>Running");
			buffer.append("\n encryptedMessage: ");
			buffer.append(SADKDebugger.dump(encryptedMessage));
			buffer.append("\n hexKey length: ");
			buffer.append(hexKey == null ? "null" : String.valueOf(hexKey.length()));
			logger.debug(buffer.toString());
		}

		// Unlike encryption, the key is validated before any message conversion takes place.
		if (encryptedMessage == null)
			throw new PKIException(ERROR_SM4DecryptMessage, "missing encryptedMessage");

		if (hexKey == null)
			throw new PKIException(ERROR_SM4DecryptMessage, "missing hexKey");
		// Same 64-character rule as SM4EncryptMessage, since both methods split the decoded key
		// identically.
		if (hexKey.length() != 64)
			throw new PKIException(ERROR_SM4DecryptMessage, "invalid length of hexKey");

		byte[] hexBytes;
		try {
			hexBytes = Hex.decode(hexKey);
		} catch (Exception ex) {
			if (logger.isErrorEnabled())
				logger.error("SM4DecryptMessage<<<<<<Failure: hex decode failure for hexKey", ex);
			throw new PKIException(ERROR_SM4DecryptMessage, "hex decode failure for hexKey", ex);
		}

		if (hexBytes.length != 32)
			throw new PKIException(ERROR_SM4DecryptMessage, "invalid encode of hexKey");

		// First 16 bytes form the IV and the last 16 the key, matching the encryption side.
		byte[] iv = new byte[16];
		System.arraycopy(hexBytes, 0, iv, 0, 16);
		byte[] key = new byte[16];
		System.arraycopy(hexBytes, 16, key, 0, 16);

		byte[] decryptBytes;
		try {
			// The base64 text is passed as its UTF-8 bytes without decoding it here, in the same
			// form encryptMessageBySM4 returned; a charset failure in getBytes is also caught by
			// this block.
			decryptBytes = EncryptUtil.decryptMessageBySM4(encryptedMessage.getBytes(charsetName), iv, key);
		} catch (Exception ex) {
			if (logger.isErrorEnabled())
				logger.error("SM4DecryptMessage<<<<<<Failure: decryptMessageBySM4 failure", ex);
			throw new PKIException(ERROR_SM4DecryptMessage, "decryptMessageBySM4 failure", ex);
		}
		if (logger.isDebugEnabled())
			logger.debug("SM4DecryptMessage<<<<<<Okay: decryptBytes<<0x" + SADKDebugger.dump(decryptBytes));

		String decryptText;
		try {
			// new String replaces malformed UTF-8 sequences rather than failing, so plaintext that
			// was not UTF-8 text comes back altered, not as an error.
			decryptText = new String(decryptBytes, charsetName);
		} catch (UnsupportedEncodingException ex) {
			if (logger.isErrorEnabled())
				logger.error("SM4DecryptMessage<<<<<<Failure: decode utf8 failure for decryptBytes", ex);
			throw new PKIException(ERROR_SM4EncryptMessage, "decode utf8 failure for decryptBytes", ex);
		}
		if (logger.isDebugEnabled())
			logger.debug("SM4DecryptMessage<<<<<<Finished: decryptText<<" + decryptText);

		return decryptText;
	}

	/**
	 * Make envelope message for the given receiver certificates.
	 * 
	 * @param sourceMessage      <String> message in text format
	 * @param symmetricAlgorithm <String> symmetric algorithm the message text is
	 *                           encrypted with
	 * @param receiverCerts      <X509Cert[]> array of cert to encrypt envelope
	 *                           message, the first one must be set
	 * @param session            <Session> crypto session, software session if null
	 * @return <String> envelope message in base64 text
	 * @throws PKIException
	 * */
	public static String envelopeMessage(String sourceMessage, String symmetricAlgorithm, X509Cert[] receiverCerts,
			Session session) throws PKIException {

		if (logger.isDebugEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("envelopeMessage>>>>>>Running");
			buffer.append("\n sourceMessage: ");
			buffer.append(SADKDebugger.dump(sourceMessage));
			buffer.append("\n symmetricAlgorithm: ");
			buffer.append(SADKDebugger.dump(symmetricAlgorithm));
			buffer.append("\n receiverCerts: ");
			buffer.append(SADKDebugger.dump(receiverCerts));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}

		// Null is rejected but an empty message is still enveloped.
		if (sourceMessage == null)
			throw new PKIException(ERROR_EnvelopeMessage, "missing sourceMessage");

		if (symmetricAlgorithm == null)
			throw new PKIException(ERROR_EnvelopeMessage, "missing symmetricAlgorithm");

		// check receiverCerts
		if (receiverCerts == null || receiverCerts.length == 0 || receiverCerts[0] == null)
			throw new PKIException(ERROR_EnvelopeMessage, "missing receiverCerts");

		// default session
		if (session == null)
			session = BCSoftLib.INSTANCE();

		// A null session has already been replaced by the software library instance, so
		// EnvelopeUtil always gets a session.
		byte[] sourceData;
		try {
			sourceData = sourceMessage.getBytes(charsetName);
		} catch (UnsupportedEncodingException ex) {
			if (logger.isErrorEnabled())
				logger.error("EnvelopeMessage<<<<<<Failure: encode utf8 failure for sourceMessage", ex);
			throw new PKIException(ERROR_EnvelopeMessage, "encode utf8 failure for sourceMessage", ex);
		}

		byte[] base64EnvelopeMessageBytes;
		// Only the first certificate chooses the overload: an RSA certificate adds the extra
		// argument 2, anything else uses the plain call, and a mixed array still follows the first
		// entry. Entries after the first are not null-checked here. EnvelopeUtil's own
		// PKIException is not caught, so it surfaces with its own code rather than
		// ERROR_EnvelopeMessage.
		if (receiverCerts[0].isRSACert())
			base64EnvelopeMessageBytes = EnvelopeUtil.envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts,
					session, 2);
		else
			base64EnvelopeMessageBytes = EnvelopeUtil.envelopeMessage(sourceData, symmetricAlgorithm, receiverCerts,
					session);

		String base64EnvelopeMessageText;
		try {
			// Per the method contract the envelope bytes are base64, which is ASCII and survives
			// UTF-8 decoding unchanged.
			base64EnvelopeMessageText = new String(base64EnvelopeMessageBytes, charsetName);
		} catch (UnsupportedEncodingException ex) {
			if (logger.isErrorEnabled())
				logger.error("EnvelopeMessage<<<<<<Failure: decode utf8 failure for base64EnvelopeMessageBytes", ex);
			throw new PKIException(ERROR_EnvelopeMessage, "decode utf8 failure for base64EnvelopeMessageBytes", ex);
		}
		if (logger.isDebugEnabled())
			logger.debug("EnvelopeMessage<<<<<<Finished: base64EnvelopeMessageText<<" + base64EnvelopeMessageText);

		return base64EnvelopeMessageText;
	}

	/**
	 * Open a envelope message
	 * 
	 * @param base64EnvelopeMessage <String> envelope message
	 * @param privateKey            <PrivateKey> private key of the recipient
	 * @param recipientCert         <X509Cert> x509 certificate of the recipient
	 * @param session               <Session> crypto session, software session if null
	 * @return <String> message text of source envelope message
	 * @throws PKIException
	 * */
	public static String openEnvelopeMessage(String base64EnvelopeMessage, PrivateKey privateKey,
			X509Cert recipientCert, Session session) throws PKIException {

		if (logger.isDebugEnabled()) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("envelopeMessage>>>>>>Running");
			buffer.append("\n base64EnvelopeMessage: ");
			buffer.append(SADKDebugger.dump(base64EnvelopeMessage));
			buffer.append("\n privateKey: ");
			buffer.append(SADKDebugger.dump(privateKey));
			buffer.append("\n recipientCert: ");
			buffer.append(SADKDebugger.dump(recipientCert));
			buffer.append("\n session: ");
			buffer.append(SADKDebugger.dump(session));
			logger.debug(buffer.toString());
		}

		// All three inputs are required; only the session may be null.
		if (base64EnvelopeMessage == null)
			throw new PKIException(ERROR_OpenEnvelopeMessage, "missing base64EnvelopeMessage");

		if (privateKey == null)
			throw new PKIException(ERROR_OpenEnvelopeMessage, "missing privateKey");

		if (recipientCert == null)
			throw new PKIException(ERROR_OpenEnvelopeMessage, "missing recipientCert");

		// Same software default as envelopeMessage, so a null session on both sides uses the same
		// library.
		if (session == null)
			session = BCSoftLib.INSTANCE();

		byte[] base64EnvelopeMessageBytes;
		try {
			// The base64 text is handed over as bytes; decoding it is left to EnvelopeUtil.
			base64EnvelopeMessageBytes = base64EnvelopeMessage.getBytes(charsetName);
		} catch (UnsupportedEncodingException ex) {
			if (logger.isErrorEnabled())
				logger.error("OpenEnvelopeMessage<<<<<<Failure: encode utf8 failure for base64EnvelopeMessage", ex);
			throw new PKIException(ERROR_OpenEnvelopeMessage, "encode utf8 failure for base64EnvelopeMessage", ex);
		}

		// Failures here are not caught, so the caller sees EnvelopeUtil's PKIException and its
		// code, not ERROR_OpenEnvelopeMessage.
		byte[] decryptMessageBytes = EnvelopeUtil.openEvelopedMessage(base64EnvelopeMessageBytes, privateKey,
				recipientCert, session);

		String decryptMessageText;
		try {
			// Malformed UTF-8 in the opened content is replaced, not reported, so only content
			// that was enveloped from UTF-8 text round-trips exactly.
			decryptMessageText = new String(decryptMessageBytes, charsetName);
		} catch (UnsupportedEncodingException ex) {
			if (logger.isErrorEnabled())
				logger.error("OpenEnvelopeMessage<<<<<<Failure: decode utf8 failure for decryptMessageBytes", ex);
			throw new PKIException(ERROR_OpenEnvelopeMessage, "decode utf8 failure for decryptMessageBytes", ex);
		}

		if (logger.isDebugEnabled())
			logger.debug("OpenEnvelopeMessage<<<<<<Finished: decryptMessageText<<" + decryptMessageText);

		return decryptMessageText;
	}
}
