/*
 * Tests the real startup and the certificate dialog. main must show the window and leave both
 * tables in the database in the working directory. Values typed into TelaParametrosDownload must
 * be there when the dialog is built again for the same CNPJ. A Swing Timer drives that dialog,
 * because chamaTela does not return while it is open.
 */
package interfaceGrafica;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.junit.Test;

import DAO.ConnectionFactory;

public class PrincipalTest {

	@Test
	public void programaAbreJanelaEBanco() throws Exception {
		Principal.main(new String[0]);
		// invokeAndWait runs after the invokeLater queued by main, so the frame exists by the time
		// the loop looks for it.
		EventQueue.invokeAndWait(new Thread());
		boolean aberta = false;
		for (Frame janela : Frame.getFrames()) {
			aberta |= janela instanceof Principal && janela.isShowing();
			// Every open frame is disposed, so no window is left behind for the next test.
			janela.dispose();
		}
		assertTrue(aberta);
		try (Connection connection = new ConnectionFactory().getConnection("ConsultaNFe.db");
				ResultSet rs = connection.createStatement().executeQuery(
						"SELECT count(*) FROM sqlite_master WHERE name IN ('t_config', 't_consulta_nfe_destinatario')")) {
			// Both table names must be in sqlite_master of the file that main used.
			assertEquals(2, rs.getInt(1));
		}
	}

	@Test
	public void dialogoGuardaCertificadoESenhaDoCnpj() throws Exception {
		// A unique CNPJ keeps values stored by earlier runs from satisfying the asserts.
		String cnpj = "teste" + System.nanoTime();
		TelaParametrosDownload tela = new TelaParametrosDownload(cnpj);
		// Nothing is stored yet for this CNPJ, so the certificate path starts empty.
		assertEquals("", tela.getCertificado());
		// Fills the dialog and clicks Consultar once it shows.
		Timer preenche = new Timer(100, e -> {
			for (Window janela : Window.getWindows()) {
				if (janela instanceof JDialog && janela.isShowing()) {
					for (Component campo : ((JDialog) janela).getContentPane().getComponents()) {
						// JPasswordField is checked first because it is itself a JTextField.
						if (campo instanceof JPasswordField) {
							((JPasswordField) campo).setText("segredo");
						} else if (campo instanceof JTextField) {
							((JTextField) campo).setText("/tmp/a1.p12");
						} else if (campo instanceof JButton && ((JButton) campo).getText().equals("Consultar")) {
							((JButton) campo).doClick();
						}
					}
				}
			}
		});
		preenche.start();
		tela.chamaTela();
		preenche.stop();
		TelaParametrosDownload outra = new TelaParametrosDownload(cnpj);
		// outra has already read the stored values, which are keyed by the CNPJ plus " - Caminho"
		// and " - Senha"; removing them before the asserts cleans up even when an assert fails.
		Preferences.userRoot().remove(cnpj + " - Caminho");
		Preferences.userRoot().remove(cnpj + " - Senha");
		assertEquals("/tmp/a1.p12", outra.getCertificado());
		assertEquals("segredo", outra.getSenha());
	}
}
