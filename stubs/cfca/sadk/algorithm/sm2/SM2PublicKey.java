/*
 * Stand-in for the outside crypto library's SM2 public key: a BouncyCastle EC public key on the
 * SM2 curve.
 */
package cfca.sadk.algorithm.sm2;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;

public final class SM2PublicKey extends BCECPublicKey {

	private static final long serialVersionUID = 1L;

	private static final byte[] defaultUserId = "1234567812345678".getBytes(StandardCharsets.US_ASCII);

	public SM2PublicKey(BCECPublicKey key) {
		super(key.getAlgorithm(), key);
	}

	/**
	 * @return <byte[]> Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) for the default user ID
	 */
	public byte[] getDefaultZ() {
		ECParameterSpec spec = getParameters();
		ECPoint g = spec.getG().normalize();
		ECPoint q = getQ().normalize();
		SM3Digest digest = new SM3Digest();
		int entl = defaultUserId.length * 8;
		digest.update((byte) (entl >> 8));
		digest.update((byte) entl);
		digest.update(defaultUserId, 0, defaultUserId.length);
		for (ECFieldElement element : new ECFieldElement[] { spec.getCurve().getA(), spec.getCurve().getB(),
				g.getAffineXCoord(), g.getAffineYCoord(), q.getAffineXCoord(), q.getAffineYCoord() }) {
			byte[] encoded = element.getEncoded();
			digest.update(encoded, 0, encoded.length);
		}
		byte[] z = new byte[digest.getDigestSize()];
		digest.doFinal(z, 0);
		return z;
	}
}
