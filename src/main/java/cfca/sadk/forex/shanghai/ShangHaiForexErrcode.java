package cfca.sadk.forex.shanghai;

interface ShangHaiForexErrcode {
	// SM3 Hash Message
	String ERROR_SM3HashMessage = "700101";

	// SM4 Encrypt Message
	String ERROR_SM4EncryptMessage = "700201";

	// SM4 Decrypt Message
	String ERROR_SM4DecryptMessage = "700301";

	// Envelope Message
	String ERROR_EnvelopeMessage = "700401";

	// Open Envelope Message
	String ERROR_OpenEnvelopeMessage = "700501";
}
