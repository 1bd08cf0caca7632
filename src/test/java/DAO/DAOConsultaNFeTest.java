/*
 * Tests DAOConsultaNFe on a fresh SQLite file in a JUnit temporary folder, covering stored
 * versions, lookup by key and listings filtered by key and issue date. Rows are inserted directly
 * with SQL, after getVersao has created the tables, and the issue date is stored as epoch
 * milliseconds.
 */
package DAO;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import model.RetornoConsultaDestinatario;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DAOConsultaNFeTest {

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();
	private String banco;
	private DAOConsultaNFe dao;

	@Before
	public void criaBanco() {
		// A new file for each test, so no test sees another's rows.
		banco = pasta.getRoot() + "/teste.db";
		dao = new DAOConsultaNFe(banco);
	}

	private Date data(String ddMMyyyy) throws Exception {
		return new SimpleDateFormat("dd/MM/yyyy").parse(ddMMyyyy);
	}

	private void insere(String chave, String emissao) throws Exception {
		try (Connection connection = new ConnectionFactory().getConnection(banco);
				PreparedStatement ps = connection.prepareStatement(
						"INSERT INTO t_consulta_nfe_destinatario(chave, nome, cnpj, valor, dt_emissao) VALUES(?, 'EMITENTE', '11222333000181', 'R$ 1.00', ?)")) {
			ps.setString(1, chave);
			// Milliseconds since the epoch at local midnight of the given day.
			ps.setLong(2, data(emissao).getTime());
			ps.executeUpdate();
		}
	}

	private int conta(String chave, String inicio, String fim) throws Exception {
		// A null date leaves that end of the range open; an empty key matches every row.
		return dao.getListaNFe(chave, inicio == null ? null : data(inicio), fim == null ? null : data(fim)).size();
	}

	@Test
	public void versaoCriaTabelasEGuardaAVersao() {
		assertEquals(0, dao.getVersao());
		dao.setVersao(3);
		assertEquals(3, dao.getVersao());
	}

	@Test
	public void nfePorChave() throws Exception {
		dao.getVersao();
		insere("A", "01/12/2026");
		assertTrue(dao.getNFeByKey("A"));
		assertFalse(dao.getNFeByKey("B"));
	}

	@Test
	public void listaPorChaveEDatas() throws Exception {
		// The tables do not exist yet, and an empty list is expected rather than an error.
		assertEquals(0, conta("A", null, null));
		dao.getVersao();
		insere("A", "01/12/2026");
		insere("B", "05/12/2026");
		insere("A", "10/12/2026");
		List<RetornoConsultaDestinatario> todas = dao.getListaNFe("", null, null);
		assertEquals(3, todas.size());
		// Issue dates come back formatted as dd/MM/yyyy.
		assertEquals("05/12/2026", todas.get(1).getDataEmissao());
		// Rows are on days 1, 5 and 10 of one month. From day 5 keeps days 5 and 10, and up to day
		// 5 keeps days 1 and 5, so both ends are inclusive; days 2 to 9 keep only day 5.
		assertEquals(2, conta("", "05/12/2026", null));
		assertEquals(2, conta("", null, "05/12/2026"));
		assertEquals(1, conta("", "02/12/2026", "09/12/2026"));
		assertEquals(2, conta("A", null, null));
		assertEquals(1, conta("A", "05/12/2026", null));
		assertEquals(1, conta("A", null, "05/12/2026"));
		assertEquals(0, conta("A", "02/12/2026", "09/12/2026"));
	}
}
