// Stand-in for the host platform's DBRoute: names a database; all routes share one H2 database,
// so the stand-in keeps no name.
package kd.bos.db;

public class DBRoute {
	public static final DBRoute base = new DBRoute("sys");
	public static final DBRoute meta = new DBRoute("meta");

	public DBRoute(String routeKey) {
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}
}
