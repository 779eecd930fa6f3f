// Stand-in for the host platform's kd.bos.algo.Field: a named, typed column of a RowMeta.
package kd.bos.algo;

public class Field {
    private final String name;
    private DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType == null ? DataType.UnknownType : dataType;
    }

    public String getName() { return name; }
    public DataType getDataType() { return dataType; }
    public void setDataType(DataType dataType) { this.dataType = dataType; }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
