/*
 * For each access key, this class optionally sends two signed manifestation events and then
 * downloads the document XML into the registered download folder. Credentials, UF and folder all
 * come from the ModelCadastro given at construction. SSL is configured from it there and again at
 * the start of each batch. The event timestamp is computed once, so every key in a batch shares
 * it.
 */
package webservices;

import bussiness.AssinarXMLsCertfificadoA1;
import bussiness.BussinessController;
import bussiness.RequestUFCode;

import java.io.File;
import java.util.List;

import model.ModelCadastro;

import ssl.ConfigurarSSL;

public class ManifestoDownloadNFe {

	private String localKeystore;
	private final static String tpAmb = "1";
	private final static String idLote = "1";
	private final static String orgao = "91";
	private ModelCadastro cadastro;

	// Construtor
	public ManifestoDownloadNFe(ModelCadastro cadastro, String local) {
		this.cadastro = cadastro;
		localKeystore = local;
		new ConfigurarSSL().configurarSSL(this.cadastro.getCertificado(), localKeystore, this.cadastro.getSenha());
	}

	public void fireDownloadNFe(List<String> listaChave){
		
		new ConfigurarSSL().configurarSSL(cadastro.getCertificado(), localKeystore, cadastro.getSenha());
		AssinarXMLsCertfificadoA1 assinar = new AssinarXMLsCertfificadoA1();
		BussinessController bussiness = new BussinessController();
		String dhEvento = bussiness.getDateTemporalType();
		
		// Manifestation errors are only printed, so the download for that key still runs
		// afterwards.
		for (int i = 0; i < listaChave.size(); i++) {
			if (cadastro.getAutoManifesto()) {
				String xmlManifestoCienciaOperacao = null;
				String xmlManifestoConfirmacaoOperacao = null;
				String xmlManifestoAssinado;
				try {
					xmlManifestoCienciaOperacao = bussiness.getXmlManifestacaoCienciaDaOperacao(tpAmb, listaChave.get(i), orgao,
																								idLote, cadastro.getCnpjSemMascara(), dhEvento);
					xmlManifestoConfirmacaoOperacao = bussiness.getXmlManifestacaoConfirmacaoDaOperacao(tpAmb, listaChave.get(i), orgao,
																								idLote, cadastro.getCnpjSemMascara(), dhEvento);
					
					// The Ciencia da Operacao event is signed and handed to buildManifestacaoNFe
					// before the Confirmacao da Operacao event; both use the numeric UF code.
					xmlManifestoAssinado = assinar.assinaEnv(xmlManifestoCienciaOperacao, cadastro.getCertificado(), cadastro.getSenha());
					bussiness.buildManifestacaoNFe(xmlManifestoAssinado, RequestUFCode.getUFCode(cadastro.getUF()));
					xmlManifestoAssinado = assinar.assinaEnv(xmlManifestoConfirmacaoOperacao, cadastro.getCertificado(), cadastro.getSenha());
					
					bussiness.buildManifestacaoNFe(xmlManifestoAssinado, RequestUFCode.getUFCode(cadastro.getUF()));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			String downloadNFe = bussiness.getXmlEnvioDownloadPorChave(tpAmb, cadastro.getCnpjSemMascara(), listaChave.get(i));
			String retornoDownloadNFe = bussiness.getDownloadNfe(downloadNFe, cadastro.getUF());
			// The file name is the folder, the separator, "NFe", the key and ".xml"; key K with
			// folder D gives D/NFeK.xml on a system whose separator is "/".
			bussiness.CreateNFeXmlArchive(retornoDownloadNFe, cadastro.getDownload() + File.separator + "NFe" + listaChave.get(i) + ".xml");
		}	
		
	}
}
