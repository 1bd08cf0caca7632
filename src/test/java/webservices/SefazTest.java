/*
 * Runs consulta, manifestation and download end to end over HTTPS against a local server process.
 * The server is started for each test on a free port, and the sefaz.url property points the code
 * at it. A shell script creates the keys and certificates once in target/chaves, which is also the
 * server's working directory and the download folder.
 */
package webservices;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import model.ModelCadastro;
import model.RetornoConsultaDestinatario;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Jobs 3 and 4 against the SEFAZ stand-in of stubs/, started anew for each test with its sample data.
public class SefazTest {

	private static final File CHAVES = new File("target/chaves");
	private Process sefaz;

	@Before
	public void iniciaSefaz() throws Exception {
		// mkdirs returns true only when the folder did not exist, so the script runs once;
		// deleting target/chaves makes it run again.
		if (CHAVES.mkdirs()) {
			assertEquals(0, new ProcessBuilder("bash", "../../stubs/chaves.sh").directory(CHAVES).inheritIO().start().waitFor());
		}
		int porta;
		// Port 0 lets the system pick a free port, and the socket is closed so the server can bind
		// to it.
		try (ServerSocket livre = new ServerSocket(0)) {
			porta = livre.getLocalPort();
		}
		sefaz = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "../../stubs/SefazStandIn.java", "" + porta,
				"../../stubs/nfe.txt").directory(CHAVES).redirectErrorStream(true).start();
		// Blocks until the server prints its first line, which it does only after starting, so no
		// request goes out too early.
		new BufferedReader(new InputStreamReader(sefaz.getInputStream())).readLine();
		// BussinessController.getUrlSefaz reads this property on each request.
		System.setProperty("sefaz.url", "https://localhost:" + porta);
	}

	@After
	public void paraSefaz() {
		sefaz.destroy();
	}

	private List<RetornoConsultaDestinatario> consulta(boolean autoManifesto) {
		// Uses the certificate and trust store made by the script; ultNSU "0" makes each call read
		// from the first note.
		return new ConsultaNFeDestinatario("target/chaves/certificado.p12", "123456", "11222333000181", "0", "target/chaves/NFeCacerts",
				autoManifesto).getConsulta("SP");
	}

	@Test(timeout = 60000)
	public void consultaLeCadaRespostaEFiltraAsConfirmadas() {
		List<RetornoConsultaDestinatario> todas = consulta(true);
		assertEquals(4, todas.size());
		assertEquals("35261211444555000166550010000001011000001019", todas.get(0).getChave());
		// The second note's emitter is a CPF, masked as getCPFFormatado does; dates come as
		// dd/MM/yyyy and values carry an R$ prefix.
		assertEquals("123.456.789-09", todas.get(1).getCNPJ());
		assertEquals("03/12/2026", todas.get(1).getDataEmissao());
		assertEquals("R$ 250.50", todas.get(1).getValor());
		List<RetornoConsultaDestinatario> confirmadas = consulta(false);
		assertEquals(2, confirmadas.size());
		assertEquals("41261233444555000122550010000003011000003018", confirmadas.get(1).getChave());
	}

	@Test(timeout = 60000)
	public void downloadManifestaEGravaANFe() throws Exception {
		ModelCadastro cadastro = new ModelCadastro();
		cadastro.setCertificado("target/chaves/certificado.p12");
		cadastro.setSenha("123456");
		// Passed masked; getCnpjSemMascara yields the digits.
		cadastro.setCnpj("11.222.333/0001-81");
		cadastro.setUF("SP");
		// Downloads are written into target/chaves as NFe followed by the key and .xml.
		cadastro.setDownload(CHAVES.getPath());
		cadastro.setAutoManifesto(true);
		// Not yet manifested: the stand-in hands it out only after the signed confirmation is accepted.
		String chave = "35261200012345678909550010000001021000001023";
		File arquivo = new File(CHAVES, "NFe" + chave + ".xml");
		// Deleted first so that a file from an earlier run cannot make the test pass.
		arquivo.delete();
		new ManifestoDownloadNFe(cadastro, "target/chaves/NFeCacerts").fireDownloadNFe(Arrays.asList(chave));
		String nfe = new String(Files.readAllBytes(arquivo.toPath()), "UTF-8");
		// The written file must be the nfeProc element with its namespace, not the whole answer.
		assertTrue(nfe.contains("<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\""));
		assertTrue(nfe.contains("<infNFe Id=\"NFe" + chave));
	}
}
