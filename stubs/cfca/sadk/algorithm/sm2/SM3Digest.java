/*
 * Stand-in for the outside crypto library's SM3 digest: BouncyCastle's SM3 digest.
 */
package cfca.sadk.algorithm.sm2;

public final class SM3Digest extends org.bouncycastle.crypto.digests.SM3Digest {
}
