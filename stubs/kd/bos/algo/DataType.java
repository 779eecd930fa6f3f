// Stand-in for the host platform's kd.bos.algo.DataType: the kind of value a DataSet field holds.
package kd.bos.algo;

public enum DataType {
    LongType, IntegerType, StringType, BigDecimalType, DoubleType, BooleanType, DateType, TimestampType,
    NullType, UnknownType, AnyType
}
