/*
 * Builds permission-filtered queries for base data lookups that are bound to a field of a main
 * entity. The constructor fixes the app, the field, the entity, the paging window, the control and
 * the current user. queryBaseDataCollections then asks isNeedPerm whether the main-organization
 * path applies. That path, queryMainOrgItems, runs controller plugins and hands one joined AND
 * filter to PermissionFilterUtil.getMainOrgIds. The other path adds the field's data rule and an
 * enable filter, then calls queryBaseData, which may run the parent entity's controller plugins
 * before querying through ORM.
 */
package kd.bos.filter.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.base.BasedataHelper;
import kd.bos.base.IBasedataController;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.GetMainOrgIdsParameter;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.list.ListShowParameter;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

public final class DataPermFilterHelper {

	private String appId;
	private String fieldName;
	/** dt主实体  */
	private MainEntityType entityType;
	private int start;
	private int topSize;
	private Control control;
	private String entityId;
	/**
	 * 当前用户
	 */
	private long userId;

	private PermissionService permissionService;

	/**
	 * 查询基础资料的权限控制，从第0条开始
	 */
	public DataPermFilterHelper(String appId, String fieldName, MainEntityType entityType, int topSize, Control control) {
		this(appId, fieldName, entityType, 0, topSize, control);
	}

	/**
	 * 查询基础资料的权限控制
	 */
	public DataPermFilterHelper(String appId, String fieldName, MainEntityType entityType, int start, int topSize, Control control) {
		this.appId = appId;
		this.fieldName = fieldName;
		this.entityType = entityType;
		this.start = start;
		this.topSize = topSize;
		this.control = control;
		// The entity name becomes the entity id sent to every permission service call below.
		this.entityId=entityType.getName();
		// The user is read from the request context only once, so each instance stays bound to the
		// user who was current at construction.
		this.userId = RequestContext.get().getCurrUserId();
		this.permissionService = ServiceFactory.getService(PermissionService.class);
	}

	/**
	 * 查询使用控制策略主字段的内容（数据分配和数据规则都未设置，或者当前业务控制的维度字段与基础资料字段相同）
	 * 返回动态对象集合
	 * */
	public DynamicObjectCollection queryMainOrgItems(IBasedataField basedataProp, List<Plugin> baseDataCustomControllerPlugins, QueryBaseDataParameter queryBaseDataParameter) {
		// Custom show parameters of an organization field are copied in, so the controller plugins
		// see them through the event's ListShowParameter.
		ListShowParameter param = new ListShowParameter();
		//自定义参数
		if(basedataProp instanceof OrgProp){
			OrgProp orgProp = (OrgProp) basedataProp;
			param.getCustomParams().putAll(orgProp.getShowFormCustomParams());
		}

		try (EntityTraceSpan span = EntityTracer.create("list", "DataPermFilterHelper.queryMainOrgItems")) {
			//外部的过滤条件
			param.getListFilterParameter().getQFilters().addAll(queryBaseDataParameter.getQfilters());
			//基础资料控制策略
			BaseDataCustomControllerEvent event = buildBaseDataCoreFilter(this.control, baseDataCustomControllerPlugins, param);
			
			// The outer filters are copied rather than reused, so plugin filters can be appended
			// after them without changing the caller's list.
			List<QFilter> eventQFilters = new ArrayList<QFilter>(queryBaseDataParameter.getQfilters());
			// 自定义插拔件增加过滤条件
			if (!event.getQfilters().isEmpty()) {
				eventQFilters.addAll(event.getQfilters());
			}
			// All filters are collapsed into one AND filter, which is null if there are none. It
			// is passed with the select fields, order, start and topSize to the main-organization
			// query.
			DynamicObjectCollection hasPermOrgs = PermissionFilterUtil.getMainOrgIds(new GetMainOrgIdsParameter(basedataProp, entityId, appId, joinAllQFiltersToAnd(eventQFilters),
					queryBaseDataParameter.getSelectFields(), queryBaseDataParameter.getOrderBy(),start, topSize,"47150e89000000ac"));
			
			// Tags are added only for realtime spans.
			if (span.isRealtime()) {
				span.addLocaleTag("inQFilter", queryBaseDataParameter.getQfilters());
				span.addLocaleTag("baseDataCoreFIlter", eventQFilters);
				span.addLocaleTag("size", hasPermOrgs.size());
			}
			return hasPermOrgs;

		}
	}

