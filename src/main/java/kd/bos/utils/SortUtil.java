package kd.bos.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 排序工具。
 */
public final class SortUtil {

	private SortUtil() {
	}

	/**
	 * 按 keys 的次序重排 list：list 中出现在 keys 里的元素按 keys 的次序依次填回它们在 list 中占的位置，
	 * 其余元素位置不变。例如 list=[a,b,c,d]、keys=[c,a] 得到 [c,b,a,d]。
	 *
	 * @return 新列表，元素与 list 相同
	 */
	public static <T> List<T> sortListByKeys(List<T> keys, List<T> list) {
		List<T> result = new ArrayList<>(list);
		if (keys == null || keys.isEmpty()) {
			return result;
		}
		Set<T> inList = new HashSet<>(list);
		List<T> ordered = new ArrayList<>();
		Set<T> seen = new HashSet<>();
		for (T key : keys) {
			if (inList.contains(key) && seen.add(key)) {
				ordered.add(key);
			}
		}
		Iterator<T> next = ordered.iterator();
		for (int i = 0; i < result.size() && next.hasNext(); i++) {
			if (seen.contains(result.get(i))) {
				result.set(i, next.next());
			}
		}
		return result;
	}
}
