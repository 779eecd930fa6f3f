// Stand-in for the host platform's EnumBillStatus: the status of a bill (A saved, B submitted,
// C audited); toString gives the letter stored in billstatus.
package kd.bos.entity.operate;

public enum EnumBillStatus {
	A, B, C
}
