/*
 * Every callback has an empty default body, so an implementation overrides only the events it
 * needs and ignores the rest.
 */
package kd.bos.entity.datamodel.events;

/**
 * 数据模型变化监听：模型在值改变、新增行、删除行时通知
 */
public interface IDataModelChangeListener {

	/** 初始化时（如 beginInit/endInit 之间）的值改变 */
	default void initPropertyChanged(PropertyChangedArgs e) {
	}

	default void propertyChanged(PropertyChangedArgs e) {
	}

	default void afterAddRow(AfterAddRowEventArgs e) {
	}

	default void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
	}

	default void afterDeleteRow(AfterDeleteRowEventArgs e) {
	}
}
