package kd.bos.form.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.StubFormView;

class FormMutexServiceTest {

	private final StubFormView page1 = new StubFormView("mx_bill");
	private final StubFormView page2 = new StubFormView("mx_bill");
	private final IFormMutexService mutex1 = page1.getService(IFormMutexService.class);
	private final IFormMutexService mutex2 = page2.getService(IFormMutexService.class);

	@AfterEach
	void tearDown() {
		mutex1.releaseMutex();
		mutex2.releaseMutex();
		mutex1.releaseIntent("mx_bill");
		mutex2.releaseIntent("mx_bill");
	}

	@Test
	void billLockedByOnePageAtATime() {
		String group = mutex1.getMutexGroupId("mx_bill", "mx_bill");
		assertEquals("id", group);
		assertTrue(mutex1.require("mx_bill", new Object[] {1L, 2L}, group, false).isSuccess());
		MutexResult refused = mutex2.require("mx_bill", Collections.singletonList(2L), group, false);
		assertFalse(refused.isSuccess());
		assertEquals(Collections.singletonList(page1.getPageId()), refused.getLockingPageIds());
		assertFalse(mutex2.requireIntent("mx_bill", 1L).isSuccess());
		// another group is another lock
		assertTrue(mutex2.require("mx_bill", 2L, "entry", false).isSuccess());

		mutex1.releaseMutex();
		assertTrue(mutex2.require("mx_bill", 2L, group, false).isSuccess());
	}

	@Test
	void intentAndDestroyingTheLockingPage() {
		FormMutexServiceStub.setMutexGroup("mx_bill2", "billno");
		assertEquals("billno", mutex1.getMutexGroupId("mx_bill2", "mx_bill2"));

		assertTrue(mutex1.requireIntent("mx_bill", 5L).isSuccess());
		assertFalse(mutex2.require("mx_bill", 5L, "id", false).isSuccess());
		assertTrue(mutex2.require("mx_bill", 5L, "id", true).isSuccess());
		mutex2.releaseMutex();

		assertTrue(mutex1.require("mx_bill", 6L, "id", true).isSuccess());
		MutexResult taken = mutex2.destoryLockingPage("mx_bill", 6L, "id", true, Arrays.asList("7"));
		assertTrue(taken.isSuccess());
		assertEquals(Collections.singletonList(page1.getPageId()), taken.getLockingPageIds());
		assertFalse(mutex1.require("mx_bill", 6L, "id", true).isSuccess());
	}
}
