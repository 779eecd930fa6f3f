// Stand-in for the host platform's FlexProp: a flexible (auxiliary property) field, a basedata
// field whose value is a combination of flex values.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
