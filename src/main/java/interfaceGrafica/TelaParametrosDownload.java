/*
 * Shows a modal dialog that asks for a certificate file path and a password for one CNPJ,
 * prefilled from user preferences and saved back to them. The constructor loads the stored values
 * and lays out the form. chamaTela wires the buttons and blocks while the dialog is open, and
 * afterwards the caller reads getCertificado and getSenha. The Consultar button copies the text
 * fields into the certificado and senha fields, requires both to be non-empty, stores them and
 * closes the dialog. The JDialog is static, so every instance shares and reconfigures the same
 * window.
 */
package interfaceGrafica;

import java.awt.Color;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class TelaParametrosDownload{

	private static JDialog tela = new JDialog();
	private JPanel contentPane;
	private JTextField tfCertificado = new JTextField("");
	private JPasswordField tfSenha = new JPasswordField(""); 
	private JLabel lbSenha = new JLabel("Senha:");
	private JLabel lbCertificado = new JLabel("Certificado:");
	private JButton btnCertificado = new JButton("...");
	private JButton btnConsultar = new JButton("Consultar");
	private String cnpj = "";
	private String certificado = "";
	private String senha = "";
	private Preferences preferencias = Preferences.userRoot();
	/**
	 * Suffixes appended to the CNPJ to form preference keys, so each CNPJ keeps its own path and
	 * password; for a CNPJ string C the keys are C + " - Caminho" and C + " - Senha".
	 */
	private final String REG_CAMINHO = " - Caminho";
	private final String REG_SENHA = " - Senha";

	public TelaParametrosDownload(final String cnpj) {
		this.cnpj = cnpj;
		// Loading preferences before MontaTela works because the text fields already exist from
		// their declarations, and the stored values are pushed into them here.
		recuperaPreferencia();
		MontaTela();

	}

	protected void MontaTela() {
		tela.setBackground(Color.WHITE);
		tela.setFont(new Font("Tahoma", Font.PLAIN, 11));
		tela.setResizable(false);
		URL url = Principal.class.getResource("/resource/logo.gif");
		tela.setIconImage(Toolkit.getDefaultToolkit().getImage(url));
		tela.setTitle("MTFiscalNFe");
		tela.setBounds(100, 100, 350, 100);
		contentPane = new JPanel();
		contentPane.setBackground(SystemColor.control);
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		tela.setContentPane(contentPane);
		// With no layout manager, each component below is placed by its setBounds pixel rectangle
		// inside the 350x100 dialog.
		contentPane.setLayout(null);
		
		
		lbSenha.setFont(new Font("Tahoma", Font.PLAIN, 10));
		lbSenha.setBounds(10, 40, 35, 20);
		contentPane.add(lbSenha);
		
		lbCertificado.setFont(new Font("Tahoma", Font.PLAIN, 10));
		lbCertificado.setBounds(10, 10, 55, 20);
		contentPane.add(lbCertificado);
		
		tfCertificado.setFont(new Font("Tahoma", Font.PLAIN, 10));
		tfCertificado.setBounds(70, 10, 250, 20);
		contentPane.add(tfCertificado);
		
		tfSenha.setFont(new Font("Tahoma", Font.PLAIN, 10));
		tfSenha.setBounds(70, 40, 100, 20);
		contentPane.add(tfSenha);
		
		btnCertificado.setFont(new Font("Tahoma", Font.BOLD, 11));
		btnCertificado.setBounds(320, 10, 20, 20);
		contentPane.add(btnCertificado);
		
		btnConsultar.setFont(new Font("Tahoma", Font.BOLD, 11));
		btnConsultar.setBounds(200, 40, 90, 20);
		contentPane.add(btnConsultar);
		
	}

	public void chamaTela() {
		btnCertificado.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser selecionaArquivo = new JFileChooser();
				int returnValue = selecionaArquivo.showOpenDialog(tela);
				if (returnValue == JFileChooser.APPROVE_OPTION) {
					File arquivo = selecionaArquivo.getSelectedFile();
					tfCertificado.setText(arquivo.getPath());
				}
			}
		});
		
		btnConsultar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(validaCampos()){
					gravaPreferencias();
					tela.dispose();
				}
			}
		});
		
		// A modal setVisible blocks until the Consultar handler disposes the dialog or the user
		// closes it, so the getters are meaningful only after this returns; closing without
		// Consultar leaves the values loaded from preferences.
		tela.setModal(true);
		tela.setVisible(true);
	}

	private void gravaPreferencias() {
		try {
			preferencias.put(cnpj + REG_CAMINHO, certificado);
			preferencias.put(cnpj + REG_SENHA, senha);
		} catch (IllegalArgumentException e) {
			JOptionPane.showMessageDialog(null, "Falha ao gravar preferencias!");
			System.out.println(e.toString());
		}
	}

	private void recuperaPreferencia() {
		try {
			certificado = preferencias.get(cnpj + REG_CAMINHO, "");
			senha = preferencias.get(cnpj + REG_SENHA, "");
		} catch (IllegalArgumentException e) {
			JOptionPane.showMessageDialog(null, "Falha ao recuperar preferencias!");
			System.out.println(e.toString());
		}
		UpdateData(false);
	}

	private Boolean validaCampos() {
		// Copies the form into the fields first, so the checks, the saved preferences and the
		// getters all see what was typed; for example, a blank password shows the warning, returns
		// false and keeps the dialog open.
		UpdateData(true);
		if (certificado.isEmpty()) {
			JOptionPane.showMessageDialog(null, "Campo certificado deve ser informado!");
			return false;
		}
		if (senha.isEmpty()) {
			JOptionPane.showMessageDialog(null, "Campo senha deve ser informado!");
			return false;
		}
		return true;
	}

	/**
	 * Direction flag: true copies the text fields into certificado and senha, and false writes
	 * those values into the text fields.
	 */
	private void UpdateData(Boolean telaParaVariavel) {

		if (telaParaVariavel) {
			certificado = tfCertificado.getText();
			senha = String.valueOf(tfSenha.getPassword());
		} else {
			tfCertificado.setText(certificado);
			tfSenha.setText(senha);
		}
	}

	public String getCertificado() {
		return certificado;
	}

	public String getSenha() {
		return senha;
	}

}
