/*
 * Stand-in for the outside crypto library's hex encoder: hands on to BouncyCastle.
 */
package cfca.sadk.org.bouncycastle.util.encoders;

public final class Hex {

	private Hex() {
	}

	public static String toHexString(byte[] data) {
		return org.bouncycastle.util.encoders.Hex.toHexString(data);
	}

	public static byte[] decode(String data) {
		return org.bouncycastle.util.encoders.Hex.decode(data);
	}
}
