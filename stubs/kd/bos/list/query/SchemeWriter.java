// Stand-in for the host's filter scheme writer; writes the scheme store of kd.bos.stub.StubFilterSchemeStore.
package kd.bos.list.query;

import kd.bos.stub.StubFilterSchemeStore;

public final class SchemeWriter {

	private SchemeWriter() {
	}

	/** 把方案 id 复制到共享表的 schemeid 列，供共享表单引用（方案不存在时不做）。 */
	public static void copyIDToSchemeId(String schemeId) {
		StubFilterSchemeStore.copySchemeId(schemeId);
	}
}
