/*
 * Entry type for a sub-entry; adds no members.
 */
package kd.bos.entity;

/**
 * 子分录的实体类型，父类型为所属分录。
 */
public class SubEntryType extends EntryType {

	public SubEntryType() {
	}

	public SubEntryType(String name) {
		super(name);
	}
}
