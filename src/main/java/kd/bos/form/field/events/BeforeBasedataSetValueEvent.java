/*
 * An event raised before a base-data value is set, carrying the value and its row index. Handlers
 * can cancel it or turn off the appending of entry rows.
 */
package kd.bos.form.field.events;

import java.io.Serializable;
import java.util.EventObject;

import kd.bos.script.annotations.KSMethod;

public class BeforeBasedataSetValueEvent extends EventObject implements Serializable {

    private static final long serialVersionUID = 3933391832632296258L;

    private boolean cancel;

    private Object value;
    private int rowIndex;

    /**
     * Starts true, and only a call to setAppendEntryRow changes it.
     */
    private boolean appendEntryRow = true;

    /**
     * Stores the value and row index exactly as given, and cancel starts as false.
     */
    public BeforeBasedataSetValueEvent(Object source, Object value, int rowIndex) {
        super(source);
        this.rowIndex = rowIndex;
        this.value = value;
    }

    @Override
    @KSMethod
    public Object getSource() {
        return super.getSource();
    }

    @KSMethod
    public boolean isCancel() {
        return cancel;
    }

    @KSMethod
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    @KSMethod
    public Object getValue() {
        return value;
    }

    @KSMethod
    public int getRowIndex() {
        return rowIndex;
    }

    @KSMethod
    public boolean isAppendEntryRow() {
        return appendEntryRow;
    }

    @KSMethod
    public void setAppendEntryRow(boolean appendEntryRow) {
        this.appendEntryRow = appendEntryRow;
    }


}
