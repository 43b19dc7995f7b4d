// Stand-in for a database route: names the database a statement goes to (all routes share the in-memory H2 database).
package kd.bos.db;

public class DBRoute {

	public static final DBRoute base = new DBRoute("sys");

	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	@Override
	public String toString() {
		return routeKey;
	}
}
