/*
 * Checks MessageProxy against a stub bill view. Messages are queued by kind, and a show call sends
 * the whole queue of its kind. sendToAction sends every non-empty queue as one client action, in a
 * fixed order. The static send methods load the picked basedata or bill rows and push their ids
 * and display values to a control through invokeControlMethod. SimpleBaseData reads a display
 * field for selected pks.
 */
package kd.bos.form;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.example.Example;
import kd.bos.orm.ORM;
import kd.bos.stub.StubBillView;

class MessageProxyTest {

	private StubBillView view;

	@BeforeEach
	void setUp() {
		ORM.clearRows();
		Example.registerMetadata();
		Example.putMaterials();
		view = Example.createView();
	}

	/**
	 * Wraps the given pks as selected rows, keeping their order.
	 */
	private static ListSelectedRowCollection rows(Object... pks) {
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		for (Object pk : pks) {
			rows.add(new ListSelectedRow(pk));
		}
		return rows;
	}

	/**
	 * The first argument of the last client action with that name, a list of message maps.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> lastList(String action) {
		return (List<Map<String, Object>>) view.getClientProxy().last("addAction", null, action).getargs()[0];
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> lastInvoke(String method) {
		return (Map<String, Object>) view.getClientProxy().last("invokeControlMethod", "f7", method).getargs()[0];
	}

	@Test
	void showAndSendMessages() {
		MessageProxy messages = new MessageProxy(view);
		messages.addNotice("n1", "first");
		messages.showNotice("n2", "second");
		// showNotice sends the notice queued by addNotice along with its own, two in all.
		assertEquals(2, lastList("ShowNotificationMsg").size());
		messages.showWarning("w", "careful", ErrorLevel.Warning);
		assertEquals(ErrorLevel.Warning, lastList("ShowWarnningMsg").get(0).get("msgType"));
		// addError keeps the given id "E1". showError gets a generated one.
		messages.addError("E1", "t", "bad");
		messages.showError("t", "worse");
		List<Map<String, Object>> errors = lastList("showErrMsg");
		assertEquals("E1", errors.get(0).get("id"));
		assertNotNull(errors.get(1).get("id"));
		assertEquals("worse", errors.get(1).get("errorInfo"));
		messages.addConfirm("c", "sure?", MessageBoxOptions.YesNo);

		// The show calls do not empty the queues. sendToAction sends notifications, warnings,
		// errors and confirms, in that order.
		view.getClientProxy().clear();
		messages.sendToAction();
		assertEquals(Arrays.asList("ShowNotificationMsg", "ShowWarnningMsg", "showErrMsg", "showConfirm"),
				view.getClientProxy().getActions().stream().map(a -> a.getmethodname()).collect(Collectors.toList()));
		assertEquals(MessageBoxOptions.YesNo, lastList("showConfirm").get(0).get("option"));
	}

	@Test
	void pushPickedValuesToClient() {
		BasedataEntityType material = (BasedataEntityType) EntityMetadataCache.getDataEntityType(Example.MATERIAL);
		// The picked rows are loaded and their numbers sent in selection order, with pks as
		// strings and rowIndex 3 as passed.
		MessageProxy.sendBaseDataSetValueAction("f7", "number", "material", material, rows(1002L, 1001L), view, 1, 3,
				"setF7Value");
		Map<String, Object> meta = lastInvoke("setF7Value");
		assertEquals("material", meta.get("fieldName"));
		assertEquals(3, meta.get("rowIndex"));
		assertEquals(Arrays.asList("1002", "1001"), meta.get("id"));
		assertEquals(Arrays.asList("M002", "M001"), meta.get("value"));
		// setCommonF7Value: the picked pks are sent as they are, nothing loaded
		MessageProxy.sendBaseDataSetValueAction("f7", "number", "material", material, rows(1001L, 9L), view, 1, 0,
				"setCommonF7Value");
		assertEquals(Arrays.asList("1001", "9"), lastInvoke("setCommonF7Value").get("value"));
		// This overload takes the ids ready-made and sends them as given.
		MessageProxy.sendBaseDataSetValueAction("f7", "material", view, 1, 0, "setText", Arrays.asList("5"), null);
		assertEquals(Arrays.asList("5"), lastInvoke("setText").get("id"));

		BillEntityType bill = (BillEntityType) EntityMetadataCache.getDataEntityType(Example.BILL);
		// Bills 1 and 2 get numbers B001 and B002. Bill 3 has none.
		for (long id = 1; id <= 3; id++) {
			DynamicObject o = new DynamicObject(bill);
			o.set("id", id);
			o.set("billno", id == 3 ? null : "B00" + id);
			ORM.putRows(Example.BILL, o);
		}
		// an unknown field key falls back to the bill number
		MessageProxy.sendRefBillSetValueAction("f7", "nosuch", "ref", bill, rows(2L, 1L), view, 1, 0, "setRef");
		assertEquals(Arrays.asList("B002", "B001"), lastInvoke("setRef").get("value"));
		assertEquals(Arrays.asList("2", "1"), lastInvoke("setRef").get("id"));
		// a bill without a number keeps its place beside its id
		MessageProxy.sendRefBillSetValueAction("f7", "billno", "ref", bill, rows(3L, 1L), view, 1, 0, "setRef");
		assertEquals(Arrays.asList("", "B001"), lastInvoke("setRef").get("value"));
		assertEquals(Arrays.asList("3", "1"), lastInvoke("setRef").get("id"));
		// With no selected rows the map carries no "id" key.
		MessageProxy.sendRefBillSetValueAction("f7", "billno", "ref", bill, rows(), view, 1, 0, "setRef");
		assertFalse(lastInvoke("setRef").containsKey("id"));
	}

	@Test
	void simpleBaseDataOfSelectedRows() {
		BasedataEntityType material = (BasedataEntityType) EntityMetadataCache.getDataEntityType(Example.MATERIAL);
		// Pk 77 has no row and is dropped. The rest keep selection order, with names as values.
		SimpleBaseData data = SimpleBaseData.loadSimpleBaseData(material, rows(1003L, 1001L, 77L), "name");
		assertEquals(Arrays.asList("1003", "1001"), data.getIds());
		assertEquals(Arrays.asList("垫圈", "螺栓"), data.getValues());
		// the pk field is read as it is, or as the name with the pk-to-name variant; an unknown field gives no values
		assertEquals(Arrays.asList("1002"), SimpleBaseData.loadSimpleBaseData(material, rows(1002L), "id").getValues());
		assertEquals(Arrays.asList("螺母"),
				SimpleBaseData.loadSimpleBaseDataWithPkToName(material, rows(1002L), "id").getValues());
		assertEquals(Arrays.asList("M002"),
				SimpleBaseData.loadSimpleBaseDataWithPkToName(material, rows(1002L), "number").getValues());
		// An unknown field gives an empty value list rather than an error.
		assertTrue(SimpleBaseData.loadSimpleBaseData(material, rows(1002L), "nosuch").getValues().isEmpty());
	}
}
