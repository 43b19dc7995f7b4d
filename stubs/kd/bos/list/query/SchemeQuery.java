// Stand-in for the host's filter scheme reader; reads the scheme store of kd.bos.stub.StubFilterSchemeStore.
package kd.bos.list.query;

import kd.bos.entity.filter.FilterScheme;
import kd.bos.stub.StubFilterSchemeStore;

public class SchemeQuery {

	/** 方案（副本）；不存在时为 null。 */
	public FilterScheme getScheme(String schemeId) {
		return StubFilterSchemeStore.get(schemeId);
	}
}
