package kd.bos.form.operate;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.stub.StubFormView;

class FormMutexServiceTest {

	@Test
	void billLockedByOnePageAtATime() {
		StubFormView page1 = new StubFormView("mx_bill");
		IFormMutexService mutex1 = page1.getService(IFormMutexService.class);
		IFormMutexService mutex2 = new StubFormView("mx_bill").getService(IFormMutexService.class);
		String group = mutex1.getMutexGroupId("mx_bill", "mx_bill");
		assertEquals("id", group);
		assertTrue(mutex1.require("mx_bill", new Object[] {1L, 2L}, group, false).isSuccess());
		MutexResult refused = mutex2.require("mx_bill", Collections.singletonList(2L), group, false);
		assertEquals(Collections.singletonList(page1.getPageId()), refused.getLockingPageIds());
		assertFalse(mutex2.requireIntent("mx_bill", 1L).isSuccess());
		assertTrue(mutex2.require("mx_bill", 2L, "entry", false).isSuccess());

		MutexResult taken = mutex2.destoryLockingPage("mx_bill", 1L, group, true, Arrays.asList("2"));
		assertEquals(Collections.singletonList(page1.getPageId()), taken.getLockingPageIds());
		assertTrue(mutex1.requireIntent("mx_bill", 3L).isSuccess());
		assertFalse(mutex2.require("mx_bill", 3L, group, false).isSuccess());
		assertTrue(mutex2.require("mx_bill", 3L, group, true).isSuccess());
		mutex2.releaseMutex();
		mutex1.releaseIntent("mx_bill");
		assertTrue(mutex1.require("mx_bill", Arrays.asList(1L, 2L, 3L), group, false).isSuccess());
		mutex1.releaseMutex();
	}
}
