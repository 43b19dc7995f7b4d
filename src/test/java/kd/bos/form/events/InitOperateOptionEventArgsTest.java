/*
 * Checks that an InitOperateOptionEventArgs built from an operation exposes its operate key as the
 * variable "source.operateKey", while one built from a plain string has an empty variable map.
 */
package kd.bos.form.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.form.operate.AbstractOperate;

class InitOperateOptionEventArgsTest {

	@Test
	void operateKeyForWorkflowConditions() {
		AbstractOperate operate = new AbstractOperate() {
		};
		operate.setOperateKey("audit");
		assertEquals(Collections.singletonMap("source.operateKey", "audit"),
				new InitOperateOptionEventArgs(operate).getVarMap());
		assertTrue(new InitOperateOptionEventArgs("other").getVarMap().isEmpty());
	}
}
