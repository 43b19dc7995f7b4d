/*
 * Static helpers around the JDK's RSA provider: generating a key pair of a given size and
 * rebuilding a private key from Base64 text.
 */
package kd.bos.encrypt.impl;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * RSA 密钥工具（JDK 实现）。
 */
public final class RSAEncrypterUtil {

	private static final String ALGORITHM = "RSA";

	private RSAEncrypterUtil() {
	}

	/** 生成 keyLength 位的 RSA 密钥对。 */
	public static KeyPair genKeyPair(int keyLength) throws NoSuchAlgorithmException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
		// keyLength is in bits, e.g. 2048; the provider rejects sizes it does not support with
		// InvalidParameterException.
		generator.initialize(keyLength);
		return generator.generateKeyPair();
	}

	/** 由 Base64 编码的 PKCS#8 私钥得到私钥对象。 */
	public static PrivateKey getPrivateKey(String privateKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// The MIME decoder skips line breaks and other characters outside the alphabet, so a
		// wrapped Base64 body decodes; a null argument throws NullPointerException.
		byte[] encoded = Base64.getMimeDecoder().decode(privateKey);
		return KeyFactory.getInstance(ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(encoded));
	}
}
