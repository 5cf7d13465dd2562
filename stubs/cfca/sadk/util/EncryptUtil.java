/*
 * Stand-in for the outside crypto library's SM4 message cipher: hands on to BouncyCastle.
 */
package cfca.sadk.util;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;

public final class EncryptUtil {

	private EncryptUtil() {
	}

	/**
	 * @return <byte[]> base64 text of the SM4/CBC/PKCS7Padding ciphertext
	 */
	public static byte[] encryptMessageBySM4(byte[] data, byte[] iv, byte[] key) throws PKIException {
		return sm4(Cipher.ENCRYPT_MODE, data, iv, key);
	}

	/**
	 * @return <byte[]> the plain bytes of the base64 SM4/CBC/PKCS7Padding ciphertext
	 */
	public static byte[] decryptMessageBySM4(byte[] base64Data, byte[] iv, byte[] key) throws PKIException {
		return sm4(Cipher.DECRYPT_MODE, base64Data, iv, key);
	}

	private static byte[] sm4(int mode, byte[] data, byte[] iv, byte[] key) throws PKIException {
		try {
			Cipher cipher = Cipher.getInstance("SM4/CBC/PKCS7Padding", BCSoftLib.INSTANCE().getProvider());
			cipher.init(mode, new SecretKeySpec(key, "SM4"), new IvParameterSpec(iv));
			if (mode == Cipher.ENCRYPT_MODE)
				return Base64.encode(cipher.doFinal(data));
			return cipher.doFinal(Base64.decode(data));
		} catch (Exception ex) {
			throw new PKIException("EncryptUtil", mode == Cipher.ENCRYPT_MODE ? "SM4 encrypt failure"
					: "SM4 decrypt failure", ex);
		}
	}
}
