/*
 * Checks that RichTextEdit decodes a kdbase64 postback into the model, stores null as an empty
 * string and forwards setFocus to the client.
 */
package kd.bos.form.field;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.property.*;
import kd.bos.stub.*;

class RichTextEditTest {

	@Test
	void postBackDecodesIntoModelAndSetFocus() {
		BillEntityType bill = new BillEntityType("rt_bill");
		bill.registerProperty(new LongProp("id"));
		bill.registerProperty(new TextProp("content"));
		StubDataModel model = new StubDataModel(bill);
		StubFormView view = new StubFormView("rt_bill");
		view.setModel(model);
		RichTextEdit edit = new RichTextEdit();
		edit.setKey("content");
		view.addControl(edit);

		String html = "<p>你好</p>";
		// The payload after the kdbase64: prefix is Base64 of UTF-8 bytes and is stored decoded.
		edit.postBack("kdbase64:" + Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8)), -1, -1);
		assertEquals(html, model.getValue("content"));
		edit.postBack(null, -1, -1);
		assertEquals("", model.getValue("content"));

		// The argument reaches the client unchanged as the setFocus invoke's only arg.
		edit.setFocus(2);
		assertArrayEquals(new Object[] {2},
				view.getClientProxy().last(StubClientViewProxy.INVOKE, "content", "setFocus").getargs());
	}
}
