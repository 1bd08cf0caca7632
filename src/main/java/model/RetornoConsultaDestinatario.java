/*
 * Holds one note from a consulta answer, filling one row of Principal's table. Apart from the
 * manifestation state, every field is display text, for example a masked CPF or a value prefixed
 * with R$.
 */
package model;

public class RetornoConsultaDestinatario {

	private String chave;
	private String CNPJ;
	private String nome;
	private String dataEmissao;
	private String valor;
	/**
	 * This is 0 until set, and Principal's table does not show it.
	 */
	private int situacaoManifesto;

	public String getChave() {
		return chave;
	}

	public void setChave(String chave) {
		this.chave = chave;
	}

	public String getCNPJ() {
		return CNPJ;
	}

	public void setCNPJ(String CNPJ) {
		this.CNPJ = CNPJ;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getDataEmissao() {
		return dataEmissao;
	}

	public void setDataEmissao(String dataEmissao) {
		this.dataEmissao = dataEmissao;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}

	public int getSituacaoManifesto() {
		return situacaoManifesto;
	}

	public void setSituacaoManifesto(int situacaoManifesto) {
		this.situacaoManifesto = situacaoManifesto;
	}
}
