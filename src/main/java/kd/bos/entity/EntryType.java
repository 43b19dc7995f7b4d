/*
 * Entry row type; getAllEntities descends only into item types of this class.
 */
package kd.bos.entity;

/**
 * 分录的实体类型。
 */
public class EntryType extends EntityType {

	public EntryType() {
	}

	public EntryType(String name) {
		super(name);
	}
}
