/*
 * Data access for received NF-e records and a stored version number, kept in two tables that
 * CriaTabelas creates on demand. getNFeByKey checks whether a key exists, and getListaNFe filters
 * rows by key and an emission-date range, building display objects. getVersao must run before
 * setVersao on a new database, because only getVersao creates t_config and seeds its single row.
 * Every method opens its own connection through ConnectionFactory with the stored local value and
 * closes it before returning.
 */
package DAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

import model.RetornoConsultaDestinatario;

public class DAOConsultaNFe {
	
	/**
	 * Static, so every instance shares it; getNFeByKey and getListaNFe reassign it on each call,
	 * while the version methods use their own local connection variables.
	 */
	static Connection connection;
	/**
	 * Handed to ConnectionFactory.getConnection on every call, so all methods of one instance
	 * reach the same database.
	 */
	private String local;

	public DAOConsultaNFe(String local) {
		this.local = local;
	}

	/**
	 * Returns true as soon as one row has the given key; returns false when no row matches or the
	 * query throws.
	 */
	public boolean getNFeByKey(String key) {
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			connection = new ConnectionFactory().getConnection(local);
			stmt = connection.prepareStatement("SELECT * FROM t_consulta_nfe_destinatario where chave=?;");
			stmt.setString(1, key);
			rs = stmt.executeQuery();
			// Only the first row matters, so the statement and connection are closed here before
			// the early return.
			if (rs.next()) {
				stmt.close();
				connection.close();
				return true;// existe
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Reached on no match and after an SQLException, so the connection opened above is still
		// closed on both paths.
		try {
			if (stmt != null) {
				stmt.close();
			}
			connection.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * An empty key means no key filter, and a null date drops that bound; the key itself must not
	 * be null because isEmpty is called on it.
	 */
	public List<RetornoConsultaDestinatario> getListaNFe(String key, Date data, Date dataFim) {
		
		List<RetornoConsultaDestinatario> listaNFe = new ArrayList<RetornoConsultaDestinatario>();
		ResultSet rs = null;
		Statement stmt = null;

		// The eight if blocks test every combination of empty key, null data and null dataFim, so
		// exactly one query runs per call.
		if (key.isEmpty() == false && data != null && dataFim != null) {
			connection = new ConnectionFactory().getConnection(local);
			try {
				PreparedStatement ps = connection.prepareStatement("SELECT * FROM t_consulta_nfe_destinatario where chave=?"
						+ " and dt_emissao between '" + data.getTime() + "' and '" + dataFim.getTime() + "';");
				stmt = ps;
				ps.setString(1, key);
				rs = ps.executeQuery();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		if (key.isEmpty() == false && data != null && dataFim == null) {
			connection = new ConnectionFactory().getConnection(local);
			try {
				PreparedStatement ps = connection.prepareStatement("SELECT * FROM t_consulta_nfe_destinatario where chave=?"
						+ " and dt_emissao >= '" + data.getTime() + "';");
				stmt = ps;
				ps.setString(1, key);
				rs = ps.executeQuery();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		if (key.isEmpty() == false && data == null && dataFim != null) {
			connection = new ConnectionFactory().getConnection(local);
			try {
				PreparedStatement ps = connection.prepareStatement("SELECT * FROM t_consulta_nfe_destinatario where chave=?"
						+ " and dt_emissao <= '" + dataFim.getTime() + "';");
				stmt = ps;
				ps.setString(1, key);
				rs = ps.executeQuery();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		if (key.isEmpty() == false && data == null && dataFim == null) {
			connection = new ConnectionFactory().getConnection(local);
			try {
				PreparedStatement ps = connection.prepareStatement("SELECT * FROM t_consulta_nfe_destinatario where chave=?;");
				stmt = ps;
				ps.setString(1, key);
				rs = ps.executeQuery();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		// With no key there is nothing to bind, so a plain Statement is enough.
		if (key.isEmpty() == true && data != null && dataFim != null) {

			try {
				connection = new ConnectionFactory().getConnection(local);
				stmt = connection.createStatement();
				rs = stmt.executeQuery("SELECT * FROM t_consulta_nfe_destinatario where dt_emissao between '"
						+ data.getTime() + "' and '" + dataFim.getTime() + "';");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		if (key.isEmpty() == true && data != null && dataFim == null) {
			try {
				connection = new ConnectionFactory().getConnection(local);
				stmt = connection.createStatement();
				rs = stmt.executeQuery(
						"SELECT * FROM t_consulta_nfe_destinatario where dt_emissao >= '" + data.getTime() + "';");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		if (key.isEmpty() == true && data == null && dataFim != null) {
			try {
				connection = new ConnectionFactory().getConnection(local);
				stmt = connection.createStatement();
				rs = stmt.executeQuery(
						"SELECT * FROM t_consulta_nfe_destinatario where dt_emissao <= '" + dataFim.getTime() + "';");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		// Both dates null and the key empty returns every row in the table.
		if (key.isEmpty() == true && data == null && dataFim == null) {
			try {
				connection = new ConnectionFactory().getConnection(local);
				stmt = connection.createStatement();
				rs = stmt.executeQuery("SELECT * FROM t_consulta_nfe_destinatario;");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		try {
			// The rs null check covers a failed query: the loop is skipped and an empty list is
			// returned.
			while (rs != null && rs.next()) {
				RetornoConsultaDestinatario consulta = new RetornoConsultaDestinatario();
				consulta.setChave(rs.getString("chave"));
				consulta.setCNPJ(rs.getString("cnpj"));
				consulta.setNome(rs.getString("nome"));
				Date dt_emissao = rs.getDate("dt_emissao");
				// Produces day/month/four-digit-year text with zero padding, so the fifth day of
				// the third month becomes 05/03 followed by the year.
				Format formatter = new SimpleDateFormat("dd/MM/yyyy");
				String dataEmissão = formatter.format(dt_emissao);
				consulta.setDataEmissao(dataEmissão);
				consulta.setValor(rs.getString("valor"));
				listaNFe.add(consulta);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// stmt holds either the PreparedStatement or the plain Statement, so a single close covers
		// both paths.
		try {
			if (stmt != null) {
				stmt.close();
			}
			connection.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return listaNFe;
	}

	public int getVersao() {
		// Runs first so t_config exists and holds a row before it is read; on a fresh database
		// this returns 0.
		CriaTabelas();
		try {
			Connection connection = new ConnectionFactory().getConnection(local);
			Statement stmt = connection.createStatement();
			ResultSet rs = stmt.executeQuery("SELECT * FROM t_config;");
			// Reads the first column of the first row only, and gives 0 if there is no row.
			int versao = rs.next() ? rs.getInt(1) : 0;
			stmt.close();
			connection.close();
			return versao;
		} catch (SQLException eSql) {
			JOptionPane.showMessageDialog(null, "Erro ao atualizar a versão no sistema");
			eSql.printStackTrace();
			return 0;
		}
	}

	/**
	 * IF NOT EXISTS lets this run on every getVersao call. The INSERT below adds the row with
	 * versao 0 only while t_config is empty.
	 */
	private void CriaTabelas() {
		try {
			Connection connection = new ConnectionFactory().getConnection(local);
			Statement stmt = connection.createStatement();
			// All columns are NOT NULL, so the values getListaNFe reads and formats are always
			// present.
			String sql = "CREATE TABLE IF NOT EXISTS t_consulta_nfe_destinatario( ID INTEGER PRIMARY KEY AUTOINCREMENT , chave VARCHAR(50) NOT NULL, nome VARCHAR(250) NOT NULL, cnpj VARCHAR(20) NOT NULL, valor VARCHAR(50) NOT NULL, dt_emissao datetime NOT NULL);";
			stmt.executeUpdate(sql);
			sql = "CREATE TABLE IF NOT EXISTS t_config(versao NUMERIC not null);";
			stmt.executeUpdate(sql);
			sql = "INSERT INTO t_config(versao) SELECT 0 WHERE NOT EXISTS (SELECT * FROM t_config)";
			stmt.executeUpdate(sql);
			stmt.close();
			connection.close();
		} catch (SQLException e) {
			JOptionPane.showMessageDialog(null, "Erro ao criar base de dados!");
			e.printStackTrace();
		}
	}

	public void setVersao(int versaoAtual) {
		try {

			Connection connection = new ConnectionFactory().getConnection(local);
			Statement stmt = connection.createStatement();
			// There is no WHERE clause, so every row is updated; CriaTabelas seeds only one row,
			// and only when the table is empty.
			stmt.executeUpdate("UPDATE t_config SET versao = " + versaoAtual + ";");
			stmt.close();
			connection.close();

		} catch (SQLException eSql) {
			JOptionPane.showMessageDialog(null, "Erro ao atualizar a versão no sistema");
			eSql.printStackTrace();
		}

	}

}
