/*
 * Value object used as a lookup key for one basedata record; equality and hash cover exactly the
 * five final fields.
 */
package kd.bos.entity.datamodel;

import java.util.Objects;

import kd.bos.entity.BasedataEntityType;

/**
 * 按某个字段的值查找一条基础资料的条件：字段、基础资料（未给标识时取类型的标识）、组织和“查找字段 = 值”相同即同一项。
 * 业务标记（如辅助资料类别）只作说明，不参与比较，设置它不会改变已作为缓存键的项。
 */
public class BasedataItem {
	private final String name;
	private final String entityNumber;
	private final Long orgId;
	private final String searchKey;
	private final String searchValue;
	private String bizTag;

	public BasedataItem(String name, String entityNumber, BasedataEntityType entityType, Long orgId, String searchKey,
			String searchValue) {
		this.name = name;
		// An explicit entityNumber wins; only when it is null and a type is given does the type's
		// name fill in, so (null, type named "x") gives "x" and ("y", any type) gives "y".
		this.entityNumber = entityNumber != null || entityType == null ? entityNumber : entityType.getName();
		this.orgId = orgId;
		this.searchKey = searchKey;
		this.searchValue = searchValue;
	}

	public String getEntityNumber() {
		return this.entityNumber;
	}

	public String getSearchKey() {
		return this.searchKey;
	}

	public String getSearchValue() {
		return this.searchValue;
	}

	public void setBizTag(String bizTag) {
		this.bizTag = bizTag;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof BasedataItem)) {
			return false;
		}
		BasedataItem that = (BasedataItem) o;
		// Objects.equals treats two nulls as equal, so items with a missing org or value still
		// match each other.
		return Objects.equals(this.name, that.name) && Objects.equals(this.entityNumber, that.entityNumber)
				&& Objects.equals(this.orgId, that.orgId) && Objects.equals(this.searchKey, that.searchKey)
				&& Objects.equals(this.searchValue, that.searchValue);
	}

	@Override
	public int hashCode() {
		// Hashes the same five fields equals compares, keeping the two consistent.
		return Objects.hash(this.name, this.entityNumber, this.orgId, this.searchKey, this.searchValue);
	}
}
