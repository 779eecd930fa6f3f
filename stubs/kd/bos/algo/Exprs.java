// Part of the stand-in for the host platform's kd.bos.algo package: parses select items and
// evaluates DataSet expressions on a private in-memory H2 database. Rows are loaded into a
// temporary table with columns C0, C1, ... (one per referenced field), field names in the
// expression are replaced by those columns, and the SELECT's result is read back.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Exprs {
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "or", "not", "is", "null",
            "in", "like", "case", "when", "then", "else", "end", "true", "false", "as", "between", "exists",
            "distinct", "escape"));
    private static final Pattern CASE_NULL = Pattern.compile("(?iU)\\bcase\\s+([\\w.]+)\\s+when\\s+null\\s+then\\b");
    private static final Pattern AS_ALIAS = Pattern.compile("(?isU)^(.*\\S)\\s*\\bas\\s+([\\p{L}_][\\w.]*)$");
    private static final Pattern SPACE_ALIAS = Pattern.compile("(?sU)^(.*\\S)\\s+([\\p{L}_][\\w.]*)$");
    private static final Pattern LAST_WORD = Pattern.compile("(?U)([\\w.]+)$");
    /** Decimal columns: NUMERIC with this many integer digits and the largest scale of their values. */
    private static final int INT_DIGITS = 38;
    private static final List<String> NUMERIC_SQL = Arrays.asList("BIGINT", "NUMERIC");
    /** Java type names in casts, e.g. cast(x as Long). */
    private static final Map<String, String> CAST_TYPES = mapOf("string", "VARCHAR", "long", "BIGINT",
            "integer", "INT", "int", "INT", "bigdecimal", "DECFLOAT", "decimal", "DECFLOAT", "double",
            "DOUBLE PRECISION", "float", "REAL", "boolean", "BOOLEAN", "date", "TIMESTAMP", "timestamp", "TIMESTAMP");
    private static final Map<DataType, String> DECLARED_SQL = mapOf(DataType.LongType, "BIGINT",
            DataType.IntegerType, "BIGINT", DataType.BigDecimalType, "NUMERIC", DataType.DoubleType, "NUMERIC",
            DataType.BooleanType, "BOOLEAN", DataType.DateType, "TIMESTAMP", DataType.TimestampType, "TIMESTAMP");
    private static final Map<Integer, DataType> JDBC_TYPES = mapOf(Types.BIGINT, DataType.LongType,
            Types.INTEGER, DataType.IntegerType, Types.SMALLINT, DataType.IntegerType, Types.TINYINT,
            DataType.IntegerType, Types.DECIMAL, DataType.BigDecimalType, Types.NUMERIC, DataType.BigDecimalType,
            Types.DOUBLE, DataType.DoubleType, Types.FLOAT, DataType.DoubleType, Types.REAL, DataType.DoubleType,
            Types.VARCHAR, DataType.StringType, Types.CHAR, DataType.StringType, Types.LONGVARCHAR,
            DataType.StringType, Types.CLOB, DataType.StringType, Types.DATE, DataType.DateType, Types.TIME,
            DataType.DateType, Types.TIMESTAMP, DataType.DateType, Types.BOOLEAN, DataType.BooleanType, Types.BIT,
            DataType.BooleanType, Types.NULL, DataType.NullType);
    private static Connection conn;
    private static int tableSeq;

    @SuppressWarnings("unchecked")
    private static <K, V> Map<K, V> mapOf(Object... keysAndValues) {
        Map<K, V> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }

    private Exprs() {
    }

    /** One output column of a select: a plain field (plain >= 0) or an expression. */
    static final class Item {
        final String expr;
        final String alias;
        final Map<String, Integer> names;
        int plain = -1;
        int sql = -1;

        Item(String expr, String alias, Map<String, Integer> names) {
            this.expr = expr.trim();
            this.alias = alias;
            this.names = names;
        }

        static Item field(int index, String name) {
            Item item = new Item(name, null, null);
            item.plain = index;
            return item;
        }
    }

    /** Select items from specs such as "a", "b as c", "qty * 2 q"; each spec may hold several. */
    static List<Item> parseItems(String[] specs, Map<String, Integer> names) {
        List<Item> items = new ArrayList<>();
        for (String spec : specs) {
            for (String part : splitTopLevel(spec)) {
                String[] ea = splitAlias(part);
                items.add(new Item(ea[0], ea[1], names));
            }
        }
        return items;
    }

    /** Splits at commas that are outside parentheses and quotes; parts are trimmed, empty ones dropped. */
    static List<String> splitTopLevel(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; s != null && i <= s.length(); i++) {
            char c = i < s.length() ? s.charAt(i) : ',';
            quoted ^= c == '\'';
            depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
            if ((!quoted && depth == 0 && c == ',') || i == s.length()) {
                if (!s.substring(start, i).trim().isEmpty()) {
                    parts.add(s.substring(start, i).trim());
                }
                start = i + 1;
            }
        }
        return parts;
    }

    /** {expression, alias or null} of "expr as alias", "expr alias" or "expr". */
    static String[] splitAlias(String item) {
        String s = item.trim();
        Matcher m = AS_ALIAS.matcher(s);
        if (m.matches()) {
            return new String[] {m.group(1).trim(), m.group(2)};
        }
        m = SPACE_ALIAS.matcher(s);
        if (m.matches() && !KEYWORDS.contains(m.group(2).toLowerCase())) {
            String prefix = m.group(1);
            char last = prefix.charAt(prefix.length() - 1);
            Matcher w = LAST_WORD.matcher(prefix);
            boolean wordEnd = w.find();
            String lastWord = wordEnd ? w.group(1).toLowerCase() : "";
            if (last == ')' || last == '\'' || (wordEnd && (!KEYWORDS.contains(lastWord) || "end".equals(lastWord)))) {
                return new String[] {prefix.trim(), m.group(2)};
            }
        }
        return new String[] {s, null};
    }

    /**
     * Rewrites an expression to SQL over the temporary table: field names (looked up in names)
     * become C<index> and are added to used; names of params become '?' with the value appended to
     * args; Java type names after AS (in casts) become SQL types; iif becomes CASEWHEN.
     */
    static String rewrite(String expr, Map<String, Integer> names, Map<String, Object> params,
                          Set<Integer> used, List<Object> args) {
        Map<String, Object> lowerParams = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                lowerParams.put(RowMeta.key(e.getKey()), e.getValue());
            }
        }
        String s = CASE_NULL.matcher(expr).replaceAll("CASE WHEN $1 IS NULL THEN");
        StringBuilder out = new StringBuilder();
        String prev = "";
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int j = i + 1;
            if (c == '\'') {
                while (j < s.length() && (s.charAt(j) != '\'' || (j + 1 < s.length() && s.charAt(j + 1) == '\''))) {
                    j += s.charAt(j) == '\'' ? 2 : 1;
                }
                j = Math.min(j + 1, s.length());
                out.append(s, i, j);
                prev = "'";
            } else if (Character.isDigit(c)) {
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                out.append(s, i, j);
                prev = "0";
            } else if (Character.isJavaIdentifierStart(c)) {
                while (j < s.length() && (Character.isJavaIdentifierPart(s.charAt(j))
                        || (s.charAt(j) == '.' && j + 1 < s.length() && Character.isJavaIdentifierStart(s.charAt(j + 1))))) {
                    j++;
                }
                String word = s.substring(i, j);
                String lw = RowMeta.key(word);
                Integer index = names.get(lw);
                if ("as".equals(prev) && CAST_TYPES.containsKey(lw)) {
                    out.append(CAST_TYPES.get(lw));
                } else if (index != null && !KEYWORDS.contains(lw)) {
                    used.add(index);
                    out.append('C').append(index);
                } else if (lowerParams.containsKey(lw)) {
                    args.add(lowerParams.get(lw));
                    out.append('?');
                } else {
                    out.append("iif".equals(lw) ? "CASEWHEN" : word);
                }
                prev = lw;
            } else {
                out.append(c);
                prev = Character.isWhitespace(c) ? prev : String.valueOf(c);
            }
            i = j;
        }
        return out.toString();
    }

    /**
     * Runs SELECT RN, exprs... FROM (rows) WHERE where ORDER BY RN; RN is the row's index in rows.
     * Returns one array per result row: the row index, then the expression values. The types of
     * the expression columns are written to outTypes.
     */
    static synchronized List<Object[]> query(List<Object[]> rows, Field[] fields, Set<Integer> used,
                                             List<String> exprs, String where, List<Object> args, DataType[] outTypes) {
        String table = "ALGO_T" + (++tableSeq);
        StringBuilder create = new StringBuilder("CREATE TABLE ").append(table).append("(RN INT");
        StringBuilder insert = new StringBuilder("INSERT INTO ").append(table).append(" VALUES(?");
        Map<Integer, String> colTypes = new HashMap<>();
        for (int idx : used) {
            String type = sqlType(fields[idx].getDataType(), rows, idx);
            colTypes.put(idx, type);
            create.append(", C").append(idx).append(' ').append(type);
            insert.append(", ?");
        }
        String select = "SELECT RN" + (exprs.isEmpty() ? "" : ", " + String.join(", ", exprs)) + " FROM " + table
                + (where == null ? "" : " WHERE (" + where + ")") + " ORDER BY RN";
        try {
            Connection c = connection();
            try (Statement st = c.createStatement()) {
                st.execute(create.append(')').toString());
                try {
                    try (PreparedStatement ps = c.prepareStatement(insert.append(')').toString())) {
                        for (int r = 0; r < rows.size(); r++) {
                            ps.setObject(1, r);
                            int p = 2;
                            for (int idx : used) {
                                Object v = idx < rows.get(r).length ? rows.get(r)[idx] : null;
                                ps.setObject(p++, "VARCHAR".equals(colTypes.get(idx)) && v != null ? v.toString() : jdbcValue(v));
                            }
                            ps.addBatch();
                        }
                        ps.executeBatch();
                    }
                    return select(c, select, args, outTypes);
                } finally {
                    st.execute("DROP TABLE " + table);
                }
            }
        } catch (SQLException e) {
            throw new AlgoException("Cannot evaluate " + exprs + (where == null ? "" : " where " + where)
                    + ": " + e.getMessage(), e);
        }
    }

    private static List<Object[]> select(Connection c, String sql, List<Object> args, DataType[] outTypes)
            throws SQLException {
        List<Object[]> result = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.size(); i++) {
                ps.setObject(i + 1, jdbcValue(args.get(i)));
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                for (int i = 2; i <= n; i++) {
                    outTypes[i - 2] = dataType(md.getColumnType(i));
                }
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 1; i <= n; i++) {
                        row[i - 1] = javaValue(rs.getObject(i));
                    }
                    result.add(row);
                }
            }
        }
        return result;
    }

    private static Connection connection() throws SQLException {
        if (conn == null || conn.isClosed()) {
            conn = DriverManager.getConnection("jdbc:h2:mem:kd_algo_" + Long.toHexString(System.nanoTime()));
        }
        return conn;
    }

    /**
     * Column type from the values present (so loosely typed fields still work), else from type.
     * A decimal column keeps the largest scale of its values, so results keep BigDecimal scales.
     */
    private static String sqlType(DataType declared, List<Object[]> rows, int idx) {
        String type = null;
        int scale = 0;
        for (Object[] row : rows) {
            Object v = idx < row.length ? row[idx] : null;
            if (v != null) {
                String t = Vals.isIntegral(v) ? "BIGINT" : v instanceof Number ? "NUMERIC"
                        : v instanceof Boolean ? "BOOLEAN" : v instanceof Date ? "TIMESTAMP" : "VARCHAR";
                scale = "NUMERIC".equals(t) ? Math.max(scale, Vals.toBigDecimal(v).scale()) : scale;
                boolean numbers = NUMERIC_SQL.contains(t) && (type == null || NUMERIC_SQL.contains(type));
                type = type == null || type.equals(t) ? t : numbers ? "NUMERIC" : "VARCHAR";
            }
        }
        type = type != null ? type : DECLARED_SQL.containsKey(declared) ? DECLARED_SQL.get(declared) : "VARCHAR";
        return "NUMERIC".equals(type) ? "NUMERIC(" + (INT_DIGITS + scale) + ", " + scale + ")" : type;
    }

    private static Object jdbcValue(Object v) {
        return v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v;
    }

    private static Object javaValue(Object v) {
        if (v instanceof Date && v.getClass() != Date.class) {
            return new Date(((Date) v).getTime());
        }
        return v instanceof BigDecimal && ((BigDecimal) v).scale() < 0 ? ((BigDecimal) v).setScale(0) : v;
    }

    private static DataType dataType(int sqlType) {
        DataType t = JDBC_TYPES.get(sqlType);
        return t == null ? DataType.AnyType : t;
    }
}
