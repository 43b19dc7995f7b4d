/*
 * Checks what ClientCallback does with a signature result from the client. In the standard type a
 * successful result runs the named operation on the bill view. The option variables carry the
 * signature, the clear text from the page cache and a first-save flag. In the Secondry type it
 * calls the registered listeners and runs no operation. Both paths hide the page loading mask.
 */
package kd.bos.form;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.example.Example;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.stub.StubBillView;

class ClientCallbackTest {

	/**
	 * Listener calls land in this static list, cleared in setUp, because the plug-in is loaded
	 * again by its class name rather than used as the given instance.
	 */
	static final List<Object[]> SIGNED = new ArrayList<>();

	/** A plug-in listening to the signature result (a nested class: loaded back by its binary name). */
	public static class SignPlugin implements SignCallbackLisenter, IFormPlugin {
		private IFormView view;

		@Override
		public void setView(IFormView view) {
			this.view = view;
		}

		@Override
		public void signCallback(SignCallbackEvent e) {
			SIGNED.add(new Object[] {view, e});
		}
	}

	private StubBillView view;

	@BeforeEach
	void setUp() {
		SIGNED.clear();
		ORM.clearRows();
		Example.registerMetadata();
		view = Example.createView();
	}

	/**
	 * A client result whose payload map serializes to {"sign":"abc"}.
	 */
	private static ClientMethodResult result(boolean success) {
		ClientMethodResult ret = new ClientMethodResult();
		ret.setSuccess(success);
		ret.setResult(Collections.singletonMap("sign", "abc"));
		return ret;
	}

	/**
	 * The last setPageLoading action must hide the mask for this view's page.
	 */
	@SuppressWarnings("unchecked")
	private void assertLoadingHidden() {
		Map<String, Object> loading = (Map<String, Object>) view.getClientProxy()
				.last("addAction", null, "setPageLoading").getargs()[0];
		assertEquals(false, loading.get("visible"));
		assertEquals(view.getPageId(), loading.get("pageId"));
	}

	@Test
	void standardSignRunsTheOperation() {
		// Whatever is cached under "clearText" reaches the operation as clearResult.
		view.getPageCache().put("clearText", "text to sign");
		ClientCallback callback = new ClientCallback("submit");
		callback.setView(view);
		callback.setOptionVariables(Collections.singletonMap("mine", "1"));
		callback.afterCallClientMethod(result(true));

		assertEquals("submit", view.getOperations().get(0).getOperateKey());
		OperateOption option = view.getOperations().get(0).getOption();
		assertEquals("true", option.getVariableValue("signCallbackFlag", null));
		assertEquals("1", option.getVariableValue("mine", null));
		assertEquals("{\"sign\":\"abc\"}", option.getVariableValue("signResult", null));
		assertEquals("text to sign", option.getVariableValue("clearResult", null));
		// The bill has no id yet, so the signature counts as happening on first save.
		assertEquals("true", option.getVariableValue("signFirstSave", null));
		assertLoadingHidden();

		// failed: nothing runs; a saved bill without option variables
		callback = new ClientCallback("submit");
		callback.setView(view);
		// An unsuccessful result runs nothing, so one operation is still recorded.
		callback.afterCallClientMethod(result(false));
		assertEquals(1, view.getOperations().size());
		// Once the bill has id 5 the flag turns "false". The operation runs even though this
		// callback set no option variables.
		view.getModel().getDataEntity().set("id", 5L);
		callback.afterCallClientMethod(result(true));
		assertEquals("false", view.getOperations().get(1).getOption().getVariableValue("signFirstSave", null));
	}

	@Test
	void secondrySignCallsThePlugins() {
		ClientCallback callback = new ClientCallback("submit");
		callback.setView(view);
		// The Secondry type calls listeners with the view, the raw result, the clear text and the
		// callback id, and never runs the operation.
		callback.setType(ClientCallback.SignClientType.Secondry);
		callback.setClearText("text");
		callback.setCallbackId("cb1");
		callback.addSignCallbackLisenter(new SignPlugin());
		ClientMethodResult ret = result(true);
		callback.afterCallClientMethod(ret);

		assertEquals(1, SIGNED.size());
		assertSame(view, SIGNED.get(0)[0]);
		SignCallbackEvent e = (SignCallbackEvent) SIGNED.get(0)[1];
		assertSame(ret, e.getResult());
		assertEquals("text", e.getClearText());
		assertEquals("cb1", e.getCallbackId());
		assertTrue(view.getOperations().isEmpty());
		assertLoadingHidden();
	}
}
