/*
 * Stand-in for the outside crypto library's debug helper.
 */
package cfca.sadk.system;

import cfca.sadk.lib.crypto.Session;
import cfca.sadk.x509.certificate.X509Cert;

import java.security.PrivateKey;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;

public final class SADKDebugger {

	private SADKDebugger() {
	}

	/**
	 * Logging is slf4j-simple's, set by its own system properties, so there is nothing to set here.
	 */
	public static void setDebugger() {
	}

	public static String dump(String value) {
		return String.valueOf(value);
	}

	public static String dump(byte[] value) {
		return value == null ? "null" : Hex.toHexString(value);
	}

	public static String dump(X509Cert value) {
		return String.valueOf(value);
	}

	public static String dump(X509Cert[] value) {
		return Arrays.toString(value);
	}

	public static String dump(Session value) {
		return value == null ? "null" : value.getClass().getName();
	}

	/**
	 * @return <String> the key's algorithm alone, never the key
	 */
	public static String dump(PrivateKey value) {
		return value == null ? "null" : value.getAlgorithm() + " private key";
	}
}