	/**
	 * 合并数据集中的qfitler为1个and的qfilter
	 * @param mergeQFilters
	 * @return
	 */
	private QFilter joinAllQFiltersToAnd(List<QFilter> mergeQFilters) {
		// Returns null for an empty list. Otherwise the first filter is the base, each later
		// filter is passed to its and method, and that first object is returned. For filters A, B
		// and C the result is A after and(B) and and(C).
		QFilter qfilter=null;
		for (QFilter filter : mergeQFilters) {
			if(qfilter==null) {
				qfilter=filter;
				continue;
			}
			qfilter.and(filter);
		}
		return qfilter;
	}

	/** 从权限服务获取数据权限过滤 */
	QFilter getDataPermFilter() {
		// With no control or no view, an empty map is sent, so the permission service gets a map
		// rather than null.
		Map<String, Object> customParams = new HashMap<>(16);
		if (control != null && control.getView() != null) {
			customParams = control.getView().getFormShowParameter().getCustomParams();
		}
		return permissionService.getDataPermWithOrg(userId, appId, entityId, customParams);
	}

	/**
	 * 从权限服务获取数据规则过滤（按字段）
	 */
	QFilter getDataRuleFilter() {
		Map<String, Object> customParams = new HashMap<>(16);
		if (control != null && control.getView() != null) {
			customParams = control.getView().getFormShowParameter().getCustomParams();
		}
		// Works like getDataPermFilter, but asks for the data rule on this helper's field name.
		return permissionService.getDataRuleForBdProp(userId, appId, entityId, fieldName, "47150e89000000ac", customParams);
	}

	/**
	 * 获取有数据权限的基础资料合集，最终返回DynamicObjectCollection
	 *（queryBaseDataParameterWithDt.getSelectFields()参数注释：
	 * selectFields，支持ORM方式的多字段：字段别名
	 * ‘,’逗号分隔后带为实际字段，带.号表示为子单据查询，子单据中’，‘分隔后即为逻辑字段，支持字段别名
	 * 如： no：billno, b.org: borg, b.e.seq, s.entity.id, e.no
	 * 对应的select no：billno, borg, seq, s.id, o.no
	 * 权限过滤也需要考虑单据头权限过滤和分录的权限过滤
	 */
	public DynamicObjectCollection queryBaseDataCollections(QueryBaseDataParameterWithDt parameterObject) {
		// isNeedPerm must run first. For a dimension field that is not an organization, it appends
		// an id-in filter to the caller's filter list, and the non-permission branch below then
		// copies that list.
		boolean isNeedPerm = isNeedPerm(parameterObject.getBasedataProp(), parameterObject.getQfilters(), parameterObject.isMainOrg());
		/**
		 * 未指定排序时，组织字段按组织排序字段排序，否则按编码或主键排序
		 */
		IOrgService orgService = ServiceFactory.getService(IOrgService.class);
		String orgSortFields = orgService.getOrgSortFields();
		String orderBy = "";
		// An explicit order wins. Otherwise an organization field uses the service's org sort
		// fields, and any other field uses the number property, or the primary key name when that
		// is empty. For a type whose number property is 'number' and with no explicit order,
		// orderBy becomes 'number'.
		if (StringUtils.isNotBlank(parameterObject.getOrderBy())) {
			orderBy = parameterObject.getOrderBy();
		} else {
			if (parameterObject.getBasedataProp() instanceof OrgProp && StringUtils.isNotBlank(orgSortFields)) {
				orderBy = orgSortFields;
			} else {
				orderBy = StringUtils.isNotEmpty(parameterObject.getDt().getNumberProperty()) ? parameterObject.getDt().getNumberProperty() : parameterObject.getDt().getPrimaryKey().getName();
			}
		}
		DynamicObjectCollection dc;
		if (isNeedPerm) {
			//主组织权限过滤
			dc = queryMainOrgItems(parameterObject.getBasedataProp(),parameterObject.getDt().getBasedataControllersProp(),new QueryBaseDataParameter(parameterObject.getQfilters(),orderBy,entityId, parameterObject.getSelectFields()));
		} else {
			//其他基础资料权限过滤
			try (EntityTraceSpan span = EntityTracer.create("list", "DataPermFilterHelper.queryBaseDataCollections")) {
				List<QFilter> qfilters = new ArrayList<>();
				// 原始过滤条件
				qfilters.addAll(parameterObject.getQfilters());

				//获取数据规则过滤
				QFilter dataRuleFilter = getDataRuleFilter();
				if (dataRuleFilter != null) {
					qfilters.add(dataRuleFilter);
				}

				//如果基础资料包含启用字段，则过滤启用的数据面板
				IDataEntityProperty enableProp = EntityMetadataCache.getDataEntityType(parameterObject.getDt().getName()).findProperty("enable");
				if (enableProp instanceof BillStatusProp) {
					qfilters.add(new QFilter("enable", "=", "1"));
				}


				// This instance's start and topSize page the query.
				dc = queryBaseData(new QueryBaseDataParameterWithTopSize(new QueryBaseDataParameter(qfilters,orderBy,parameterObject.getBaseDataEntityId(),parameterObject.getSelectFields()),parameterObject.getShowFormCustomParams(),parameterObject.getParentDt(),this.control,start, topSize));
				if (span.isRealtime()) {
					span.addLocaleTag("fieldName", fieldName);
					span.addLocaleTag("baseDataEntityId", parameterObject.getBaseDataEntityId());
					span.addLocaleTag("inQFilter", parameterObject.getQfilters());
					span.addLocaleTag("dataRuleFilter", dataRuleFilter);
					span.addLocaleTag("size", dc.size());
					span.addLocaleTag("showFormCustomParams", parameterObject.getShowFormCustomParams());
				}
			}
		}

		return dc;
	}

