/*
 * Static helper over the pinyin4j library that shortens Chinese text to the first letter of each
 * character's pinyin; it cannot be instantiated and keeps no state.
 */
package kd.bos.form.field;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音
 */
public class PinYinBaseUtil {
	private PinYinBaseUtil() {
	}

	/**
	 * 取每个汉字拼音的首字母（小写，多音字取第一个读音），其他字符原样保留，如“中国abc”得到“zgabc”。
	 */
	public static String converterToFirstSpell(String chines) throws BadHanyuPinyinOutputFormatCombination {
		// Null input gives an empty string instead of an exception.
		if (chines == null) {
			return "";
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// The output has exactly one character per input character, so the input length is the
		// exact capacity.
		StringBuilder sb = new StringBuilder(chines.length());
		for (char c : chines.toCharArray()) {
			// Characters at code 128 or below are copied without a lookup. pinyin4j returns null
			// for other characters that are not Chinese, and these are copied unchanged as well.
			String[] pinyins = c > 128 ? PinyinHelper.toHanyuPinyinStringArray(c, format) : null;
			if (pinyins != null && pinyins.length > 0 && !pinyins[0].isEmpty()) {
				sb.append(pinyins[0].charAt(0));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
