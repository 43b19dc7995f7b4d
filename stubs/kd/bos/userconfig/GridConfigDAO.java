// Stand-in for the grid column settings store: the current user's column rows per form and entry, kept in the user settings store.
package kd.bos.userconfig;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.GridConfigurationRow;

public class GridConfigDAO {

	/** The settings key of an entry grid's column layout. */
	public static String buildUserConfigKey(String formId, String entryId) {
		return formId + "." + entryId + ".gridconfig";
	}

	/** The current user's saved column rows, or an empty list. */
	public List<GridConfigurationRow> getGridConfig(String formId, String entryId) {
		String setting = new UserConfigQuery()
				.getUserConfig(buildUserConfigKey(formId, entryId), RequestContext.get().getCurrUserId()).getSetting();
		if (setting == null || setting.trim().isEmpty()) {
			return new ArrayList<>();
		}
		return SerializationUtils.fromJsonStringToList(setting, GridConfigurationRow.class);
	}

	public void saveGridConfig(String formId, String entryId, List<GridConfigurationRow> rows) {
		UserConfigQuery.saveUserConfig(RequestContext.get().getCurrUserId(), buildUserConfigKey(formId, entryId),
				SerializationUtils.toJsonString(rows));
	}

	public void deleteGridConfig(String formId, String entryId) {
		UserConfigQuery.saveUserConfig(RequestContext.get().getCurrUserId(), buildUserConfigKey(formId, entryId), null);
	}
}
