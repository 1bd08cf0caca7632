/*
 * Builds SEFAZ request messages as strings, sends them over SOAP 1.2 with Axis2, and turns the
 * answers into documents, files or dialogs. The getXml builders only concatenate their arguments,
 * with no escaping, so callers must pass text that is already valid. Signed manifestation batches
 * and download requests go through enviaSefaz, whose endpoint is the getUrlSefaz host plus the
 * service name. Parsing, sending and writing errors are printed and shown in a Swing dialog. After
 * such an error the sending methods return null, which CreateNFeXmlArchive ignores.
 */
package bussiness;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axiom.soap.SOAP12Constants;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.ServiceClient;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BussinessController {

	/**
	 * This is the default namespace of every message built here; each web service namespace is
	 * this one plus /wsdl/ and the service name.
	 */
	private static final String NFE = "http://www.portalfiscal.inf.br/nfe";

	// The SEFAZ host; the system property sefaz.url replaces it.
	public static String getUrlSefaz() {
		// The property is read on each call rather than cached, so setting it at run time, as
		// SefazTest does, redirects later requests.
		return System.getProperty("sefaz.url", "https://www.nfe.fazenda.gov.br");
	}

	public String getXmlEnvioConsultaDestFactory(String tpAmb, String cnpj, String ultNSU) {
		// ultNSU is the NSU to resume reading after. The versao is 1.01 here, while the other
		// messages use 1.00.
		return "<consNFeDest xmlns=\"" + NFE + "\" versao=\"1.01\"><tpAmb>" + tpAmb + "</tpAmb><xServ>CONSULTAR NFE DEST</xServ><CNPJ>"
				+ cnpj + "</CNPJ><indNFe>0</indNFe><indEmi>0</indEmi><ultNSU>" + ultNSU + "</ultNSU></consNFeDest>";
	}

	// Not namespace-aware, so that XPathAPI finds //indCont; null when the xml can't be read.
	public Document getXmlReturnToDoc(String xml) {
		try {
			// A new factory with default settings is made on each call, so element names keep
			// their prefixes.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getCNPJFormated(String cnpj) {
		// For example, 11222333000181 becomes 11.222.333/0001-81; a string with no run of 14
		// digits comes back unchanged.
		return cnpj.replaceAll("(\\d{2})(\\d{3})(\\d{3})(\\d{4})(\\d{2})", "$1.$2.$3/$4-$5");
	}

	public static String getCPFFormatado(String cpf) {
		// For example, 12345678909 becomes 123.456.789-09, the form SefazTest expects for an
		// emitter with a CPF.
		return cpf.replaceAll("(\\d{3})(\\d{3})(\\d{3})(\\d{2})", "$1.$2.$3-$4");
	}

	public static String getDateType(String formatIn, String formatOut, String value) throws ParseException {
		// Parses value with formatIn and prints it with formatOut. SimpleDateFormat is lenient by
		// default, so out-of-range fields roll over, while text that does not match formatIn
		// throws ParseException.
		return new SimpleDateFormat(formatOut).format(new SimpleDateFormat(formatIn).parse(value));
	}

	// Now, as yyyy-MM-ddTHH:mm:ss-03:00.
	public String getDateTemporalType() {
		return ZonedDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
	}

	public String getXmlManifestacaoCienciaDaOperacao(String tpAmb, String chave, String orgao, String idLote, String cnpj, String dhEvento) {
		// Event code 210210; the two manifestations differ only in the code and in the descEvento
		// text.
		return getXmlManifestacao("210210", "Ciencia da Operacao", tpAmb, chave, orgao, idLote, cnpj, dhEvento);
	}

	public String getXmlManifestacaoConfirmacaoDaOperacao(String tpAmb, String chave, String orgao, String idLote, String cnpj, String dhEvento) {
		return getXmlManifestacao("210200", "Confirmacao da Operacao", tpAmb, chave, orgao, idLote, cnpj, dhEvento);
	}

	private String getXmlManifestacao(String tpEvento, String descEvento, String tpAmb, String chave, String orgao, String idLote, String cnpj,
			String dhEvento) {
		// The Id is "ID", then the event code, the key and 01, the two digits matching nSeqEvento
		// 1. AssinarXMLsCertfificadoA1 signs the element by this Id, so the two must agree. Each
		// batch holds exactly one evento.
		return "<envEvento xmlns=\"" + NFE + "\" versao=\"1.00\"><idLote>" + idLote + "</idLote><evento versao=\"1.00\"><infEvento Id=\"ID"
				+ tpEvento + chave + "01\"><cOrgao>" + orgao + "</cOrgao><tpAmb>" + tpAmb + "</tpAmb><CNPJ>" + cnpj + "</CNPJ><chNFe>" + chave
				+ "</chNFe><dhEvento>" + dhEvento + "</dhEvento><tpEvento>" + tpEvento + "</tpEvento><nSeqEvento>1</nSeqEvento>"
				+ "<verEvento>1.00</verEvento><detEvento versao=\"1.00\"><descEvento>" + descEvento
				+ "</descEvento></detEvento></infEvento></evento></envEvento>";
	}

	public String buildManifestacaoNFe(String xmlAssinado, String cUF) {
		// The batch is sent unchanged, so it must already be signed. Here cUF is the numeric code,
		// while getDownloadNfe converts a UF abbreviation itself.
		return enviaSefaz("RecepcaoEvento", "nfeRecepcaoEvento", cUF, xmlAssinado);
	}

	public String getXmlEnvioDownloadPorChave(String tpAmb, String cnpj, String chave) {
		return "<downloadNFe xmlns=\"" + NFE + "\" versao=\"1.00\"><tpAmb>" + tpAmb + "</tpAmb><xServ>DOWNLOAD NFE</xServ><CNPJ>" + cnpj
				+ "</CNPJ><chNFe>" + chave + "</chNFe></downloadNFe>";
	}

	public String getDownloadNfe(String xml, String UF) {
		// For a UF it does not know, RequestUFCode returns null, and that null becomes the
		// header's cUF.
		return enviaSefaz("NfeDownloadNF", "nfeDownloadNF", RequestUFCode.getUFCode(UF), xml);
	}

	// Writes the nfeProc of a download answer to path; without one, shows the answer's motive.
	public void CreateNFeXmlArchive(String xml, String path) {
		// The senders return null after they have already shown their error, so nothing more is
		// reported here.
		if (xml == null) {
			return;
		}
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Unlike getXmlReturnToDoc, this parse is namespace-aware, so the wildcard-namespace
			// lookups below can match.
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			// Only the first nfeProc found is written.
			Node nfeProc = doc.getElementsByTagNameNS("*", "nfeProc").item(0);
			if (nfeProc == null) {
				NodeList motivos = doc.getElementsByTagNameNS("*", "xMotivo");
				// The last xMotivo is taken because it is the innermost status, the one about the
				// note rather than about the request as a whole.
				JOptionPane.showMessageDialog(null, motivos.item(motivos.getLength() - 1).getTextContent(), "Inconsistência",
						JOptionPane.ERROR_MESSAGE);
			} else {
				// Overwrites any file already at path.
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(nfeProc), new StreamResult(new File(path)));
			}
		} catch (ParserConfigurationException | SAXException | IOException | TransformerException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "Inconsistência", JOptionPane.ERROR_MESSAGE);
		}
	}

	// SOAP 1.2 call: header nfeCabecMsg and body nfeDadosMsg in the service's namespace; returns the answer element.
	private String enviaSefaz(String servico, String operacao, String cUF, String xml) {
		String ns = "http://www.portalfiscal.inf.br/nfe/wsdl/" + servico;
		try {
			ServiceClient cliente = new ServiceClient();
			// For example, for RecepcaoEvento the endpoint is the host followed by
			// /RecepcaoEvento/RecepcaoEvento.asmx.
			cliente.getOptions().setTo(new EndpointReference(getUrlSefaz() + "/" + servico + "/" + servico + ".asmx"));
			cliente.getOptions().setSoapVersionURI(SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI);
			// The SOAP action is the service namespace, a slash and the operation name.
			cliente.getOptions().setAction(ns + "/" + operacao);
			OMFactory fabrica = OMAbstractFactory.getOMFactory();
			// The empty prefix makes the service namespace the default one for the header and body
			// wrappers.
			OMNamespace omNs = fabrica.createOMNamespace(ns, "");
			OMElement cabecalho = fabrica.createOMElement("nfeCabecMsg", omNs);
			fabrica.createOMElement("cUF", omNs, cabecalho).setText(cUF);
			fabrica.createOMElement("versaoDados", omNs, cabecalho).setText("1.00");
			// Headers stay on a ServiceClient for all its later calls, so a new client per call
			// keeps them from piling up.
			cliente.addHeader(cabecalho);
			OMElement dados = fabrica.createOMElement("nfeDadosMsg", omNs);
			// The message is parsed and added as elements, not as escaped text.
			dados.addChild(AXIOMUtil.stringToOM(xml));
			// sendReceive gives the body's Result wrapper; its first child is the SEFAZ answer
			// itself, for example retDownloadNFe, serialized here to a string.
			String resposta = cliente.sendReceive(dados).getFirstElement().toString();
			// This runs only on success, after the answer has been read into a string, since the
			// response stream is released here.
			cliente.cleanupTransport();
			return resposta;
		} catch (AxisFault | XMLStreamException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "Inconsistência", JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
}
