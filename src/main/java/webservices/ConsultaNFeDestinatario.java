/*
 * Queries the web service for documents addressed to a CNPJ after a given NSU, follows
 * continuation pages, and turns each returned record into a RetornoConsultaDestinatario.
 * getConsulta builds the header and body, calls the generated stub and checks cStat. On status 138
 * it parses every page with XPath; otherwise it shows xMotivo in an error dialog. Records
 * containing a Carta de Correcao event are skipped, and without autoManifesto only records with
 * situation 1 are kept. Results accumulate in one list field, so repeated calls on the same
 * instance append to the list returned earlier.
 */
package webservices;

import br.inf.portalfiscal.www.nfe.wsdl.nfeconsultadest.NFeConsultaDestStub;

import bussiness.BussinessController;
import bussiness.RequestUFCode;

import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.TransformerException;

import model.RetornoConsultaDestinatario;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ssl.ConfigurarSSL;

public class ConsultaNFeDestinatario {

	private String ultimoNSU;
	private String certificado;
	private String senha;
	private String CNPJ;
	private Boolean autoManifesto;
	private String localKeystore = null;
	private List<RetornoConsultaDestinatario> listaRetConsultaDest = new ArrayList<RetornoConsultaDestinatario>();
	/**
	 * The endpoint is built once, at construction, from the base URL that BussinessController
	 * supplies.
	 */
	private String http = BussinessController.getUrlSefaz() + "/NFeConsultaDest/NFeConsultaDest.asmx";
	private String xmlResposta;

	// Construtor
	public ConsultaNFeDestinatario(String certificado, String senha, String cnpj, String ultimoNSU, String localKeystore, Boolean autoManifesto) {
		this.certificado = certificado;
		this.senha = senha;
		this.CNPJ = cnpj;
		this.ultimoNSU = ultimoNSU;
		this.localKeystore = localKeystore;
		this.autoManifesto = autoManifesto;
		new ConfigurarSSL().configurarSSL(this.certificado, localKeystore, this.senha);
	}

