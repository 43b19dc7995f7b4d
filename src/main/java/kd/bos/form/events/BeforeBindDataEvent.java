/*
 * Event fired before data binding, whose handlers can stop the binding through the cancel flag.
 */
package kd.bos.form.events;

import java.util.EventObject;

import kd.sdk.annotation.SdkPublic;

/**
 * 绑定数据前事件类
 */
@SdkPublic
public class BeforeBindDataEvent extends EventObject {
    private static final long serialVersionUID = 6987017435825441901L;

    /**
     * Defaults to false, so binding goes on unless a handler calls setCancel(true).
     */
    private boolean isCancel;

    public BeforeBindDataEvent(Object source) {
        super(source);
    }

    /**
     * 判断是否终止绑定过程。 如果为true则终止，false则继续
     * 
     * @return
     */
    public boolean isCancel() {
        return isCancel;
    }

    /**
     * 终止绑定过程，设置为true则终止 设置为false则继续
     * 
     * @param isCancel
     */
    public void setCancel(boolean isCancel) {
        this.isCancel = isCancel;
    }
}
