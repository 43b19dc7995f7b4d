/*
 * Builds ListShowParameter objects for opening a modal basedata selection list. The two short
 * overloads build a ListParamCreateOption with lookUp true, and the first also uses f7Style 0.
 * Both delegate to the option-based method. That method sets the bill form id, defaults to the
 * generic list form, then applies the caption and F7 list form from the cached list form config
 * when present.
 */
package kd.bos.form;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.list.ListShowParameter;

/**
 * 构造基础资料 F7 选择列表的打开参数
 */
public class CoreShowFormHelper {
	private static final String LIST_F7_FORM = "bos_listf7";

	private CoreShowFormHelper() {
	}

	public static ListShowParameter createShowListForm(String entityId, boolean isMulti) {
		return createShowListForm(new ListParamCreateOption(entityId, isMulti, 0, true));
	}

	public static ListShowParameter createShowListForm(String entityId, boolean isMulti, int f7Style) {
		return createShowListForm(new ListParamCreateOption(entityId, isMulti, f7Style, true));
	}

	/**
	 * 以实体（或其布局）标识打开模态的选择列表：列表界面取实体列表配置的 F7 列表界面，未配置时用通用的 bos_listf7。
	 */
	public static ListShowParameter createShowListForm(ListParamCreateOption option) {
		ListShowParameter para = new ListShowParameter();
		// The option's form id becomes the bill form whose data is listed, while the form id set
		// next is the list page itself.
		para.setBillFormId(option.getFormId());
		// Default list form; it is replaced below only when the config names a non-blank F7 list
		// form.
		para.setFormId(LIST_F7_FORM);
		para.setLookUp(option.isLookUp());
		para.setMultiSelect(option.isMulti());
		para.setF7Style(option.getF7Style());
		para.setHasRight(true);
		para.getOpenStyle().setShowType(ShowType.Modal);
		// A missing config keeps the defaults: no caption and the generic form.
		FormConfig listFormConfig = FormMetadataCache.getListFormConfig(option.getFormId());
		if (listFormConfig != null) {
			if (listFormConfig.getCaption() != null) {
				// The caption is the LocaleString's toString text.
				para.setCaption(listFormConfig.getCaption().toString());
			}
			if (StringUtils.isNotBlank(listFormConfig.getF7ListFormId())) {
				para.setFormId(listFormConfig.getF7ListFormId());
			}
		}
		return para;
	}

	/**
	 * 选择列表的创建选项
	 */
	public static class ListParamCreateOption {
		private final String formId;
		private final boolean multi;
		private final int f7Style;
		private final boolean lookUp;

		/**
		 * @param formId 列表数据的实体（或布局）标识
		 * @param multi 是否多选，分录字段的 F7 可多选以追加行
		 * @param f7Style F7 样式
		 * @param lookUp 是否作为选择列表打开
		 */
		public ListParamCreateOption(String formId, boolean multi, int f7Style, boolean lookUp) {
			this.formId = formId;
			this.multi = multi;
			this.f7Style = f7Style;
			this.lookUp = lookUp;
		}

		public String getFormId() {
			return this.formId;
		}

		public boolean isMulti() {
			return this.multi;
		}

		public int getF7Style() {
			return this.f7Style;
		}

		public boolean isLookUp() {
			return this.lookUp;
		}
	}
}
