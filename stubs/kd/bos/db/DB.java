// Stand-in for the database access layer: runs statements on an in-memory H2 database over JDBC.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DB {

	/** One in-memory database for every route, kept open for the life of the process. */
	private static final String URL = "jdbc:h2:mem:kdbos;DB_CLOSE_DELAY=-1";

	private static Connection getConnection(DBRoute route) throws SQLException {
		return DriverManager.getConnection(URL, "sa", "");
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			Object p = params[i];
			ps.setObject(i + 1, p instanceof Character ? p.toString() : p);
		}
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		try (Connection con = getConnection(route); PreparedStatement ps = con.prepareStatement(sql)) {
			bind(ps, params);
			try (ResultSet rs = ps.executeQuery()) {
				return handler.handle(rs);
			}
		} catch (SQLException e) {
			throw new IllegalStateException("query failed on route " + route + ": " + sql, e);
		}
	}

	public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
		return query(route, sql.getSql(), sql.getParams(), handler);
	}

	/** Runs an update or DDL statement (used by the host to create and fill tables); returns the update count. */
	public static int execute(DBRoute route, String sql, Object... params) {
		try (Connection con = getConnection(route); PreparedStatement ps = con.prepareStatement(sql)) {
			bind(ps, params);
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException("execute failed on route " + route + ": " + sql, e);
		}
	}
}
