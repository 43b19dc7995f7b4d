/*
 * Contract for decoding content sent back from the form designer, either in place on metadata maps
 * or as a returned string.
 */
package kd.bos.decode;

import java.util.Map;

import kd.bos.form.control.FormDesigner;

/**
 * 设计器回传内容的解码
 */
public interface IDecodeHandler {

	/** 就地解码设计器回传的元数据（formmeta/entitymeta/listmeta） */
	void decode(Map<String, Object> value, FormDesigner control);

	String decode(String value);

	/** 就地解码一份元数据 */
	void decode(Map<String, Object> value);
}
