/*
 * Keeps properties in a list for order and in a lower-cased map for name lookup, and updates both
 * on every change. Adding a name that already exists replaces the old property in place instead of
 * adding a duplicate. Collection properties can be listed with nested entries flattened into them.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 实体类型的属性集合：保持加入顺序，可按名称（不区分大小写）查找。
 */
public class DataEntityPropertyCollection extends AbstractList<IDataEntityProperty> {

	private final List<IDataEntityProperty> list = new ArrayList<>();
	private final Map<String, IDataEntityProperty> byName = new HashMap<>();

	private static String key(String name) {
		return name == null ? null : name.toLowerCase(Locale.ENGLISH);
	}

	@Override
	public IDataEntityProperty get(int index) {
		return list.get(index);
	}

	/** 按名称取属性；不存在时为 null。 */
	public IDataEntityProperty get(String name) {
		return byName.get(key(name));
	}

	public boolean containsKey(String name) {
		return byName.containsKey(key(name));
	}

	@Override
	public int size() {
		return list.size();
	}

	/** 同名属性替换原属性（保持位置），否则追加。 */
	@Override
	public void add(int index, IDataEntityProperty property) {
		// Example: adding Qty while qty sits at position 3 replaces position 3; the size and the
		// requested index are ignored.
		IDataEntityProperty old = byName.get(key(property.getName()));
		if (old != null) {
			list.set(list.indexOf(old), property);
		} else {
			list.add(index, property);
		}
		byName.put(key(property.getName()), property);
		modCount++;
	}

	@Override
	public IDataEntityProperty set(int index, IDataEntityProperty property) {
		IDataEntityProperty old = list.set(index, property);
		// The old name is dropped from the map before the new one is added, so renaming at a
		// position keeps lookups consistent.
		byName.remove(key(old.getName()));
		byName.put(key(property.getName()), property);
		return old;
	}

	@Override
	public IDataEntityProperty remove(int index) {
		IDataEntityProperty old = list.remove(index);
		byName.remove(key(old.getName()));
		modCount++;
		return old;
	}

	/**
	 * 集合属性（分录）。
	 *
	 * @param includeChildren 为 true 时也包括各分录类型下的集合属性（子分录），逐层展开
	 */
	public List<ICollectionProperty> getCollectionProperties(boolean includeChildren) {
		List<ICollectionProperty> result = new ArrayList<>();
		for (IDataEntityProperty p : list) {
			if (p instanceof ICollectionProperty) {
				ICollectionProperty cp = (ICollectionProperty) p;
				result.add(cp);
				// Recursion lists each entry before its own child entries, depth-first.
				if (includeChildren && cp.getItemType() != null) {
					result.addAll(cp.getItemType().getProperties().getCollectionProperties(true));
				}
			}
		}
		return result;
	}
}
