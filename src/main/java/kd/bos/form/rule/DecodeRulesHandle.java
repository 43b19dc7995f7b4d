/*
 * Prepares form metadata for the designer by walking nested rule maps and removing an encryption
 * marker from rule descriptions, preconditions and action expressions, editing the maps in place.
 * The entry points descend through toDecode and decodeRulesDescription to decodeActionRules, and
 * every string field ends in parseContent. Separately, one RSA key pair is managed:
 * getRsaPublicKey publishes both keys, Base64 encoded, to a shared distributed cache, and
 * decryptRsaContent later reads the private key back from that cache to decrypt marked content. So
 * getRsaPublicKey must have run on some node within the cache timeout before any RSA decryption
 * can succeed.
 */
package kd.bos.form.rule;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.FormDesigner;
import kd.bos.form.control.ProFormDesigner;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;

public final class DecodeRulesHandle {

	private DecodeRulesHandle(){}
	/**
	 * Marker prefix that parseContent removes; the text after it is returned as is, with no
	 * decryption.
	 */
	private static final String ENCODE_HEADER_AES = "&#kdencrypt#&";
	/**
	 * Marker that precedes each RSA-encrypted, Base64-encoded segment in a string handled by
	 * decryptRsaContent.
	 */
	private static final String ENCODE_HEADER_RSA = "&#kdrsaencrypt#&";
	/** 公钥的key值 */
	private static final String PUBLIC_KEY = "Rsa:publicKey";
	/** 私钥的key值 */
	private static final String PRIVATE_KEY = "Rsa:privateKey";
	/**
	 * Resource project name used when loading the localized error messages.
	 */
	private final static String BOS_FORM_METADATA = "bos-form-metadata";
	/** 加密填充方式 */
	private static final String RSA_ECB_OAEP_PADDING = "RSA/ECB/OAEPPadding";
	/** 进程中的密钥对 */
	private static KeyPair keyPair;
	/** 缓存超时时间（秒）的系统属性名 */
	private static final String DEFAULT_TIMEOUT_KEY = "redis.genKeyPair.defaulttimeout";
	static{
		try {
			// A 2048-bit pair is generated at class load only if the distributed lock is free and
			// the cache holds no public key; otherwise keyPair may stay null here and
			// getRsaPublicKey tries again later.
			keyPair = genKeyPair(2048);
		} catch (Exception e) {
			// The failure is logged but not rethrown, so class loading still completes.
			getLogger().error("初始化时生成密钥对失败！", e);
		}
	}

	/**
	 * @Description 根据propertyName解析相应的规则
	 * @param propertyName：规则key值
	 * 							param：传递进来的规则参数
	 *
	 */
	@Deprecated
	public static void decodeRules(String propertyName, Map<String, Object> param) {
		// Other property names are left untouched. For a matching name, the rule list under
		// "value" is edited in place, and each rule adds its TrueActions and FalseActions to
		// actionList, null or not; decodeActionRules skips the null ones.
		if ("Rules".equals(propertyName) || "ClientRules".equals(propertyName)) {
			List<Map<String, Object>> ruleList = (List<Map<String, Object>>) param.get("value");
			// 加载TrueActions/FalseActions..等字段
			List<Object> actionList = new ArrayList<>(10);
			// 解析form和list的desc、action
			if (CollectionUtils.isEmpty(ruleList)) {
				return;
			}
			for (Map<String, Object> map : ruleList) {
				if (StringUtils.isNotBlank(map.get("Description"))) {
					map.put("Description", parseContent(String.valueOf(map.get("Description"))));
				}
				if (StringUtils.isNotBlank(map.get("PreDescription"))) {
					map.put("PreDescription", parseContent(String.valueOf(map.get("PreDescription"))));
				}
				if (StringUtils.isNotBlank(map.get("PreCondition"))) {
					map.put("PreCondition", parseContent(String.valueOf(map.get("PreCondition"))));
				}
				actionList.add(map.get("TrueActions"));
				actionList.add(map.get("FalseActions"));
			}
			// 解析action富文本desc
			if (CollectionUtils.isEmpty(actionList)) {
				return;
			}
			for (Object action : actionList) {
				decodeActionRules(action);
			}
		}
	}