	public List<RetornoConsultaDestinatario> getConsulta(String UF) {
		// SSL is configured again right before each query, with the same certificate, keystore and
		// password the constructor used.
		new ConfigurarSSL().configurarSSL(certificado, localKeystore, senha);		
		String uf = RequestUFCode.getUFCode(UF);

		NFeConsultaDestStub.NfeCabecMsg nfeCabecalho = new NFeConsultaDestStub.NfeCabecMsg();
		nfeCabecalho.setCUF(uf);		
		nfeCabecalho.setVersaoDados("1.01");
		NFeConsultaDestStub.NfeCabecMsgE cabecalho = new NFeConsultaDestStub.NfeCabecMsgE();
		cabecalho.setNfeCabecMsg(nfeCabecalho);

		BussinessController bussiness = new BussinessController();
		String xml = bussiness.getXmlEnvioConsultaDestFactory("1", CNPJ, ultimoNSU);
		
		try {
			OMElement ome = AXIOMUtil.stringToOM(xml);

			NFeConsultaDestStub.NfeDadosMsg dado = new NFeConsultaDestStub.NfeDadosMsg();
			dado.setExtraElement(ome);
			
			NFeConsultaDestStub stub = new NFeConsultaDestStub(http);
			NFeConsultaDestStub.NfeConsultaNFDestResult result = stub.nfeConsultaNFDest(dado, cabecalho);

			xmlResposta = result.getExtraElement().toString();
			// Reads the text between the first <cStat> and </cStat> with plain string splits,
			// before any DOM parsing takes place.
			String sStat = xmlResposta.split("<cStat>")[1].split("</cStat>")[0];

			if (sStat.equals("138")) {
				Document doc = bussiness.getXmlReturnToDoc(xmlResposta);

				// Each value is read from item(0) of the node that XPath matches for that tag.
				Node nodeIndCont = ((NodeList) XPathAPI.selectSingleNode(doc, "//indCont")).item(0);
				Node nodeUltNSU = ((NodeList) XPathAPI.selectSingleNode(doc, "//ultNSU")).item(0);
				Node nodeCstat = ((NodeList) XPathAPI.selectSingleNode(doc, "//cStat")).item(0);

				String indicadorContinuidade = nodeIndCont.getNodeValue();
				String ultNSU = nodeUltNSU.getNodeValue();
				String status = nodeCstat.getNodeValue();

				// The first pass reuses the response already fetched. Each later pass queries
				// again from the ultNSU of the previous page, and the loop stops once a page's
				// indCont is no longer "1".
				for (boolean primeira = true; primeira || indicadorContinuidade.equals("1"); primeira = false) {
					if (!primeira) {
						xml = bussiness.getXmlEnvioConsultaDestFactory("1", CNPJ, ultNSU);
						ome = AXIOMUtil.stringToOM(xml);
						dado.setExtraElement(ome);
						result = stub.nfeConsultaNFDest(dado, cabecalho);
						xmlResposta = result.getExtraElement().toString();
						doc = bussiness.getXmlReturnToDoc(xmlResposta);
					
						nodeIndCont = ((NodeList) XPathAPI.selectSingleNode(doc, "//indCont")).item(0);
						nodeUltNSU = ((NodeList) XPathAPI.selectSingleNode(doc, "//ultNSU")).item(0);
						nodeCstat = ((NodeList) XPathAPI.selectSingleNode(doc, "//cStat")).item(0);
					
						indicadorContinuidade = nodeIndCont.getNodeValue();
						ultNSU = nodeUltNSU.getNodeValue();
						status = nodeCstat.getNodeValue();
					}

					// Splitting on <ret> leaves the text before the first record at index 0, so j
					// starts at 1 and matches XPath's 1-based //ret[j]; a page with two records
					// gives three pieces and queries //ret[1] and //ret[2].
					String[] registros = xmlResposta.split("<ret>");
					for (int j = 1; j < registros.length; j++) {
						String ret = "//ret[" + j + "]";
						// status holds the cStat of the current page, so a page with any other
						// status adds no records.
						if (status.equals("138") && !registros[j].contains("<descEvento>Carta de Correcao</descEvento>")) {
							RetornoConsultaDestinatario retConsultaDest = new RetornoConsultaDestinatario();
							Node nodeChave = ((NodeList) XPathAPI.selectSingleNode(doc, ret + "//chNFe")).item(0);
							Node nodeCNPJ = null;
							Node nodeNome = null;
							// A record carries either a CNPJ or a CPF; both are stored through
							// setCNPJ after formatting with the matching helper.
							if (registros[j].contains("<CNPJ>")) {
								nodeCNPJ = ((NodeList) XPathAPI.selectSingleNode(doc, ret + "//CNPJ")).item(0);
								retConsultaDest.setCNPJ(BussinessController.getCNPJFormated(nodeCNPJ.getNodeValue()));
							} else if (registros[j].contains("<CPF>")) {
								nodeCNPJ = ((NodeList) XPathAPI.selectSingleNode(doc, ret + "//CPF")).item(0);
								retConsultaDest.setCNPJ(BussinessController.getCPFFormatado(nodeCNPJ.getNodeValue()));
							}
							if (registros[j].contains("<xNome>")) {
								nodeNome = ((NodeList) XPathAPI.selectSingleNode(doc, ret + "//xNome")).item(0);
							}
							Node nodedtEmi = ((NodeList) XPathAPI.selectSingleNode(doc, ret + "//dEmi")).item(0);
							Node nodeValorNFe = ((NodeList) XPathAPI.selectSingleNode(doc, ret + "//vNF")).item(0);
							Node nodeSituacaoManifesto = ((NodeList) XPathAPI.selectSingleNode(doc, ret + "//cSitConf")).item(0);
						
							retConsultaDest.setChave(nodeChave.getNodeValue());
							retConsultaDest.setNome(nodeNome.getNodeValue());
							try {
								// The date is converted from yyyy-MM-dd to dd/MM/yyyy; a parse
								// failure only prints the stack trace, and the record is still
								// kept without a date.
								retConsultaDest.setDataEmissao(BussinessController.getDateType("yyyy-MM-dd", "dd/MM/yyyy", nodedtEmi.getNodeValue()));
							} catch (DOMException | ParseException e) {
								e.printStackTrace();
							} 
							// The amount is stored as text prefixed with "R$ ", with no numeric
							// formatting.
							retConsultaDest.setValor("R$ " + nodeValorNFe.getNodeValue());
							retConsultaDest.setSituacaoManifesto(Integer.parseInt(nodeSituacaoManifesto.getNodeValue()));

							if (autoManifesto) {
								listaRetConsultaDest.add(retConsultaDest);
							} else {
								if (retConsultaDest.getSituacaoManifesto() == 1) {
									listaRetConsultaDest.add(retConsultaDest);
								} else {
									continue;
								}
							}
						}
					}
				}
			} else {
				String sMsg = xmlResposta.split("<xMotivo>")[1].split("</xMotivo>")[0];
				JOptionPane.showMessageDialog(null, sMsg, "Inconsistência", JOptionPane.ERROR_MESSAGE);
			}
		} catch (XMLStreamException | RemoteException | TransformerException | NullPointerException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "Inconsistência", JOptionPane.ERROR_MESSAGE);
		}

		return listaRetConsultaDest;
	}

}
