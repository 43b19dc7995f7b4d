/*
 * Exercises the entry grid's column settings: the layout dialog, saving and resetting column
 * order, hide, alignment and freeze, saving the client's column order, remembered widths and
 * attachment cells. Each test drives the grid through a StubBillView, then reads either what the
 * view's client proxy received or what GridConfigDAO and UserConfigQuery stored. setUp wipes
 * stored layouts and the user's setting before every test, because configuration saved by one test
 * would otherwise change what the next test's dialog lists and sends.
 */
package kd.bos.form.control;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.example.Example;
import kd.bos.form.FormShowParameter;
import kd.bos.mservice.svc.attach.StubAttachmentEdit;
import kd.bos.orm.ORM;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.MetadataServiceStub;
import kd.bos.stub.StubBillView;
import kd.bos.stub.StubClientViewProxy;
import kd.bos.userconfig.GridConfigDAO;
import kd.bos.userconfig.UserConfigQuery;

class EntryGridConfigTest {

	/**
	 * Six columns in single-quoted JSON; rk and seq come first, and the four data columns carry a
	 * vi of 63, which the reset expectation sends back unchanged.
	 */
	static final String COLS = "[{'dataIndex':'rk'},{'dataIndex':'seq','vi':63},"
			+ "{'dataIndex':'material','vi':63,'header':{'zh_CN':'物料'},'w':{'zh_CN':'120px'}},"
			+ "{'dataIndex':'qty','vi':63,'text-align':'right'},{'dataIndex':'price','vi':63},{'dataIndex':'amount','vi':63}]";

	private StubBillView view;
	private EntryGrid grid;
	private StubClientViewProxy proxy;

	/**
	 * Swaps single quotes for double quotes so JSON can be written in Java strings without
	 * escaping; an apostrophe inside a value would be swapped too.
	 */
	static String json(String s) {
		return s.replace('\'', '"');
	}

	/**
	 * Registers, under Example.BILL, a client layout whose only item is a grid with the given key
	 * and the COLS columns.
	 */
	static void meta(String gridKey) {
		((MetadataServiceStub) ServiceFactory.getService(MetadataService.class)).registerClientFormMeta(Example.BILL,
				json("{'items':[{'id':'" + gridKey + "','columns':" + COLS + "}]}"));
	}

	@BeforeEach
	void setUp() {
		ORM.clearRows();
		Example.registerMetadata();
		Example.putMaterials();
		meta(Example.ENTRY);
		// Both grid keys used below are cleared, and so is the user's setting, so layouts and
		// widths saved by an earlier test are not read back.
		new GridConfigDAO().deleteGridConfig(Example.BILL, Example.ENTRY);
		new GridConfigDAO().deleteGridConfig(Example.BILL, "entrygrid");
		UserConfigQuery.saveUserConfig(RequestContext.get().getCurrUserId(), Example.BILL, null);
		view = Example.createView();
		grid = view.getControl(Example.ENTRY);
		proxy = view.getClientProxy();
	}

	private List<String> dialogKeys() {
		List<String> keys = new ArrayList<>();
		// Reads the rows handed to the last opened form through its "gridConfig" parameter and
		// keeps their field keys in order.
		SerializationUtils.<GridConfigurationRow>fromJsonStringToList(
				(String) view.getLastShownForm().getCustomParam("gridConfig"), GridConfigurationRow.class)
				.forEach(r -> keys.add(r.getFieldKey()));
		return keys;
	}

	private Object lastUpdate() {
		return proxy.last("invokeControlMethod", Example.ENTRY, "updateGridColumnMetaData").getargs()[0];
	}

	/**
	 * Closes the last shown form with the result map the layout dialog returns; a null config
	 * stays null rather than going through json.
	 */
	private void close(String action, String config) {
		Map<String, Object> result = new HashMap<>();
		result.put("action", action);
		result.put("gridConfigKey", Example.ENTRY);
		result.put("gridConfig", config == null ? null : json(config));
		view.closeForm(view.getLastShownForm(), result);
	}

