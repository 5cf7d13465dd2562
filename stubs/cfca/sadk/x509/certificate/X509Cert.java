/*
 * Stand-in for the outside crypto library's X.509 certificate: read by BouncyCastle.
 */
package cfca.sadk.x509.certificate;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.algorithm.sm2.SM2PublicKey;
import cfca.sadk.lib.crypto.bcsoft.BCSoftLib;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

public final class X509Cert {

	private final X509Certificate certificate;

	// an SM2PublicKey for an SM2 certificate, the plain key otherwise
	private final PublicKey publicKey;

	/**
	 * @param encoded <byte[]> the certificate in DER or PEM
	 * @throws PKIException
	 */
	public X509Cert(byte[] encoded) throws PKIException {
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509", BCSoftLib.INSTANCE().getProvider());
			certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoded));
			if (certificate == null)
				throw new CertificateException("no certificate found");
		} catch (Exception ex) {
			throw new PKIException("X509Cert", "invalid certificate", ex);
		}
		PublicKey key = certificate.getPublicKey();
		publicKey = GMObjectIdentifiers.sm2p256v1.equals(
				SubjectPublicKeyInfo.getInstance(key.getEncoded()).getAlgorithm().getParameters())
						? new SM2PublicKey((BCECPublicKey) key) : key;
	}

	/**
	 * @return <boolean> whether the public key is on the SM2 curve
	 */
	public boolean isSM2Cert() {
		return publicKey instanceof SM2PublicKey;
	}

	public boolean isRSACert() {
		return publicKey instanceof RSAPublicKey;
	}

	/**
	 * @return <PublicKey> an SM2PublicKey for an SM2 certificate, the plain key otherwise
	 */
	public PublicKey getPublicKey() {
		return publicKey;
	}

	/**
	 * @return <byte[]> the certificate in DER
	 * @throws PKIException
	 */
	public byte[] getEncoded() throws PKIException {
		try {
			return certificate.getEncoded();
		} catch (CertificateException ex) {
			throw new PKIException("X509Cert", "encode certificate failure", ex);
		}
	}

	@Override
	public String toString() {
		return "subject=" + certificate.getSubjectX500Principal() + ", serial=" + certificate.getSerialNumber();
	}
}
