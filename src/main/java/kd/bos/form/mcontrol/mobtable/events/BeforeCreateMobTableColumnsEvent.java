/*
 * Event fired before mobile table columns are created. The column list is fixed and plugins change
 * it in place; custom params and the control are set after construction.
 */
package kd.bos.form.mcontrol.mobtable.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

/**
 * 创建移动表格列前事件：插件可增删、调整表格列
 */
public class BeforeCreateMobTableColumnsEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    /**
     * The reference is final, so plugins change columns by editing this list, not by replacing it.
     * The fields are transient, so Java serialization of the event skips them.
     */
    private final transient List<MobTableColumn> mobTableColumns;
    /**
     * Null until setCustomParams is called.
     */
    private transient Map<String, Object> customParams;
    private transient Control control;

    public BeforeCreateMobTableColumnsEvent(Object source, List<MobTableColumn> mobTableColumns) {
        super(source);
        this.mobTableColumns = mobTableColumns;
    }

    public List<MobTableColumn> getMobTableColumns() {
        return mobTableColumns;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public Control getControl() {
        return control;
    }

    public void setControl(Control control) {
        this.control = control;
    }
}
