/*
 * Makes a random 16-character identifier by taking 12 of a random UUID's 16 bytes and encoding
 * them with the URL-safe Base64 alphabet, without padding.
 */
package kd.bos.dataentity.utils;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

/**
 * 16 位随机标识：随机 UUID 的 96 位按 URL 安全的 Base64 编码。
 */
public final class Uuid16 {

	private final String value;

	private Uuid16(String value) {
		this.value = value;
	}

	public static Uuid16 create() {
		UUID uuid = UUID.randomUUID();
		ByteBuffer buf = ByteBuffer.allocate(16);
		buf.putLong(uuid.getMostSignificantBits());
		buf.putLong(uuid.getLeastSignificantBits());
		byte[] bytes = new byte[12];
		// Keeps bytes 4 to 15; 12 bytes encode to exactly 16 characters (12 / 3 × 4), so no
		// padding is ever needed.
		System.arraycopy(buf.array(), 4, bytes, 0, 12);
		return new Uuid16(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
	}

	@Override
	public String toString() {
		return value;
	}
}
