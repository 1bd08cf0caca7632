package DAO;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionFactory {

	// Opens the SQLite database file at local, creating it when absent.
	public Connection getConnection(String local) {
		try {
			return DriverManager.getConnection("jdbc:sqlite:" + local);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
