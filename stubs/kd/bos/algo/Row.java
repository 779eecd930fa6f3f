// Stand-in for the host platform's kd.bos.algo.Row: one row of a DataSet. Names are matched
// case-insensitively; typed getters convert between value kinds and give null for null.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(int index);
    Object get(String field);
    String getString(String field);
    Long getLong(String field);
    Integer getInteger(String field);
    BigDecimal getBigDecimal(String field);
    Boolean getBoolean(String field);
    Date getDate(String field);
}
