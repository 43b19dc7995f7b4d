/*
 * Carries a slot in which a plugin places the model that supplies the mobile table's data; the
 * event's source is the object that raised it.
 */
package kd.bos.form.mcontrol.mobtable.events;

import java.util.EventObject;

import kd.bos.form.mcontrol.mobtable.IMobTableModel;

/**
 * 创建移动表格数据提供者事件：插件设置的提供者为表格提供数据
 */
public class MobTableDataProviderEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    /**
     * Transient, so serialization leaves it out and it reads null after deserialization; it also
     * stays null until a plugin sets it.
     */
    private transient IMobTableModel mobTableDataProvider;

    public MobTableDataProviderEvent(Object source) {
        super(source);
    }

    public IMobTableModel getMobTableDataProvider() {
        return mobTableDataProvider;
    }

    public void setMobTableDataProvider(IMobTableModel mobTableDataProvider) {
        this.mobTableDataProvider = mobTableDataProvider;
    }
}
