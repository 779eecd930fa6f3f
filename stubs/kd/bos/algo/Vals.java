// Part of the stand-in for the host platform's kd.bos.algo package: value conversion, comparison
// and type rules shared by the DataSet operations.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

final class Vals {
    private Vals() {
    }

    static boolean isIntegral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (isIntegral(v)) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v instanceof BigInteger ? v.toString() : v.toString().trim();
        try {
            return s.isEmpty() ? null : new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new AlgoException("Not a number: " + v);
        }
    }

    static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        BigDecimal d = v instanceof Date ? BigDecimal.valueOf(((Date) v).getTime()) : toBigDecimal(v);
        return d == null ? null : d.longValue();
    }

    static Integer toInteger(Object v) {
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        Long l = toLong(v);
        return l == null ? null : l.intValue();
    }

    static String toStr(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v == null ? null : v.toString();
    }

    static Boolean toBoolean(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toBigDecimal(v).signum() != 0;
        }
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        throw new AlgoException("Not a date: " + v);
    }

    /** A value usable as a hash key, so that equal numbers of different classes and dates match. */
    static Object key(Object v) {
        if (v instanceof Number) {
            try {
                BigDecimal d = toBigDecimal(v);
                return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
            } catch (RuntimeException e) {
                return v;
            }
        }
        return v instanceof Date ? (Object) ((Date) v).getTime() : v;
    }

    /** Orders values; null sorts before everything else. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean isVague(DataType t) {
        return t == null || t == DataType.NullType || t == DataType.UnknownType || t == DataType.AnyType;
    }

    private static boolean isNumeric(DataType t) {
        return t == DataType.LongType || t == DataType.IntegerType || t == DataType.BigDecimalType
                || t == DataType.DoubleType;
    }

    /** The type of a column holding values of both types (as in a union). */
    static DataType merge(DataType a, DataType b) {
        if (a == b || isVague(b)) {
            return a;
        }
        if (isVague(a)) {
            return b;
        }
        if (isNumeric(a) && isNumeric(b)) {
            boolean ints = a != DataType.BigDecimalType && a != DataType.DoubleType
                    && b != DataType.BigDecimalType && b != DataType.DoubleType;
            return ints ? DataType.LongType : DataType.BigDecimalType;
        }
        boolean dates = (a == DataType.DateType || a == DataType.TimestampType)
                && (b == DataType.DateType || b == DataType.TimestampType);
        return dates ? DataType.DateType : DataType.AnyType;
    }
}
