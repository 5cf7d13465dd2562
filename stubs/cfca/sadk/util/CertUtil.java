/*
 * Stand-in for the outside crypto library's certificate reader.
 */
package cfca.sadk.util;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.x509.certificate.X509Cert;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.util.encoders.Base64;

public final class CertUtil {

	private CertUtil() {
	}

	/**
	 * Read the certificate of an .sm2 file: SEQUENCE { version, encrypted private key, SEQUENCE {
	 * data OID, OCTET STRING certificate } } in base64.
	 * 
	 * @param sm2File <byte[]> base64 text of the .sm2 file
	 * @return <X509Cert> the file's certificate
	 * @throws PKIException
	 */
	public static X509Cert getCertFromSM2(byte[] sm2File) throws PKIException {
		byte[] certificate;
		try {
			ASN1Sequence file = ASN1Sequence.getInstance(Base64.decode(sm2File));
			ASN1Sequence certificateInfo = ASN1Sequence.getInstance(file.getObjectAt(2));
			certificate = ASN1OctetString.getInstance(certificateInfo.getObjectAt(1)).getOctets();
		} catch (Exception ex) {
			throw new PKIException("CertUtil", "invalid sm2 file", ex);
		}
		return new X509Cert(certificate);
	}
}
