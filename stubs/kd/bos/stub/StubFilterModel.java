// Stand-in for the host's filter model (IFilterModel): one entity and form, schemes kept in kd.bos.stub.StubFilterSchemeStore.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IFilterModel;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterRow;
import kd.bos.entity.filter.FilterScheme;

public class StubFilterModel implements IFilterModel {

	private final MainEntityType dataType;
	private String formId;
	private boolean lookUp;
	private FilterObject filterObject;

	/**
	 * @param dataType 过滤的实体
	 * @param formId   方案所属表单
	 */
	public StubFilterModel(MainEntityType dataType, String formId) {
		this.dataType = dataType;
		this.formId = formId;
	}

	/** 为 true 时是 F7 过滤面板的模型：保存的方案记为 F7 方案。 */
	public void setLookUp(boolean lookUp) {
		this.lookUp = lookUp;
	}

	@Override
	public MainEntityType getDataType() {
		return dataType;
	}

	/** 过滤对象，初始含实体全部过滤列的字段。 */
	@Override
	public FilterObject getFilterObject() {
		if (filterObject == null) {
			filterObject = new FilterObject();
			for (Map<String, Object> column : EntityTypeUtil.getInstance().getFilterColumns(dataType)) {
				filterObject.addField(FilterField.create(dataType, (String) column.get("fieldName")));
			}
		}
		return filterObject;
	}

	/** 过滤行中主组织按主键（=、IN）过滤时的组织 id。 */
	@Override
	public List<Long> getSelectedMainOrgIds() {
		List<Long> orgIds = new ArrayList<>();
		for (FilterRow row : getFilterObject().getFilterRows()) {
			FilterField field = row.getFilterField();
			String operate = row.getCompareType().getOperate();
			if (EntityTypeUtil.isMainOrgProp(field.getLatestParent()) && "basedata".equals(field.getFilterControlType())
					&& ("=".equals(operate) || "IN".equals(operate))) {
				for (String value : row.getValue()) {
					try {
						Long orgId = Long.valueOf(value.trim());
						if (!orgIds.contains(orgId)) {
							orgIds.add(orgId);
						}
					} catch (NumberFormatException e) {
						// 不是主键的值不算选中的组织
					}
				}
			}
		}
		return orgIds;
	}

	@Override
	public void setFormId(String formId) {
		this.formId = formId;
	}

	@Override
	public List<FilterScheme> getSchemeList() {
		return StubFilterSchemeStore.list(formId, currentUserId(), false);
	}

	@Override
	public List<FilterScheme> getF7SchemeList() {
		return StubFilterSchemeStore.list(formId, currentUserId(), true);
	}

	@Override
	public List<FilterScheme> getSharedSchemeList() {
		return StubFilterSchemeStore.sharedList(formId, currentUserId(), false);
	}

	@Override
	public List<FilterScheme> getF7SharedSchemeList() {
		return StubFilterSchemeStore.sharedList(formId, currentUserId(), true);
	}

	@Override
	public boolean saveScheme(FilterScheme scheme, StringBuilder errorMessage) {
		if (scheme.getSchemeName() == null || scheme.getSchemeName().trim().isEmpty()) {
			errorMessage.append("方案名称为空");
			return false;
		}
		FilterScheme stored = StubFilterSchemeStore.get(scheme.getId());
		if (stored != null && (stored.isFixed() || stored.getUserId() != currentUserId())) {
			errorMessage.append("无方案权限");
			return false;
		}
		if (scheme.getFormId() == null) {
			scheme.setFormId(formId);
		}
		if (stored != null) {
			scheme.setCreateTime(stored.getCreateTime());
			scheme.setShare(stored.isShare());
		}
		StubFilterSchemeStore.save(scheme, stored == null ? lookUp : StubFilterSchemeStore.isF7(stored.getId()));
		return true;
	}

	@Override
	public boolean updateScheme(String schemeId, boolean isDefault, StringBuilder errorMessage) {
		return setDefault(schemeId, isDefault, errorMessage);
	}

	@Override
	public boolean updateF7Scheme(String schemeId, boolean isDefault, StringBuilder errorMessage) {
		return setDefault(schemeId, isDefault, errorMessage);
	}

	private boolean setDefault(String schemeId, boolean isDefault, StringBuilder errorMessage) {
		if (StubFilterSchemeStore.get(schemeId) == null) {
			errorMessage.append("方案不存在");
			return false;
		}
		StubFilterSchemeStore.setDefault(currentUserId(), schemeId, isDefault);
		return true;
	}

	@Override
	public boolean deleteScheme(String schemeId, StringBuilder errorMessage) {
		FilterScheme stored = StubFilterSchemeStore.get(schemeId);
		if (stored == null) {
			errorMessage.append("方案不存在");
			return false;
		}
		if (stored.isFixed() || stored.getUserId() != currentUserId()) {
			errorMessage.append("无方案权限");
			return false;
		}
		return StubFilterSchemeStore.delete(schemeId);
	}

	@Override
	public boolean deleteShareUser(String schemeId, StringBuilder errorMessage) {
		if (!StubFilterSchemeStore.unshareUser(schemeId, currentUserId())) {
			errorMessage.append("方案未共享给当前用户");
			return false;
		}
		return true;
	}

	@Override
	public void setDefaultScheme(boolean isDefault, String schemeId) {
		StubFilterSchemeStore.setDefault(currentUserId(), schemeId, isDefault);
	}

	@Override
	public Map<String, Integer> getShareSchemeMap(long userId, List<String> schemeIds) {
		return StubFilterSchemeStore.getUserDefaults(userId, schemeIds);
	}

	@Override
	public Long getSharedSchemeId(String schemeId) {
		return StubFilterSchemeStore.getShareId(schemeId);
	}

	private static long currentUserId() {
		return RequestContext.get().getCurrUserId();
	}
}
