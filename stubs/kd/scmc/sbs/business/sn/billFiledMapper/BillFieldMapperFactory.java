// Stand-in for the serial-number service's BillFieldMapperFactory: the field mapper of a bill.
package kd.scmc.sbs.business.sn.billFiledMapper;

public class BillFieldMapperFactory {
	public static BillFieldMapper getBillFieldMapper(String billKey) {
		return new BillFieldMapper(billKey);
	}
}
