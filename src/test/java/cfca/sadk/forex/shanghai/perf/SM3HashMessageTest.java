/*
 * Pins SM3HashMessage to known hex answers for an ASCII message and a Chinese message. It checks
 * each first with no certificate and then with the SM2 certificate read from SM3PerfTest's .sm2
 * text, where each answer differs from the plain one. It also expects error code 700101 both for a
 * null message and for an RSA certificate.
 */
package cfca.sadk.forex.shanghai.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cfca.sadk.algorithm.common.PKIException;
import cfca.sadk.forex.shanghai.ShangHaiForexExample;
import cfca.sadk.forex.shanghai.ShangHaiForexUtil;
import cfca.sadk.util.CertUtil;
import cfca.sadk.x509.certificate.X509Cert;

import java.security.spec.RSAKeyGenParameterSpec;

import org.junit.jupiter.api.Test;

class SM3HashMessageTest {

	@Test
	void hashesThePlainMessage() throws Exception {
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
				ShangHaiForexUtil.SM3HashMessage("abc", null));
		assertEquals("4edb0a43a7de6740c845dc2c96ea9ff1c52decad55efe70162af42abaabe6c70",
				ShangHaiForexUtil.SM3HashMessage("上海外汇", null));
	}

	@Test
	void hashesTheCertificateZValueFirst() throws Exception {
		// getCertFromSM2 takes the base64 text bytes of an .sm2 file and reads the certificate
		// from it.
		X509Cert x509Cert = CertUtil.getCertFromSM2(SM3PerfTest.sm2FileText.getBytes());
		assertEquals("b4c6a05276b9f063fa3a6bc6db922afce03c2c3d05bbd3d83b9a8ffc08083d1f",
				ShangHaiForexUtil.SM3HashMessage("abc", x509Cert));
		assertEquals("c0d7f45a72ecee26c8eb1b25a9080cf465eeab1c7a3eda03dc79532ded4b1919",
				ShangHaiForexUtil.SM3HashMessage("上海外汇", x509Cert));
	}

	@Test
	void rejectsNullMessageAndRSACertificate() throws Exception {
		// A fresh RSA certificate is made on each run; the expected 700101 does not depend on its
		// key or serial.
		X509Cert rsaCert = ShangHaiForexExample.selfSignedCert(ShangHaiForexExample.keyPair("RSA",
				new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4)), "SHA256withRSA");
		assertEquals("700101",
				assertThrows(PKIException.class, () -> ShangHaiForexUtil.SM3HashMessage(null, null)).getErrorCode());
		assertEquals("700101", assertThrows(PKIException.class, () -> ShangHaiForexUtil.SM3HashMessage("abc", rsaCert))
				.getErrorCode());
	}
}
