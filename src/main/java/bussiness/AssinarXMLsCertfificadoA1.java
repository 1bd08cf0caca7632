/*
 * Signs NF-e event batches with XML-DSig, using the key and certificate from a PKCS12 file. Each
 * infEvento in the parsed batch gets its own enveloped signature, which refers to that element by
 * its Id. One signature factory, transform list and KeyInfo are built once and reused for every
 * element. The DOM is changed in place and serialized back to a string at the end.
 */
package bussiness;

import java.io.FileInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AssinarXMLsCertfificadoA1 {

	// Signs each infEvento of the envEvento with the A1 certificate (PKCS12); the Signature follows it in its evento.
	public String assinaEnv(String xml, String certificado, String senha) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream arquivo = new FileInputStream(certificado)) {
			ks.load(arquivo, senha.toCharArray());
		}
		// Only the first alias is read, and the store's password also serves as the key's
		// password.
		String alias = ks.aliases().nextElement();
		PrivateKey chavePrivada = (PrivateKey) ks.getKey(alias, senha.toCharArray());
		X509Certificate cert = (X509Certificate) ks.getCertificate(alias);

		XMLSignatureFactory fabrica = XMLSignatureFactory.getInstance("DOM");
		// Enveloped comes first so the Signature itself is left out of the digest, then inclusive
		// canonicalization of what remains; every reference shares this list.
		List<Transform> transformacoes = Arrays.asList(fabrica.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
				fabrica.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null));
		KeyInfoFactory kif = fabrica.getKeyInfoFactory();
		KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(cert))));

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, getElementsByTagNameNS finds nothing, since parsed nodes
		// then have no local name.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		NodeList eventos = doc.getElementsByTagNameNS("*", "infEvento");
		for (int i = 0; i < eventos.getLength(); i++) {
			Element infEvento = (Element) eventos.item(i);
			// Parsing without a schema does not mark Id as an ID, so the "#Id" reference below
			// could not be resolved without this call.
			infEvento.setIdAttribute("Id", true);
			SignedInfo signedInfo = fabrica.newSignedInfo(
					fabrica.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
					fabrica.newSignatureMethod(SignatureMethod.RSA_SHA1, null),
					Collections.singletonList(fabrica.newReference("#" + infEvento.getAttribute("Id"),
							fabrica.newDigestMethod(DigestMethod.SHA1, null), transformacoes, null, null)));
			// A batch with no infEvento comes back unsigned but otherwise unchanged.
			fabrica.newXMLSignature(signedInfo, keyInfo).sign(new DOMSignContext(chavePrivada, infEvento.getParentNode()));
		}
		StringWriter assinado = new StringWriter();
		// The default identity transformer writes the whole document, with an XML declaration in
		// front.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(assinado));
		return assinado.toString();
	}
}
