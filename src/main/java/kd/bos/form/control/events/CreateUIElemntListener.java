/*
 * Callback contract with two handlers, one for each event kind; an implementer must provide both.
 */
package kd.bos.form.control.events;

/**
 * 设计器生成界面元素的监听
 */
public interface CreateUIElemntListener {

	void createUIElemntByEntityItem(CreateUIElemntByEntityItemEvent e);

	void createUIByType(CreateUIByTypeEvent e);
}
