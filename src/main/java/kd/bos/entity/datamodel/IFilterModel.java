/*
 * Declares what filtering needs from its host: the entity being filtered and its filter object,
 * plus storage of the current user's filter schemes for one form. The scheme lists and updates
 * refer to the form named through setFormId. Save, update and delete report failure through a
 * false result and a reason written into the caller's StringBuilder.
 */
package kd.bos.entity.datamodel;

import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterScheme;

/**
 * 过滤模型（由宿主提供）：过滤的实体、过滤对象与当前用户在某表单上的过滤方案。
 */
public interface IFilterModel {

	/** 过滤的实体类型。 */
	MainEntityType getDataType();

	FilterObject getFilterObject();

	/** 当前过滤条件中选中的主组织。 */
	List<Long> getSelectedMainOrgIds();

	/** 方案所属的表单。 */
	void setFormId(String formId);

	/** 当前用户在表单上的方案（含预置方案）。 */
	List<FilterScheme> getSchemeList();

	/** 当前用户在表单上的 F7 方案（含预置方案）。 */
	List<FilterScheme> getF7SchemeList();

	/** 别人共享给当前用户的方案。 */
	List<FilterScheme> getSharedSchemeList();

	/**
	 * F7 counterpart of getSharedSchemeList.
	 */
	List<FilterScheme> getF7SharedSchemeList();

	/** 保存方案（没有 id 时新增并给出 id）；失败时返回 false 并写入原因。 */
	boolean saveScheme(FilterScheme scheme, StringBuilder errorMessage);

	/** 设置或取消当前用户的默认方案。 */
	boolean updateScheme(String schemeId, boolean isDefault, StringBuilder errorMessage);

	/**
	 * F7 counterpart of updateScheme, with the same result and error message handling.
	 */
	boolean updateF7Scheme(String schemeId, boolean isDefault, StringBuilder errorMessage);

	/**
	 * Returns false on failure and writes the reason into errorMessage, like the other scheme
	 * calls.
	 */
	boolean deleteScheme(String schemeId, StringBuilder errorMessage);

	/** 当前用户不再接收该共享方案。 */
	boolean deleteShareUser(String schemeId, StringBuilder errorMessage);

	/** 设置或取消共享方案（及预置方案）为当前用户的默认方案。 */
	void setDefaultScheme(boolean isDefault, String schemeId);

	/** 方案 id 与该用户的默认标记（1 默认，0 否），只含该用户设置过的方案。 */
	Map<String, Integer> getShareSchemeMap(long userId, List<String> schemeIds);

	/** 方案的共享记录主键；未共享时为 null。 */
	Long getSharedSchemeId(String schemeId);
}
