package kd.bos.form;

import static kd.bos.form.MessageProxyTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.example.Example;
import kd.bos.orm.ORM;

class SimpleBaseDataTest {

	private BasedataEntityType material;

	@BeforeEach
	void setUp() {
		ORM.clearRows();
		Example.registerMetadata();
		Example.putMaterials();
		material = (BasedataEntityType) EntityMetadataCache.getDataEntityType(Example.MATERIAL);
	}

	@Test
	void idsAndValuesOfSelectedRows() {
		SimpleBaseData data = SimpleBaseData.loadSimpleBaseData(material, rows(1003L, 1001L, 77L), "name");
		assertEquals(Arrays.asList("1003", "1001"), data.getIds());
		assertEquals(Arrays.asList("垫圈", "螺栓"), data.getValues());
	}

	@Test
	void primaryKeyFieldAndUnknownField() {
		// the pk field is read as it is, or as the name with the pk-to-name variant
		assertEquals(Arrays.asList("1002"), SimpleBaseData.loadSimpleBaseData(material, rows(1002L), "id").getValues());
		assertEquals(Arrays.asList("螺母"),
				SimpleBaseData.loadSimpleBaseDataWithPkToName(material, rows(1002L), "id").getValues());
		assertEquals(Arrays.asList("M002"),
				SimpleBaseData.loadSimpleBaseDataWithPkToName(material, rows(1002L), "number").getValues());
		SimpleBaseData none = SimpleBaseData.loadSimpleBaseData(material, rows(1002L), "nosuch");
		assertEquals(Arrays.asList("1002"), none.getIds());
		assertTrue(none.getValues().isEmpty());
	}
}
