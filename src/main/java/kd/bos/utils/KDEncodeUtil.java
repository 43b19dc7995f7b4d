/*
 * Decodes client text that carries a base64 header; text without the header passes through
 * unchanged.
 */
package kd.bos.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 客户端传输编码：以 "kdbase64:" 开头的文本，其余部分为 UTF-8 文本的 Base64 编码。
 */
public final class KDEncodeUtil {

	private static final String ENCODE_HEADER = "kdbase64:";

	private KDEncodeUtil() {
	}

	/** 去掉编码头并解码；没有编码头的文本（含 null）原样返回。 */
	public static String kdDecoding(String value) {
		if (value == null || !value.startsWith(ENCODE_HEADER)) {
			return value;
		}
		// Trims around the payload; the MIME decoder also skips line breaks and other non-alphabet
		// characters inside it.
		String body = value.substring(ENCODE_HEADER.length()).trim();
		return new String(Base64.getMimeDecoder().decode(body), StandardCharsets.UTF_8);
	}
}
