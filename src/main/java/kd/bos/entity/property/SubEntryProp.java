/*
 * Sub-entry property: the constructor hands the name and SubEntryType unchanged to EntryProp.
 */
package kd.bos.entity.property;

import kd.bos.entity.SubEntryType;

/**
 * 子分录：注册在分录类型下，行集合随父分录行走。
 */
public class SubEntryProp extends EntryProp {

	public SubEntryProp(String name, SubEntryType itemType) {
		super(name, itemType);
	}
}
