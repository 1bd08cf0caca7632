// Stand-in for the SEFAZ services NFeConsultaDest, RecepcaoEvento and NfeDownloadNF, for tests and tries here:
// HTTPS demanding a client certificate, SOAP 1.2, answers computed from the request and a data file (up to three NF-e a
// consulta answer), one NF-e a line (its NSU): destinatario CNPJ;chave;emitente CNPJ or CPF;emitente nome;dEmi;vNF;cSitConf.
// Run it where stubs/chaves.sh wrote the keys: java SefazStandIn.java <port> <data file>

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.OffsetDateTime;
import java.util.*;
import java.util.function.Function;
import javax.net.ssl.*;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.*;
import org.w3c.dom.*;

public class SefazStandIn {

	static final String NFE = "http://www.portalfiscal.inf.br/nfe";
	/**
	 * Every answer gives tpAmb 1, whatever tpAmb the request holds, while SEFAZ rejects a request
	 * whose environment does not match its own.
	 */
	static final String CABECALHO = "\" versao=\"1.00\"><tpAmb>1</tpAmb><verAplic>STANDIN</verAplic>";
	static final List<String[]> notas = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		for (String linha : Files.readAllLines(Paths.get(args[1]))) {
			notas.add(linha.split(";"));
		}
		char[] senha = "senhasefaz".toCharArray();
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(new FileInputStream("sefaz.jks"), senha);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, senha);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters sslParams = ssl.getDefaultSSLParameters();
				sslParams.setNeedClientAuth(true);
				params.setSSLParameters(sslParams);
			}
		});
		servico(server, "NFeConsultaDest", "nfeConsultaNFDest", SefazStandIn::consulta);
		servico(server, "RecepcaoEvento", "nfeRecepcaoEvento", SefazStandIn::evento);
		servico(server, "NfeDownloadNF", "nfeDownloadNF", SefazStandIn::download);
		server.start();
		System.out.println("SEFAZ stand-in at https://localhost:" + args[0]);
	}

	static void servico(HttpsServer server, String servico, String operacao, Function<Element, String> atende) {
		server.createContext("/" + servico + "/" + servico + ".asmx", troca -> {
			byte[] corpo;
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true);
				DocumentBuilder db = dbf.newDocumentBuilder();
				// The message in nfeDadosMsg on its own, as the service reads it: its signatures don't cover the envelope.
				Node dados = db.parse(troca.getRequestBody()).getElementsByTagNameNS(NFE, "*").item(0);
				Document mensagem = db.newDocument();
				corpo = ("<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body><" + operacao + "Result xmlns=\""
						+ "http://www.portalfiscal.inf.br/nfe/wsdl/" + servico + "\">" + atende.apply((Element) mensagem.appendChild(mensagem.importNode(dados, true)))
						+ "</" + operacao + "Result></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
			} catch (Exception e) {
				e.printStackTrace();
				troca.sendResponseHeaders(500, -1);
				return;
			}
			troca.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
			troca.sendResponseHeaders(200, corpo.length);
			troca.getResponseBody().write(corpo);
			troca.close();
		});
	}

	static String texto(Element base, String tag) {
		NodeList lista = base.getElementsByTagNameNS(NFE, tag);
		return lista.getLength() == 0 ? "" : lista.item(0).getTextContent();
	}

	static String situacao(String cStat, String xMotivo) {
		return "<cStat>" + cStat + "</cStat><xMotivo>" + xMotivo + "</xMotivo><dhResp>" + OffsetDateTime.now().withNano(0) + "</dhResp>";
	}

	// The NSU of the first NF-e of this CNPJ after nsu, 0 when none is left.
	static int proxima(String cnpj, int nsu) {
		for (int i = nsu; i < notas.size(); i++) {
			if (notas.get(i)[0].equals(cnpj)) {
				return i + 1;
			}
		}
		return 0;
	}

	static String emitente(String[] nota) {
		String tag = nota[2].length() == 11 ? "CPF" : "CNPJ";
		return "<" + tag + ">" + nota[2] + "</" + tag + "><xNome>" + nota[3] + "</xNome>";
	}

	static String consulta(Element pedido) {
		String cnpj = texto(pedido, "CNPJ");
		String ret = "<retConsNFeDest xmlns=\"" + NFE + CABECALHO.replace("1.00", "1.01");
		if (!cnpj.matches("\\d{14}")) {
			return ret + situacao("489", "Rejeicao: CNPJ informado invalido") + "</retConsNFeDest>";
		}
		int ultNSU = Integer.parseInt(texto(pedido, "ultNSU"));
		int nsu = proxima(cnpj, ultNSU);
		if (nsu == 0) {
			return ret + situacao("137", "Nenhum documento localizado para o Destinatario") + "<indCont>0</indCont><ultNSU>" + ultNSU
					+ "</ultNSU></retConsNFeDest>";
		}
		String rets = "";
		// This stub returns at most three notes per answer, while SEFAZ returns up to fifty, so
		// indCont paging starts here after fewer notes.
		for (int lidas = 0; lidas < 3 && nsu > 0; lidas++, ultNSU = nsu, nsu = proxima(cnpj, nsu)) {
			String[] nota = notas.get(nsu - 1);
			rets += "<ret><resNFe NSU=\"" + nsu + "\"><chNFe>" + nota[1] + "</chNFe>" + emitente(nota) + "<dEmi>" + nota[4] + "</dEmi><vNF>"
					+ nota[5] + "</vNF><cSitNFe>1</cSitNFe><cSitConf>" + nota[6] + "</cSitConf></resNFe></ret>";
		}
		return ret + situacao("138", "Documento localizado para o Destinatario") + "<indCont>" + (nsu > 0 ? 1 : 0) + "</indCont><ultNSU>"
				+ ultNSU + "</ultNSU>" + rets + "</retConsNFeDest>";
	}

	static String evento(Element pedido) {
		StringBuilder ret = new StringBuilder("<retEnvEvento xmlns=\"" + NFE + CABECALHO + "<idLote>" + texto(pedido, "idLote")
				+ "</idLote><cOrgao>91</cOrgao><cStat>128</cStat><xMotivo>Lote de Evento Processado</xMotivo>");
		NodeList eventos = pedido.getElementsByTagNameNS(NFE, "evento");
		for (int i = 0; i < eventos.getLength(); i++) {
			Element evento = (Element) eventos.item(i);
			String chave = texto(evento, "chNFe");
			String tpEvento = texto(evento, "tpEvento");
			ret.append("<retEvento versao=\"1.00\"><infEvento><cOrgao>91</cOrgao>");
			if (assinado(evento)) {
				for (String[] nota : notas) {
					if (nota[1].equals(chave)) {
						// Here every event other than 210200 is recorded as ciência (4), while
						// SEFAZ records desconhecimento and operação não realizada as states of
						// their own.
						nota[6] = tpEvento.equals("210200") ? "1" : "4";
					}
				}
				ret.append("<cStat>135</cStat><xMotivo>Evento registrado e vinculado a NF-e</xMotivo>");
			} else {
				ret.append("<cStat>297</cStat><xMotivo>Rejeicao: Assinatura difere do calculado</xMotivo>");
			}
			// nSeqEvento is answered as 1 whatever the request held, while SEFAZ echoes the
			// request's value.
			ret.append("<chNFe>" + chave + "</chNFe><tpEvento>" + tpEvento + "</tpEvento><nSeqEvento>1</nSeqEvento></infEvento></retEvento>");
		}
		return ret + "</retEnvEvento>";
	}

	// Verifies the evento's signature of its infEvento with the certificate in its KeyInfo.
	static boolean assinado(Element evento) {
		try {
			Element infEvento = (Element) evento.getElementsByTagNameNS(NFE, "infEvento").item(0);
			infEvento.setIdAttribute("Id", true);
			Element assinatura = (Element) evento.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
			String certificado = assinatura.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
			DOMValidateContext contexto = new DOMValidateContext(CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificado))).getPublicKey(), assinatura);
			contexto.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
			XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto);
			// Checks the signature only against the certificate carried in KeyInfo, with secure
			// validation off. SEFAZ also checks that certificate's chain and that it belongs to
			// the sender's CNPJ.
			return xmlSignature.validate(contexto)
					&& xmlSignature.getSignedInfo().getReferences().get(0).getURI().equals("#" + infEvento.getAttribute("Id"));
		} catch (Exception e) {
			return false;
		}
	}

	static String download(Element pedido) {
		String chave = texto(pedido, "chNFe");
		String retNFe = situacao("217", "Rejeicao: NF-e nao consta na base de dados da SEFAZ");
		for (String[] nota : notas) {
			if (nota[1].equals(chave) && nota[0].equals(texto(pedido, "CNPJ"))) {
				retNFe = !nota[6].matches("[14]") ? situacao("642", "Rejeicao: NF-e sem Manifestacao do Destinatario")
						: situacao("140", "Download disponibilizado") + "<procNFe><nfeProc xmlns=\"" + NFE + "\" versao=\"2.00\"><NFe><infNFe Id=\"NFe"
								+ chave + "\" versao=\"2.00\"><ide><dEmi>" + nota[4] + "</dEmi></ide><emit>" + emitente(nota) + "</emit><dest><CNPJ>"
								+ nota[0] + "</CNPJ></dest><total><ICMSTot><vNF>" + nota[5] + "</vNF></ICMSTot></total></infNFe></NFe></nfeProc></procNFe>";
			}
		}
		return "<retDownloadNFe xmlns=\"" + NFE + CABECALHO + situacao("139", "Pedido de Download processado") + "<retNFe><chNFe>" + chave
				+ "</chNFe>" + retNFe + "</retNFe></retDownloadNFe>";
	}
}
