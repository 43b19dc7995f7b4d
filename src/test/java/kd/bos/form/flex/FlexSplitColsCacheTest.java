/*
 * Checks that FlexEdit.splitShow saves a FlexSplitColsCache as JSON in the page cache under
 * auxflex.splitCols. The cache holds the union of split columns and a column list per material pk.
 * The entry gets a flex field auxflex based on material, material 1001 uses color and size, 1002
 * uses size and grade, and the two entry rows get one material each.
 */
package kd.bos.form.flex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.FlexProp;
import kd.bos.example.Example;
import kd.bos.flex.FlexService;
import kd.bos.form.field.FlexEdit;
import kd.bos.orm.ORM;
import kd.bos.stub.StubBillView;

class FlexSplitColsCacheTest {

	@Test
	void splitColumnsKeptPerBasedataPk() {
		ORM.clearRows();
		BillEntityType bill = Example.registerMetadata();
		Example.putMaterials();
		((BasedataEntityType) EntityMetadataCache.getDataEntityType(Example.MATERIAL)).setFlexProperty("auxpty");
		FlexProp flex = ((EntryType) bill.getAllEntities().get(Example.ENTRY)).registerProperty(new FlexProp("auxflex", "bd_flexaux"));
		flex.setBasePropertyKey("material");
		FlexService.registerFlexProperty(1, "color", "颜色");
		FlexService.registerFlexProperty(2, "size", "尺寸");
		FlexService.registerFlexProperty(3, "grade", "等级");
		FlexService.setBaseUseFlexProperties(Example.MATERIAL, 1001L, "auxpty", Arrays.asList(1L, 2L));
		FlexService.setBaseUseFlexProperties(Example.MATERIAL, 1002L, "auxpty", Arrays.asList(2L, 3L));
		StubBillView view = Example.createView();
		view.getModel().setValue("material", 1002L, 1);
		view.getModel().setValue("material", 1001L, view.getModel().createNewEntryRow(Example.ENTRY));
		FlexEdit edit = new FlexEdit();
		edit.setKey("auxflex");
		edit.setEntryKey(Example.ENTRY);
		view.addControl(edit);

		edit.splitShow();
		FlexSplitColsCache cache = SerializationUtils.fromJsonString(view.getPageCache().get("auxflex.splitCols"),
				FlexSplitColsCache.class);
		List<Object> all = new ArrayList<>();
		for (FlexSplitColumn column : cache.getAllSplitColumnSet()) {
			all.add(column.getDataIndex());
		}
		// Size is used by both materials but appears once in the union.
		assertEquals(Arrays.asList("auxflex_color", "auxflex_size", "auxflex_grade"), all);
		assertEquals(2, cache.getBasePkFlexSplitCols().size());
		// The second per-pk list is material 1002's: size first, then grade with flex id 3.
		List<FlexSplitColumn> second = new ArrayList<>(cache.getBasePkFlexSplitCols().values()).get(1);
		assertEquals("尺寸", second.get(0).getColumnName().getLocaleValue());
		assertEquals(Long.valueOf(3), second.get(1).getFlexPropId());
	}
}
