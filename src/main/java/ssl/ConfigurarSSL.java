package ssl;

public class ConfigurarSSL {

	// Key store: the A1 certificate (PKCS12); trust store: the SEFAZ servers' chain (JKS).
	public void configurarSSL(String certificado, String localKeystore, String senha) {
		System.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
		System.setProperty("javax.net.ssl.keyStore", certificado);
		System.setProperty("javax.net.ssl.keyStorePassword", senha);
		System.setProperty("javax.net.ssl.trustStoreType", "JKS");
		System.setProperty("javax.net.ssl.trustStore", localKeystore);
	}
}
