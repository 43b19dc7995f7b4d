/*
 * Main entity type for flex-field data; adds no members.
 */
package kd.bos.entity;

/**
 * 弹性域数据的实体类型：每个维度一个属性，保存后的一组维度值有一个主键。
 */
public class FlexEntityType extends MainEntityType {

	public FlexEntityType() {
	}

	public FlexEntityType(String name) {
		super(name);
	}
}
