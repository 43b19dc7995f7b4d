/*
 * Adds only the ITreeEntryType marker to EntryType, and both constructors hand off to EntryType.
 */
package kd.bos.entity;

/**
 * 树形分录的实体类型。
 */
public class TreeEntryType extends EntryType implements ITreeEntryType {

	public TreeEntryType() {
	}

	public TreeEntryType(String name) {
		super(name);
	}
}
