/*
 * Looks up a domain account in a SQL Server mapping table and hands back the application user id
 * mapped to it. The constructor only stores connection settings. Each checkAuthMap call loads the
 * driver, opens its own connection, runs one parameterized query and closes the statement and
 * connection before returning. main runs a single sample lookup.
 */
package samlsso.servlet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AuthMapDA {
	private String dbURL;
	private String userName;
	private String userPwd;
	private String driverName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

	public AuthMapDA(String dbUrl, String userName, String userPwd) {
		this.dbURL = dbUrl;
		this.userName = userName;
		this.userPwd = userPwd;
	}

	/**
	 * Returns true only when the first returned row's AuthenID equals domainName ignoring case.
	 * The mapped id is then appended to the caller's userId buffer, which serves as an output
	 * parameter. Any exception is printed and yields false, so a database failure looks the same
	 * as an unmapped account.
	 */
	public boolean checkAuthMap(String domainName, StringBuffer userId) {
		Connection dbConn = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		boolean isAuthenticated = false;
		try {
			// Load SQLServer JDBC driver and establish connection.
			Class.forName(driverName);
			// Get a connection to the database
			dbConn = DriverManager.getConnection(dbURL, userName, userPwd);
			// Create and execute an SQL statement that returns some data.
			String sql = "SELECT AuthenID, SYUser_UserID From SYAuthenMap WHERE upper(AuthenID) = upper(?)";
			statement = dbConn.prepareStatement(sql);
			// Binding the value keeps domainName out of the SQL text, and upper() on both sides
			// makes "UAASTEST\jdoe" match a stored "uaastest\jdoe".
			statement.setString(1, domainName);
			rs = statement.executeQuery();
			// Check the first matching row.
			if (rs.next()) {
				String authenId = rs.getString("AuthenID");
				if (authenId.equalsIgnoreCase(domainName)) {// case insensitive
					isAuthenticated = true;
					// The id is appended rather than assigned, so a reused buffer would still hold
					// text from earlier calls.
					userId.append(rs.getString("SYUser_UserID"));
				}
			}
			rs.close();
		} catch (SQLException sqle) {
			System.err.println("SQLException caught in checkAuthMap!");
			sqle.printStackTrace();
		} catch (Exception e) {
			System.err.println("Exception caught in checkAuthMap!");
			e.printStackTrace();
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException sqle) {
					System.err.println("SQLException closing statement");
				}
			}
			if (dbConn != null) {
				try {
					dbConn.close();
				} catch (SQLException sqle) {
					System.err.println("SQLException closing dbConn");
				}
			}
		}
		return isAuthenticated;
	}

	public static void main(String[] args) {
		StringBuffer userId = new StringBuffer();
		AuthMapDA authMapDA = new AuthMapDA(System.getProperty("db.url", "jdbc:sqlserver://10.102.14.121:1433; DatabaseName=UAAS2007"), 
																							"UAASAdmin", "<db-password>");
		if (authMapDA.checkAuthMap("uaastest\\jdoe", userId)) {
			System.out.println("True " + userId);
		} else {
			System.out.println("False " + userId);
		}
	}
}
