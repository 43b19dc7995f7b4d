package kd.bos.filter;

/**
 * 方案内容（scheme）交给客户端时的解码方式：BASE64 编码的方案行，或 JSON 文本。
 */
public enum SchemeCodeType {
	BASE64, JSON
}
