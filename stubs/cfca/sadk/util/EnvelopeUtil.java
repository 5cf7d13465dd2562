/*
 * Stand-in for the outside crypto library's digital envelope: a CMS EnvelopedData (RFC 5652) made
 * and opened with the ciphers of the session it is handed.
 */
package cfca.sadk.util;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.x509.certificate.X509Cert;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.util.encoders.Base64;

/**
 * Wraps data in a CMS-shaped envelope: a fresh random key, of the length paired with the chosen
 * cipher name, encrypts the data under a random IV. Each certificate then gets a recipient entry
 * holding that key, encrypted with RSA PKCS#1 or, for any non-RSA key, SM2. Opening decodes the
 * base64 DER and picks the recipient entry whose issuer and serial match the given certificate. It
 * unwraps the key by that entry's algorithm OID, then finds the content cipher by its OID through
 * the parallel arrays, which must stay index-aligned.
 */
public final class EnvelopeUtil {

	// content types of GM/T 0010
	private static final ASN1ObjectIdentifier sm2Data = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.1");
	private static final ASN1ObjectIdentifier sm2EnvelopedData = new ASN1ObjectIdentifier("1.2.156.10197.6.1.4.2.3");

	private static final String[] algorithms = { "SM4/CBC/PKCS7Padding", "AES/CBC/PKCS7Padding",
			"DESede/CBC/PKCS7Padding" };
	private static final ASN1ObjectIdentifier[] algorithmOids = { GMObjectIdentifiers.sms4_cbc,
			NISTObjectIdentifiers.id_aes128_CBC, PKCSObjectIdentifiers.des_EDE3_CBC };
	private static final int[] keyLengths = { 16, 16, 24 };

	private static final String rsaCipher = "RSA/ECB/PKCS1Padding";
	private static final String sm2Cipher = "SM2";

	private EnvelopeUtil() {
	}

	/**
	 * Make an envelope with the GM/T 0010 content types.
	 * 
	 * @return <byte[]> base64 text of the DER ContentInfo
	 * @throws PKIException
	 */
	public static byte[] envelopeMessage(byte[] data, String symmetricAlgorithm, X509Cert[] certs, Session session)
			throws PKIException {
		return envelope(data, symmetricAlgorithm, certs, session, sm2EnvelopedData, sm2Data);
	}

	/**
	 * Make an envelope; form 2 writes the RFC 5652 content types, any other form the GM/T 0010 ones.
	 * 
	 * @return <byte[]> base64 text of the DER ContentInfo
	 * @throws PKIException
	 */
	public static byte[] envelopeMessage(byte[] data, String symmetricAlgorithm, X509Cert[] certs, Session session,
			int form) throws PKIException {
		if (form == 2)
			return envelope(data, symmetricAlgorithm, certs, session, PKCSObjectIdentifiers.envelopedData,
					PKCSObjectIdentifiers.data);
		return envelopeMessage(data, symmetricAlgorithm, certs, session);
	}