	/**
	 * @Description 解析动态表单和列表的规则
	 *
	 */
	@Deprecated
	public static void decodeRules(Map<String, Object> value, FormDesigner control) {
		// For a ProFormDesigner the formmeta entry is a wrapper holding both the real formmeta and
		// entitymeta, and the nested entitymeta replaces any top-level one; listmeta is likewise a
		// wrapper around its own formmeta.
		Map<String, Object> formmeta = (Map<String, Object>) value.get("formmeta");
		Map<String, Object> entitymeta = (Map<String, Object>) value.get("entitymeta");
		Map<String, Object> listmeta = (Map<String, Object>) value.get("listmeta");
		if (formmeta != null) {
			if (control instanceof ProFormDesigner) {
				entitymeta = (Map<String, Object>) formmeta.get("entitymeta");
				formmeta = (Map<String, Object>) formmeta.get("formmeta");
			}
			toDecode(formmeta);
		}
		if (entitymeta != null) {
			toDecode(entitymeta);
		}
		if (listmeta != null) {
			if (control instanceof ProFormDesigner) {
				listmeta = (Map<String, Object>) listmeta.get("formmeta");
			}
			toDecode(listmeta);
		}
	}

	/**
	 * @Description 解析单表的规则
	 *
	 */
	@Deprecated
	public static void decodeRules(Map<String, Object> value) {
		// A missing entitymeta yields null, which toDecode ignores.
		Map<String, Object> entitymeta = (Map<String, Object>) value.get("entitymeta");
		toDecode(entitymeta);
	}

	/**
	 * @Description 解析动作中的富文本描述
	 *
	 */
	@SuppressWarnings("unchecked")
	@Deprecated
	public static void decodeActionRules(Object actions) {
		if (actions != null) {
			List<Map<String, Object>> list = (List<Map<String, Object>>) actions;
			if (CollectionUtils.isEmpty(list)) {
				return;
			}
			for (Map<String, Object> stringObjectMap : list) {
				Object description = stringObjectMap.get("Description");
				Object expression = stringObjectMap.get("Expression");
				if (StringUtils.isNotBlank(description)) {
					stringObjectMap.put("Description", parseContent(String.valueOf(description)));
				}
				// Expression is rewritten only when it is a String, so non-string expression
				// values pass through unchanged.
				if (expression instanceof String && StringUtils.isNotBlank(expression)) {
					stringObjectMap.put("Expression", parseContent(String.valueOf(expression)));
				}
			}
		}
	}

	/**
	 * @Description 解密规则描述
	 *
	 */
	@SuppressWarnings("unchecked")
	@Deprecated
	public static void toDecode(Map<String, Object> metaData) {
		if (metaData != null) {
			// Each item may carry its own rule lists and nested mobile, mobile-list and list
			// metadata; the nested maps are walked recursively with the same logic, and a null
			// nested map ends that branch.
			List<Map<String, Object>> metaList = (List<Map<String, Object>>) metaData.get("Items");
			if (CollectionUtils.isEmpty(metaList)) {
				return;
			}
			for (Map<String, Object> ruleMap : metaList) {
				if (ruleMap != null) {
					decodeRulesDescription(ruleMap.get("Rules"));
					decodeRulesDescription(ruleMap.get("ClientRules"));
					Map<String, Object> mobListMeta = (Map<String, Object>) ruleMap.get("MobListMeta");
					toDecode(mobListMeta);
					Map<String, Object> mobMeta = (Map<String, Object>) ruleMap.get("MobMeta");
					toDecode(mobMeta);
					Map<String, Object> listMeta = (Map<String, Object>) ruleMap.get("ListMeta");
					toDecode(listMeta);
				}
			}
		}
	}

	/**
	 * 解析规则列表，将里面的描述和动作转换
	 *
	 */
	@Deprecated
	public static void decodeRulesDescription(Object rules) {
		if (rules != null) {
			List<Map<String, Object>> list = (List<Map<String, Object>>) rules;
			// 加载TrueActions/FalseActions..等字段
			List<Object> actionList = new ArrayList<>(10);
			// 解析form和list的desc、action
			if (CollectionUtils.isEmpty(list)) {
				return;
			}
			// Example: a Description made of the AES marker followed by "Total > 0" becomes "Total
			// > 0", while a value without the marker is put back unchanged.
			for (Map<String, Object> map : list) {
				if (StringUtils.isNotBlank(map.get("Description"))) {
					map.put("Description", parseContent(String.valueOf(map.get("Description"))));
				}
				if (StringUtils.isNotBlank(map.get("PreDescription"))) {
					map.put("PreDescription", parseContent(String.valueOf(map.get("PreDescription"))));
				}
				if (StringUtils.isNotBlank(map.get("PreCondition"))) {
					map.put("PreCondition", parseContent(String.valueOf(map.get("PreCondition"))));
				}
				actionList.add(map.get("TrueActions"));
				actionList.add(map.get("FalseActions"));
			}
			// 解析action富文本desc
			if (CollectionUtils.isEmpty(actionList)) {
				return;
			}
			for (Object action : actionList) {
				decodeActionRules(action);
			}
		}
	}

