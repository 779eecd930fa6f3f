// Stand-in for the host platform's ResultSetHandler: reads the result of a raw query.
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
	T handle(ResultSet resultSet) throws Exception;
}
