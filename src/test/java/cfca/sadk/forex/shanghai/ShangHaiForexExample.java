/*
 * Builds one SM2 and one RSA key pair, each with a self-signed certificate, then calls each
 * ShangHaiForexUtil method once and prints the results: SM3 hashing without and with a
 * certificate, an SM4 round trip, and an envelope made and opened for each receiver. The tests
 * also use keyPair and selfSignedCert to make fresh receivers. Both methods use the single
 * BouncyCastleProvider held in provider. It is passed straight to each getInstance and signer
 * builder, so it never has to be registered with Security.
 */
package cfca.sadk.forex.shanghai;

import cfca.sadk.x509.certificate.X509Cert;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Example: makes an SM2 and an RSA receiver, then calls each ShangHaiForexUtil method and prints
 * what comes back.
 * */
public final class ShangHaiForexExample {

	private static final Provider provider = new BouncyCastleProvider();

	public static void main(String[] args) throws Exception {
		// The EC generator with the named curve sm2p256v1 gives an SM2 key pair, which is signed
		// below with SM3withSM2.
		KeyPair sm2Pair = keyPair("EC", new ECGenParameterSpec("sm2p256v1"));
		X509Cert sm2Cert = selfSignedCert(sm2Pair, "SM3withSM2");
		KeyPair rsaPair = keyPair("RSA", new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4));
		X509Cert rsaCert = selfSignedCert(rsaPair, "SHA256withRSA");

		String message = "forex message";
		System.out.println("SM3 hash: " + ShangHaiForexUtil.SM3HashMessage(message, null));
		System.out.println("SM3 hash after the SM2 certificate's Z: " + ShangHaiForexUtil.SM3HashMessage(message, sm2Cert));

		// The SM3 hash of a fixed string is a 64-character hex value, and it serves as the SM4 key
		// here; ShangHaiForexUtilTest pins this same value as its hexKey.
		String hexKey = ShangHaiForexUtil.SM3HashMessage("TESTING", null);
		String encrypted = ShangHaiForexUtil.SM4EncryptMessage(message, hexKey);
		System.out.println("SM4 encrypted: " + encrypted);
		System.out.println("SM4 decrypted: " + ShangHaiForexUtil.SM4DecryptMessage(encrypted, hexKey));

		String sm2Envelope = ShangHaiForexUtil.envelopeMessage(message, "SM4/CBC/PKCS7Padding",
				new X509Cert[] { sm2Cert }, null);
		System.out.println("SM2 envelope: " + sm2Envelope);
		// Opening needs both the receiver's private key and the same certificate the envelope was
		// made for.
		System.out.println("SM2 envelope opened: "
				+ ShangHaiForexUtil.openEnvelopeMessage(sm2Envelope, sm2Pair.getPrivate(), sm2Cert, null));

		String rsaEnvelope = ShangHaiForexUtil.envelopeMessage(message, "AES/CBC/PKCS7Padding",
				new X509Cert[] { rsaCert }, null);
		System.out.println("RSA envelope: " + rsaEnvelope);
		System.out.println("RSA envelope opened: "
				+ ShangHaiForexUtil.openEnvelopeMessage(rsaEnvelope, rsaPair.getPrivate(), rsaCert, null));
	}

	public static KeyPair keyPair(String algorithm, AlgorithmParameterSpec spec) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, provider);
		generator.initialize(spec);
		return generator.generateKeyPair();
	}

	/**
	 * @return <X509Cert> a self-signed certificate for the key pair, valid for a day
	 * */
	public static X509Cert selfSignedCert(KeyPair pair, String signatureAlgorithm) throws Exception {
		// The subject ends with System.nanoTime() so that two certificates made in the same
		// millisecond still get different names, since their serial numbers (the millisecond time)
		// would be equal.
		X500Name name = new X500Name("CN=" + pair.getPublic().getAlgorithm() + " receiver " + System.nanoTime());
		Date now = new Date();
		// Issuer and subject are the same name, and the validity runs from now to now plus
		// 86,400,000 ms (24 × 60 × 60 × 1000, one day).
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()),
				now, new Date(now.getTime() + 86400000L), name, pair.getPublic());
		// The certificate is signed with the pair's own private key, and its DER bytes are read
		// back into an X509Cert.
		return new X509Cert(builder.build(new JcaContentSignerBuilder(signatureAlgorithm).setProvider(provider)
				.build(pair.getPrivate())).getEncoded());
	}
}
