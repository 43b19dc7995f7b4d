/*
 * Keeps entry-grid totals in step with edits to decimal fields. Each property change, including
 * initial values, is mapped to the field-edit controls bound to that property. Controls are found
 * directly by key, and also through a binder map that is loaded lazily from form metadata and then
 * kept on the listener. For every non-flat decimal editor inside an entry, the old/new values of
 * all changed rows are sent as one batch to the owning EntryGrid. Row add and delete events do
 * nothing here.
 */
package kd.bos.form.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.BinderMap;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;

public class EntryGridTotalListener implements IDataModelChangeListener{

	
	private IFormView view;
	
	private boolean hasBinderMap;
	
	private BinderMap binderMap;
	
	public EntryGridTotalListener(IFormView view) {
		this.view = view;
		// Read once at construction; when false, getFieldEdits never tries to load the binder map.
		this.setHasBinderMap(view.getFormShowParameter().getFormConfig().isHasBinderMap());
	}
	 
	private boolean isHasBinderMap() {
		return hasBinderMap;
	}

	private void setHasBinderMap(boolean hasBinderMap) {
		this.hasBinderMap = hasBinderMap;
	}

	private IDataModel getModel() {
		return view.getModel();
	}

	private <T extends Control> T getControl(String controlName) {
		return view.getControl(controlName);
	}
	
	
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {		
		
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		
	}

	@Override
	public void initPropertyChanged(PropertyChangedArgs e) {
		// Initial values take the same path as user edits, so totals also reflect data loaded into
		// the model.
		this.propertyChanged(e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 当分录数值改变时，传递该改变，引发分录下的合计
		String name = e.getProperty().getName();
		List<FieldEdit> ctls = this.getFieldEdits(name);
		for(FieldEdit ctl:ctls) {
			// Only decimal editors that are not flat fields are forwarded; other editors bound to
			// the same property are skipped.
			if(ctl instanceof DecimalEdit && !ctl.isFlatField()) {
				EntryGrid grid = this.getEntryGrid(ctl);
				if(grid != null) {
					// One old/new pair per ChangeData, in change-set order, so the grid gets every
					// row's delta in one call; changes from 5 to 8 and from null to 2 yield (5,8)
					// and (0,2).
					List<Tuple<BigDecimal,BigDecimal>> valueList = new ArrayList<Tuple<BigDecimal,BigDecimal>>(e.getChangeSet().length);
					for(ChangeData changeData : e.getChangeSet()) {
						BigDecimal oldValue = this.toBigDecimal(changeData.getOldValue());
						BigDecimal newValue = this.toBigDecimal(changeData.getNewValue());
						if(oldValue == null) {
							oldValue = BigDecimal.ZERO;
						}
						if(newValue == null) {
							newValue = BigDecimal.ZERO;
						}
						valueList.add(new Tuple<BigDecimal,BigDecimal>(oldValue,newValue));
					}
					grid.onBatchAmountChange(ctl.getKey(),valueList);
				}
			}
			
		}
		
	}
	
	/**
	 * Null and empty strings become zero. Float and Double go through their decimal string, so
	 * 0.1f becomes 0.1 and not its binary expansion. Other Numbers go through doubleValue. Any
	 * other object is parsed from toString, which throws NumberFormatException for non-numeric
	 * text.
	 */
	private BigDecimal toBigDecimal(Object o) {
		if(o == null) return BigDecimal.ZERO;
		if(o instanceof String && StringUtils.isEmpty(o.toString())) return BigDecimal.ZERO;
		
		if(o instanceof BigDecimal) {
			return (BigDecimal)o;
		}
		if(o instanceof Number) {
			if(o instanceof Float) {
				return new BigDecimal(Float.toString(((Float)o).floatValue()));
			}
			if(o instanceof Double) {
				return new BigDecimal(Double.toString(((Double)o).doubleValue()));
			}
			return BigDecimal.valueOf(((Number)o).doubleValue());
		}
		return new BigDecimal(o.toString());
	}

	/**
	 * Prefers the entry control key and falls back to the entry key. Returns null when the field
	 * has no entry key, which is how header fields end up skipped in propertyChanged.
	 */
	private EntryGrid getEntryGrid(FieldEdit fieldEdit) {
		 String entryKey = fieldEdit.getEntryKey();
		 if(!StringUtils.isBlank(entryKey)) {
			 EntryGrid entryGrid = null;
			 if(StringUtils.isNotBlank(fieldEdit.getEntryControlKey())){
				 entryGrid = (EntryGrid) fieldEdit.getView().getControl(fieldEdit.getEntryControlKey());
			 }
			if(entryGrid != null) {
				return entryGrid;
			} 
			return (EntryGrid) fieldEdit.getView().getControl(entryKey);
		}
		return null;
	}

	/**
	 * 获取关联此属性的控件列表
	 */
	private List<FieldEdit> getFieldEdits(String propertyName) {

		// Loaded on first use and kept; if the cache yields null, the load is tried again on the
		// next call.
		if (this.isHasBinderMap() && binderMap == null) {
			binderMap = (BinderMap) FormMetadataCache.getControl(view.getFormShowParameter().getFormId(), "_bindermap_");
		}
		List<FieldEdit> fes = new ArrayList<>();
		Control ctl = view.getControl(propertyName);
		// A direct match also needs the control's field key to equal the property name, ignoring
		// case.
		if (ctl instanceof FieldEdit && StringUtils.equalsIgnoreCase(((FieldEdit) ctl).getFieldKey(), propertyName)) {
			fes.add((FieldEdit) ctl);
		}
		if (binderMap != null) {
			// Binder map keys are lower-cased property names, and each value lists the keys of
			// further controls bound to that property.
			List<String> boundKeys = binderMap.getMap().get(propertyName.toLowerCase());
			if (boundKeys != null) {
				for (String key : boundKeys) {
					ctl = view.getControl(key);
					if (ctl instanceof FieldEdit) {
						fes.add((FieldEdit) ctl);
					}
				}
			}
		}
		return fes;
	}

}
