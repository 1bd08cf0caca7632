/*
 * Holds the settings for one download run: certificate path and password, CNPJ, UF, download
 * folder and whether to manifest automatically. Principal fills it in and passes it to
 * ManifestoDownloadNFe.
 */
package model;

public class ModelCadastro {

	private String certificado;
	private String senha;
	private Boolean autoManifesto;
	private String cnpj;
	private String UF;
	private String download;

	public String getCertificado() {
		return certificado;
	}

	public void setCertificado(String certificado) {
		this.certificado = certificado;
	}

	public String getSenha() {
		return senha;
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}

	public Boolean getAutoManifesto() {
		return autoManifesto;
	}

	public void setAutoManifesto(Boolean autoManifesto) {
		this.autoManifesto = autoManifesto;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	// The CNPJ's digits alone, without dots, slash or dash.
	public String getCnpjSemMascara() {
		// For example, 11.222.333/0001-81 gives 11222333000181; this fails with a
		// NullPointerException if setCnpj was never called.
		return cnpj.replaceAll("\\D", "");
	}

	public String getUF() {
		return UF;
	}

	public void setUF(String UF) {
		this.UF = UF;
	}

	public String getDownload() {
		return download;
	}

	public void setDownload(String download) {
		this.download = download;
	}
}
