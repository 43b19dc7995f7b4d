/*
 * Checks that getAllOperate groups an entity's registered operation keys by operation type, in
 * registration order, and returns an empty map for an entity with none.
 */
package kd.bos.form.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;

class OperateUtilsTest {

	@Test
	void operationKeysGroupedByType() {
		// Arguments are entity, operation type and operation key, so save and quicksave share the
		// "save" list.
		EntityMetadataCache.registerOperate("op_demo", "save", "save");
		EntityMetadataCache.registerOperate("op_demo", "donothing", "refresh");
		EntityMetadataCache.registerOperate("op_demo", "save", "quicksave");
		Map<String, List<String>> ops = OperateUtils.getAllOperate("op_demo");
		assertEquals(Arrays.asList("save", "quicksave"), ops.get("save"));
		assertEquals(Collections.singletonList("refresh"), ops.get("donothing"));
		assertEquals(2, ops.size());
		assertTrue(OperateUtils.getAllOperate("op_none").isEmpty());
	}
}
