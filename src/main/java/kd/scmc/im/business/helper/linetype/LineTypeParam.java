/*
 * Holds a default line type id that is set once through the constructor and can only be read
 * afterwards.
 */
package kd.scmc.im.business.helper.linetype;

/**
 * 业务类型的行类型设置
 */
public class LineTypeParam {

	/** 默认行类型 */
	private Long deafaultLineType;

	public LineTypeParam(Long deafaultLineType) {
		this.deafaultLineType = deafaultLineType;
	}

	public Long getDeafaultLineType() {
		return deafaultLineType;
	}
}
