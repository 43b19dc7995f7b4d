/*
 * Singleton marker for entry-aware distinct querying; get returns the one shared instance every
 * time.
 */
package kd.bos.orm.query;

/**
 * 查询去重方式：带分录字段查询时，相同的结果行只保留一行。
 */
public final class WithEntityEntryDistinctable {

	private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

	private WithEntityEntryDistinctable() {
	}

	public static WithEntityEntryDistinctable get() {
		return INSTANCE;
	}
}
