/*
 * IDecodeHandler for content that was not encoded: both Map overloads leave the map untouched, and
 * the String overload returns its input.
 */
package kd.bos.decode;

import java.util.Map;

import kd.bos.form.control.FormDesigner;

/**
 * 未编码的内容：原样保留
 */
public class DefaultDecodeHandler implements IDecodeHandler {

	@Override
	public void decode(Map<String, Object> value, FormDesigner control) {
		// 内容未编码，不需处理
	}

	@Override
	public String decode(String value) {
		return value;
	}

	@Override
	public void decode(Map<String, Object> value) {
		// 内容未编码，不需处理
	}
}
