// Stand-in for the host platform's DBRoute: names a database; all routes share one H2 database.
package kd.bos.db;

public class DBRoute {
	public static final DBRoute base = new DBRoute("sys");
	public static final DBRoute meta = new DBRoute("meta");
	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	public String getRouteKey() {
		return routeKey;
	}
}