	/**
	 * @Description 解密value
	 *
	 */
	@Deprecated
	public static Object decodeVaue(String key, Object value) {
		// Only these three keys go through parseContent; any other key returns the value
		// unchanged.
		if ("textareafield".equals(key) || "conditiondescript".equals(key)
				|| "description".equals(key)) {
			return parseContent(value);
		}
		return value;
	}

	/**
	 * @Description 解析
	 *
	 */
	@Deprecated
	public static Object parseContent(Object content) {
		// Non-string, blank or unmarked content is returned as given. replaceFirst reads the
		// marker as a regular expression, but it contains no special characters, so only the
		// leading marker is removed.
		if (content instanceof String && StringUtils.isNotBlank(content)
				&& ((String) content).startsWith(ENCODE_HEADER_AES)) {
			return ((String) content).replaceFirst(ENCODE_HEADER_AES, "");
		}
		return content;
	}

	/**
	 * 解密RSA加密的内容
	 * @param content 以&#kdrsaencrypt#&开头的字符串
	 */
	public static Object decryptRsaContent(Object content) {
		if (content instanceof String && StringUtils.isNotBlank(content)
				&& content.toString().startsWith(ENCODE_HEADER_RSA)) {
			// The private key comes from the distributed cache rather than from keyPair, so a node
			// can decrypt content encrypted with a public key that another node published, as long
			// as the cache entry has not expired.
			DistributeSessionlessCache cache = getCache();
			Log logger = getLogger();
			String privateKeyString = (String) cache.get(PRIVATE_KEY);
			if (StringUtils.isBlank(privateKeyString)) {
				logger.error("从缓存中获取RSA私钥失败，私钥为空！");
				throw new KDException(BosErrorCode.nullError,
						new Object[] { ResManager.loadKDString("获取RSA私钥失败，私钥为空！",
								"DecodeRulesHandle_0", BOS_FORM_METADATA) });
			}
			PrivateKey privateKey = null;
			try {
				privateKey = RSAEncrypterUtil.getPrivateKey(privateKeyString);
			} catch (Exception e) {
				logger.error("获取私钥实例失败！");
				throw new KDException(BosErrorCode.paramError,
						new Object[] { ResManager.loadKDString("获取私钥实例失败！",
								"DecodeRulesHandle_4", BOS_FORM_METADATA) });
			}
			StringBuilder contentBuilder = new StringBuilder();
			// Because the string starts with the marker, splitting leaves an empty first element,
			// so the loop starts at 1; each later element is one Base64 segment decrypted on its
			// own and appended. Example: marker+A+marker+B splits into empty, A and B, giving the
			// plaintext of A followed by that of B.
			String[] contentArray = content.toString().split(ENCODE_HEADER_RSA);
			for (int i = 1; i < contentArray.length; i++) {
				contentBuilder.append(decryptBase64String(contentArray[i], privateKey));
			}
			return contentBuilder.toString();
		}
		return content;
	}

	private static String decryptBase64String(String content, PrivateKey privateKey) {
		// The decrypted bytes become text using the platform default charset.
		return new String(decrypt(Base64.getDecoder().decode(content), privateKey));
	}
	
    private static byte[] decrypt(byte[] content, PrivateKey privateKey) {
        Log logger = getLogger();
        Cipher cipher = null;
        byte[] bytes = null;
        try {
            // The padding must match the transformation used for encryption; a wrong key or a
            // corrupted segment surfaces as BadPaddingException and is rethrown as a KDException.
            cipher = Cipher.getInstance(RSA_ECB_OAEP_PADDING);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            bytes = cipher.doFinal(content);
        } catch (NoSuchPaddingException | IllegalBlockSizeException | NoSuchAlgorithmException | BadPaddingException | InvalidKeyException e) {
            logger.error("RSA解密内容失败！");
			throw new KDException(BosErrorCode.bOS,
					new Object[] { ResManager.loadKDString("RSA解密内容失败！",
							"DecodeRulesHandle_1", BOS_FORM_METADATA) });
        }
        return bytes;
    }
    