	private static byte[] envelope(byte[] data, String symmetricAlgorithm, X509Cert[] certs, Session session,
			ASN1ObjectIdentifier envelopedType, ASN1ObjectIdentifier dataType) throws PKIException {
		int index = Arrays.asList(algorithms).indexOf(symmetricAlgorithm);
		if (index < 0)
			throw new PKIException("EnvelopeUtil", "unsupported symmetric algorithm: " + symmetricAlgorithm);
		try {
			Provider provider = session.getProvider();
			SecureRandom random = new SecureRandom();
			byte[] key = new byte[keyLengths[index]];
			random.nextBytes(key);
			Cipher cipher = Cipher.getInstance(algorithms[index], provider);
			byte[] iv = new byte[cipher.getBlockSize()];
			random.nextBytes(iv);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey(index, key), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data);

			ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
			for (X509Cert cert : certs) {
				boolean rsa = cert.isRSACert();
				Cipher keyCipher = Cipher.getInstance(rsa ? rsaCipher : sm2Cipher, provider);
				keyCipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey(), random);
				AlgorithmIdentifier keyAlgorithm = rsa
						? new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE)
						: new AlgorithmIdentifier(GMObjectIdentifiers.sm2encrypt);
				recipientInfos.add(new DERSequence(new ASN1Encodable[] { new ASN1Integer(0), issuerAndSerial(cert),
						keyAlgorithm, new DEROctetString(keyCipher.doFinal(key)) }));
			}
			ASN1Encodable encryptedContentInfo = new DERSequence(new ASN1Encodable[] { dataType,
					new AlgorithmIdentifier(algorithmOids[index], new DEROctetString(iv)),
					new DERTaggedObject(false, 0, new DEROctetString(encrypted)) });
			ASN1Encodable envelopedData = new DERSequence(
					new ASN1Encodable[] { new ASN1Integer(0), new DERSet(recipientInfos), encryptedContentInfo });
			ASN1Encodable contentInfo = new DERSequence(
					new ASN1Encodable[] { envelopedType, new DERTaggedObject(true, 0, envelopedData) });
			return Base64.encode(contentInfo.toASN1Primitive().getEncoded(ASN1Encoding.DER));
		} catch (Exception ex) {
			throw new PKIException("EnvelopeUtil", "envelope message failure", ex);
		}
	}

	/**
	 * Open an envelope of either form with the private key of the recipient cert.
	 * 
	 * @return <byte[]> the plain data
	 * @throws PKIException
	 */
	public static byte[] openEvelopedMessage(byte[] base64Envelope, PrivateKey key, X509Cert cert, Session session)
			throws PKIException {
		try {
			ASN1Sequence contentInfo = ASN1Sequence.getInstance(Base64.decode(base64Envelope));
			ASN1Sequence envelopedData = ASN1Sequence.getInstance((ASN1TaggedObject) contentInfo.getObjectAt(1), true);
			ASN1Encodable rid = issuerAndSerial(cert);
			ASN1Sequence recipientInfo = null;
			for (ASN1Encodable info : ASN1Set.getInstance(envelopedData.getObjectAt(1))) {
				ASN1Sequence candidate = ASN1Sequence.getInstance(info);
				// When several entries match, the scan keeps the last one.
				if (rid.equals(candidate.getObjectAt(1)))
					recipientInfo = candidate;
			}
			if (recipientInfo == null)
				throw new PKIException("EnvelopeUtil", "no recipient info for the certificate");

			Provider provider = session.getProvider();
			boolean rsa = PKCSObjectIdentifiers.rsaEncryption
					.equals(AlgorithmIdentifier.getInstance(recipientInfo.getObjectAt(2)).getAlgorithm());
			Cipher keyCipher = Cipher.getInstance(rsa ? rsaCipher : sm2Cipher, provider);
			keyCipher.init(Cipher.DECRYPT_MODE, key);
			byte[] secret = keyCipher.doFinal(ASN1OctetString.getInstance(recipientInfo.getObjectAt(3)).getOctets());

			ASN1Sequence encryptedContentInfo = ASN1Sequence.getInstance(envelopedData.getObjectAt(2));
			AlgorithmIdentifier algorithm = AlgorithmIdentifier.getInstance(encryptedContentInfo.getObjectAt(1));
			int index = Arrays.asList(algorithmOids).indexOf(algorithm.getAlgorithm());
			Cipher cipher = Cipher.getInstance(algorithms[index], provider);
			cipher.init(Cipher.DECRYPT_MODE, secretKey(index, secret),
					new IvParameterSpec(ASN1OctetString.getInstance(algorithm.getParameters()).getOctets()));
			return cipher.doFinal(ASN1OctetString
					.getInstance((ASN1TaggedObject) encryptedContentInfo.getObjectAt(2), false).getOctets());
		} catch (PKIException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new PKIException("EnvelopeUtil", "open envelope message failure", ex);
		}
	}

	private static SecretKeySpec secretKey(int index, byte[] key) {
		return new SecretKeySpec(key, algorithms[index].substring(0, algorithms[index].indexOf('/')));
	}

	private static ASN1Encodable issuerAndSerial(X509Cert cert) throws PKIException {
		Certificate certificate = Certificate.getInstance(cert.getEncoded());
		return new DERSequence(new ASN1Encodable[] { certificate.getIssuer(), certificate.getSerialNumber() });
	}
}