	/** 查询基础资料dta，返回动态对象集合 */
	public static DynamicObjectCollection queryBaseData(QueryBaseDataParameterWithTopSize parameterObject) {
		ORM orm = ORM.create();
		List<QFilter> listFilters = new ArrayList<>();
		listFilters.addAll(parameterObject.getQFilters());
		// 基础资料增加控制策略
		if (parameterObject.getParentDt() != null) {
			ListShowParameter param = new ListShowParameter();
			param.getCustomParams().putAll(parameterObject.getShowFormCustomParams());
			param.getListFilterParameter().getQFilters().addAll(listFilters);
			BaseDataCustomControllerEvent event = buildBaseDataCoreFilter(parameterObject.getControl(), parameterObject.getParentDt().getBasedataControllersProp(), param);

			// 自定义插拔件增加过滤条件
			if (!event.getQfilters().isEmpty()) {
				listFilters.addAll(event.getQfilters());
			}
		}

		//排序字段不在查询字段中时，将其补充到查询字段中
		String orderByStr = parameterObject.getOrderBy();
		String selectFieldStr = parameterObject.getSelectFields();
		//如果orderby参数不为空，对比处理后的查询字段字符串selectFiledStr
		if (StringUtils.isNotBlank(orderByStr)) {
			String[] orderByFields = orderByStr.trim().split(",");
			String[] selectFieldArray = selectFieldStr.split(",");
			//此逐个处理对比有不对等的orderby字段，将其append到selectFieldList中。
			Set<String> selectFieldList = new LinkedHashSet<>(Arrays.asList(selectFieldArray));
			for (String orderByField : orderByFields) {
				selectFieldList.add(orderByField.trim().split(" ")[0].toLowerCase());
			}
			selectFieldStr = String.join(",", selectFieldList);
		}
		// The dataset is named from the base data entity id and closed by try-with-resources after
		// conversion to a plain collection. The order string is passed as received, not trimmed.
		try (DataSet ds = orm.queryDataSet("kd.bos.filter.CommonFilterColumn." + parameterObject.getBaseDataEntityId(), parameterObject.getBaseDataEntityId(), selectFieldStr, listFilters.toArray(new QFilter[] {}),
				parameterObject.getOrderBy(), parameterObject.getStart(), parameterObject.getTopSize(), WithEntityEntryDistinctable.get())) {
			return orm.toPlainDynamicObjectCollection(ds);
		}

	}
	private boolean isNeedPerm(IBasedataField basedataProp, List<QFilter> qfilters, boolean isMainOrg) {
		boolean isNeedPerm = false;
		//获取维度字段
		String dimFldKey = "";
		// A dimension key of the form 'a.b' keeps the part after the dot, so 'entity.org' gives
		// 'org'. A key without a dot is kept whole.
		String dimFldKeyStr = this.entityType.getPermissionControlType().getDataDimensionField();
		if(StringUtils.isNotBlank(dimFldKeyStr)) {
			String[] dimFldKeys = dimFldKeyStr.split("\\.");
			dimFldKey = dimFldKeys.length == 2 ? dimFldKeys[1] : dimFldKeys[0];
		}
		//只有开启控制字段时，才考虑是否走指定字段权限，否则走主组织权限
		boolean isControlFunction = this.entityType.getPermissionControlType().isControlFunction();
		// The dimension field counts only when the control function is on and the key is non-blank
		// and not the literal text 'null'.
		boolean isUseDimField = isControlFunction && StringUtils.isNotBlank(dimFldKey) && !"null".equals(dimFldKey);

		String dimAssistFldKey = "";
		String dimAssistFldKeyStr = this.entityType.getPermissionControlType().getDataAssistDimensionField();
		if(StringUtils.isNotBlank(dimAssistFldKeyStr)) {
			String[] dimAssistFldKeys = dimAssistFldKeyStr.split("\\.");
			dimAssistFldKey = dimAssistFldKeys.length == 2 ? dimAssistFldKeys[1] : dimAssistFldKeys[0];
		}
		//当通过了isUseDimField，说明使用了维度控制，那么要判断维度是否是多维度，若不是多维度，直接求交集，若是多维度，再选择是主组织还是具体字段的方案
		if (isUseDimField && (dimFldKey.equals(basedataProp.getName()) || (!StringUtils.isNotBlank(dimAssistFldKey) ? false : dimAssistFldKey.equals(basedataProp.getName())))) {
			if(basedataProp instanceof OrgProp){
				isNeedPerm = true;
			}else{
				//非组织，指定字段方案
				this.getAppointFieldPermOrgs(basedataProp, qfilters);
			}
		}else if(!isUseDimField && isMainOrg) {
			isNeedPerm = true;
		}
		return isNeedPerm;
	}

	private void getAppointFieldPermOrgs(IBasedataField basedataProp, List<QFilter> qfilters) {
		// When the user lacks permission on all organizations, the added filter limits ids to
		// those the service returns. With full permission the list is left unchanged.
		HasPermOrgResult hasPermOrgResult = permissionService.getAppointFieldPermOrgs(userId, appId, entityId,
				"47150e89000000ac", basedataProp.getName());
			if (!hasPermOrgResult.hasAllOrgPerm()) {
				QFilter idFilter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
				qfilters.add(idFilter);
			}
	}

	private static BaseDataCustomControllerEvent buildBaseDataCoreFilter(Control control, List<Plugin> baseDataCustomControllerPlugins, ListShowParameter param) {
		// Each controller created from the plugin list runs in order against the same event, whose
		// source is COMMON, so their filters accumulate in that event.
		BaseDataCustomControllerEvent event = new BaseDataCustomControllerEvent(control, param, BasedataControllerSourceEnum.COMMON);
		List<IBasedataController> controllers = BasedataHelper.createPlugin(baseDataCustomControllerPlugins);
		for (IBasedataController controller : controllers) {
			// 运行自定义插拔件方法
			controller.buildBaseDataCoreFilter(event);
		}
		return event;
	}
}
