/*
 * Shows the main window. The user types a CNPJ, a UF and a download folder, then either runs a
 * consulta that fills the table or downloads the selected notes. main first calls
 * DAOConsultaNFe.getVersao on the database file, then builds the frame on the event thread.
 * Consultar opens TelaParametrosDownload for the certificate and password and keeps it in a field
 * that Download reads later, so Consultar must run before Download. Both buttons do their work
 * inside the listener, on the event thread.
 */
package interfaceGrafica;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

import model.ModelCadastro;
import model.RetornoConsultaDestinatario;
import webservices.ConsultaNFeDestinatario;
import webservices.ManifestoDownloadNFe;
import DAO.DAOConsultaNFe;

public class Principal extends JFrame {

	/**
	 * This is a relative path, so the SQLite file sits in the working directory, where
	 * PrincipalTest looks for it.
	 */
	private static final String BANCO = "ConsultaNFe.db";
	// JKS holding the SEFAZ servers' certificate chain, in the working directory.
	private static final String TRUSTSTORE = "NFeCacerts";
	private JTextField tfCnpj = new JTextField("");
	private JTextField tfUF = new JTextField("");
	private JTextField tfDownload = new JTextField("");
	private JCheckBox cbAutoManifesto = new JCheckBox("Manifestar automaticamente");
	private JButton btnConsultar = new JButton("Consultar");
	private JButton btnDownload = new JButton("Download");
	/**
	 * The table starts with zero rows; download reads the key back from column 0.
	 */
	private DefaultTableModel modelo = new DefaultTableModel(new String[] { "Chave", "CNPJ/CPF", "Nome", "Emissão", "Valor" }, 0);
	private JTable tabela = new JTable(modelo);
	/**
	 * Set by the latest consulta and reused by download; null until a consulta has run.
	 */
	private TelaParametrosDownload parametros;

	public static void main(String[] args) {
		// Runs before the window exists; PrincipalTest expects both tables to exist afterwards.
		new DAOConsultaNFe(BANCO).getVersao();
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				new Principal().setVisible(true);
			}
		});
	}

	public Principal() {
		setTitle("MTFiscalNFe");
		setIconImage(Toolkit.getDefaultToolkit().getImage(Principal.class.getResource("/resource/logo.gif")));
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setResizable(false);
		setBounds(100, 100, 640, 400);
		JPanel contentPane = new JPanel();
		contentPane.setBackground(SystemColor.control);
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		// With a null layout, each component stays at the fixed bounds given to adiciona, which
		// resizing would not rearrange.
		contentPane.setLayout(null);
		setContentPane(contentPane);

		adiciona(new JLabel("CNPJ:"), 10, 10, 40, 20);
		adiciona(tfCnpj, 50, 10, 120, 20);
		adiciona(new JLabel("UF:"), 180, 10, 20, 20);
		adiciona(tfUF, 200, 10, 30, 20);
		adiciona(new JLabel("Download:"), 240, 10, 55, 20);
		adiciona(tfDownload, 295, 10, 325, 20);
		adiciona(cbAutoManifesto, 10, 40, 200, 20);
		adiciona(btnConsultar, 420, 40, 95, 20);
		adiciona(btnDownload, 525, 40, 95, 20);
		adiciona(new JScrollPane(tabela), 10, 70, 610, 290);

		btnConsultar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				consultar();
			}
		});
		btnDownload.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				download();
			}
		});
	}

	private void adiciona(JComponent componente, int x, int y, int largura, int altura) {
		// Buttons are bold and every other component is plain, all at size 10.
		componente.setFont(new Font("Tahoma", componente instanceof JButton ? Font.BOLD : Font.PLAIN, 10));
		componente.setBounds(x, y, largura, altura);
		getContentPane().add(componente);
	}

	private void consultar() {
		// A new dialog is built for each consulta, for the CNPJ as typed. chamaTela must return
		// before the certificate and password are read.
		parametros = new TelaParametrosDownload(tfCnpj.getText());
		parametros.chamaTela();
		// ultNSU "0" restarts from the first note on each consulta. SefazTest expects every note
		// when the checkbox is on, and only the confirmed ones when it is off.
		List<RetornoConsultaDestinatario> lista = new ConsultaNFeDestinatario(parametros.getCertificado(), parametros.getSenha(), tfCnpj.getText(),
				"0", TRUSTSTORE, cbAutoManifesto.isSelected()).getConsulta(tfUF.getText());
		// Clears the previous results before adding the new rows.
		modelo.setRowCount(0);
		for (RetornoConsultaDestinatario nfe : lista) {
			modelo.addRow(new Object[] { nfe.getChave(), nfe.getCNPJ(), nfe.getNome(), nfe.getDataEmissao(), nfe.getValor() });
		}
	}

	// The rows come from a consulta, whose dialog gave the certificate and password.
	private void download() {
		// With nothing selected, no request is sent and no dialog appears.
		if (tabela.getSelectedRowCount() == 0) {
			return;
		}
		ModelCadastro cadastro = new ModelCadastro();
		// The CNPJ is passed as typed; ModelCadastro strips the mask where the digits are needed.
		cadastro.setCnpj(tfCnpj.getText());
		cadastro.setUF(tfUF.getText());
		cadastro.setDownload(tfDownload.getText());
		cadastro.setAutoManifesto(cbAutoManifesto.isSelected());
		cadastro.setCertificado(parametros.getCertificado());
		cadastro.setSenha(parametros.getSenha());
		List<String> chaves = new ArrayList<String>();
		for (int linha : tabela.getSelectedRows()) {
			// getSelectedRows gives view indices, which equal model rows because no sorter or
			// filter is set on the table.
			chaves.add((String) modelo.getValueAt(linha, 0));
		}
		new ManifestoDownloadNFe(cadastro, TRUSTSTORE).fireDownloadNFe(chaves);
		// Shown once fireDownloadNFe returns, whatever happened to each note.
		JOptionPane.showMessageDialog(this, "Download concluído!");
	}
}