    private static byte[] encrypt(byte[] content, PublicKey publicKey) {
        Log logger = getLogger();
        Cipher cipher = null;
        byte[] bytes = null;
        try {
            cipher = Cipher.getInstance(RSA_ECB_OAEP_PADDING);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            bytes = cipher.doFinal(content);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | InvalidKeyException e) {
            logger.error("RSA加密内容失败！");
  			throw new KDException(BosErrorCode.bOS,
  					new Object[] { ResManager.loadKDString("RSA加密内容失败！",
  							"DecodeRulesHandle_2", BOS_FORM_METADATA) });
        }
        return bytes;
    }
    
    /**
     * Inverse of decryptBase64String; the result carries no RSA marker, so input built for
     * decryptRsaContent needs the marker put before each segment.
     */
    private static String encryptString(String content, PublicKey publicKey) {
        return Base64.getEncoder().encodeToString(encrypt(content.getBytes(), publicKey));
    }
    
    /**
     * 获取RSA公钥，公钥同时会存入分布式缓存
     * @return RSA公钥的base64字符串
     */
	public static String getRsaPublicKey() {
		return getRsaPublicKey(false);
	}

	/**
	 * 获取RSA公钥，公钥同时会存入分布式缓存
	 * @param isForceGet 是否强制重新获取密钥对
	 * @return RSA公钥的base64字符串
	 */
	public static String getRsaPublicKey(boolean isForceGet) {
		DistributeSessionlessCache cache = getCache();
		String publicKeyString = (String) cache.get(PUBLIC_KEY);
		// The cache lifetime in seconds comes from a system property and defaults to 86400, one
		// day; a non-numeric value makes Integer.parseInt throw when the keys are stored.
		String timeout = System.getProperty(DEFAULT_TIMEOUT_KEY, String.valueOf(24 * 60 * 60));
		if (StringUtils.isBlank(publicKeyString) || isForceGet) {
			// A pair already held in this process is reused and republished even when isForceGet
			// is true; a new pair is generated only when none is held.
			if (keyPair == null) {
				keyPair = genKeyPair(2048, isForceGet);
			}
			if (keyPair != null) {
				publicKeyString = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
				String privateKeyString = Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded());
				// Both entries are written with the same timeout, so the published public and
				// private keys are refreshed together.
				cache.put(PUBLIC_KEY, publicKeyString, Integer.parseInt(timeout));
				cache.put(PRIVATE_KEY, privateKeyString, Integer.parseInt(timeout));
			}else{
				// A null result means no pair could be obtained, for instance because another node
				// held the lock.
				publicKeyString = null;
			}
		}
		return publicKeyString;
	}

	private static KeyPair genKeyPair(int keyLength) {
		return genKeyPair(keyLength, false);
	}

	/** 生成KeyPair */
	private static KeyPair genKeyPair(int keyLength, boolean isForceGet) {
		Log logger = getLogger();
		// The lock is tried without waiting; a node that fails to get it sets keyPair to null and
		// returns that, leaving generation to the holder.
		DLock lock = DLock.create("genKeyPairLock");
		final boolean locked = lock.tryLock();
		try {
			if (locked) {
				String publicKeyString = (String) getCache().get(PUBLIC_KEY);
				// The cache is checked again under the lock, so when a key is already published
				// and the call is not forced, the current keyPair, possibly null, is returned
				// without generating.
				if (StringUtils.isBlank(publicKeyString) || isForceGet) {
					keyPair = RSAEncrypterUtil.genKeyPair(keyLength);
				}
			} else {
				logger.error("获取分布式锁失败！");
				keyPair = null;
			}
		} catch (Exception e) {
			logger.error("生成RSA密钥对失败！", e);
			// On a generation error the static field keeps its previous value, but the caller
			// receives null.
			return null;
		} finally {
			lock.unlock();
		}

		return keyPair;
	}

	private static DistributeSessionlessCache getCache() {
		// All nodes share the cache region named DecodeRulesHandle, which lets keys published by
		// one node be read by another.
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("DecodeRulesHandle",
				new DistributeCacheHAPolicy());
	}
    
    private static Log getLogger() {
        return LogFactory.getLog(DecodeRulesHandle.class);
    }

}