	@Test
	void columnLayoutSavedAppliedAndReset() {
		grid.listFieldsControl(null);
		assertEquals("ide_gridconfig", view.getLastShownForm().getFormId());
		// rk and seq are not offered in the dialog, only the four data columns.
		assertEquals(Arrays.asList("material", "qty", "price", "amount"), dialogKeys());

		close("setConfig", "[{'fieldKey':'qty','hide':true},{'fieldKey':'amount','textAlign':'center'},"
				+ "{'fieldKey':'material','freeze':true}]");
		// Saved columns follow rk and seq in the saved order: qty hidden with vi 0, amount
		// centred, material fixed, and price, absent from the saved list, goes last.
		assertEquals(SerializationUtils.fromJsonString(json("{'columns':[{'dataIndex':'rk'},{'dataIndex':'seq'},"
				+ "{'dataIndex':'qty','vi':0},{'dataIndex':'amount','text-align':'center'},"
				+ "{'dataIndex':'material','isFixed':true},{'dataIndex':'price'}]}"), Map.class), lastUpdate());
		assertNotNull(proxy.last("setEntryProperty", Example.ENTRY, "data"));
		grid.listFieldsControl(null);
		// Reopening the dialog lists the saved order, not the metadata order.
		assertEquals(Arrays.asList("qty", "amount", "material", "price"), dialogKeys());

		close("reset", null);
		// Reset deletes the stored layout and sends each data column back with its metadata vi and
		// alignment, default where none was given, and isFixed false.
		assertTrue(new GridConfigDAO().getGridConfig(Example.BILL, Example.ENTRY).isEmpty());
		assertEquals(SerializationUtils.fromJsonString(json("{'columns':[{'dataIndex':'rk'},{'dataIndex':'seq'},"
				+ "{'dataIndex':'material','vi':63,'text-align':'default','isFixed':false},"
				+ "{'dataIndex':'qty','vi':63,'text-align':'right','isFixed':false},"
				+ "{'dataIndex':'price','vi':63,'text-align':'default','isFixed':false},"
				+ "{'dataIndex':'amount','vi':63,'text-align':'default','isFixed':false}]}"), Map.class), lastUpdate());
	}

	@Test
	void postColsInfoSavesTheClientOrderUnderTheControlKey() {
		meta("entrygrid");
		EntryGrid other = new EntryGrid();
		other.setKey("entrygrid");
		other.setEntryKey(Example.ENTRY);
		Map<String, String> freeze = new HashMap<>();
		freeze.put("freezelistkey", "qty");
		freeze.put("isfreeze", "true");
		other.setFreezeList(new ArrayList<>(Arrays.asList(freeze)));
		view.addControl(other);
		List<Map<String, Object>> columns = new ArrayList<>();
		for (String key : new String[] {"amount", "qty", "rk", "material", "price"}) {
			columns.add(new HashMap<>(Collections.singletonMap("k", key)));
		}

		// The client order is amount, qty, rk, material, price; rk is left out, and the rest keep
		// the client order under "entrygrid" rather than the entry key.
		other.postColsInfo(columns);
		List<String> keys = new ArrayList<>();
		List<Boolean> frozen = new ArrayList<>();
		for (GridConfigurationRow row : new GridConfigDAO().getGridConfig(Example.BILL, "entrygrid")) {
			keys.add(row.getFieldKey());
			frozen.add(row.isFreeze());
		}
		assertEquals(Arrays.asList("amount", "qty", "material", "price"), keys);
		// Only qty is in the freeze list, yet amount, placed before it, is saved frozen too;
		// material and price after it are not.
		assertEquals(Arrays.asList(true, true, false, false), frozen);
	}

	@Test
	void gridWidthsSavedInUserSettings() {
		grid.saveGridViewWidth(widths(Example.ENTRY, "qty", 80));
		// The second qty width replaces the first, and the subentry width is merged beside it in
		// the same setting.
		grid.saveGridViewWidth(widths(Example.ENTRY, "qty", 90));
		grid.saveGridViewWidth(widths("subentry", "price", 60));
		assertEquals(SerializationUtils.fromJsonString(json("{'entryentity':{'qty':90},'subentry':{'price':60}}"),
				Map.class), SerializationUtils.fromJsonString(new UserConfigQuery()
						.getUserConfig(Example.BILL, RequestContext.get().getCurrUserId()).getSetting(), Map.class));
	}

	private static Map<String, Object> widths(String gridKey, String column, int width) {
		Map<String, Object> setting = new HashMap<>();
		setting.put(gridKey, Collections.singletonMap(column, width));
		return setting;
	}

	@Test
	void attachmentCellOpensItsUploadView() {
		StubAttachmentEdit attachment = new StubAttachmentEdit();
		attachment.setKey("attachment");
		grid.addItem(attachment);
		view.addControl(attachment);
		Map<String, Object> params = new HashMap<>();
		params.put("c", "attachment");
		params.put("r", 1);
		params.put("l", true);

		// The click parameters c, r and l reach the upload form as fieldKey, row and lock.
		grid.attachmentClick(params);
		FormShowParameter upload = view.getLastShownForm();
		assertEquals(StubAttachmentEdit.UPLOAD_FORM, upload.getFormId());
		assertEquals(1, upload.getCustomParam("row"));
		assertEquals(true, upload.getCustomParam("lock"));
		assertEquals("attachment", upload.getCustomParam("fieldKey"));
	}
}
