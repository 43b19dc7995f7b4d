/*
 * Bundles the inputs for packaging one page of a mobile table's entry data into rows: the record
 * key, entry and entity ids, the page's rows, the columns, the view, and the handler. Every field
 * starts null. Setters store the given references as they are, with no copying or checks, so any
 * field a caller leaves unset reads null.
 */
package kd.bos.form.mcontrol.mobtable.events;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.mcontrol.mobtable.IMobTablePackageDataHandler;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

/**
 * 移动表格数据包装参数
 */
public class MobTablePackageDataHandlerArgs {

    /**
     * Typed Object so any primary key type fits.
     */
    private Object pkId;
    private String entryKey;
    private String entityTypeId;
    /**
     * The rows of the page being packaged.
     */
    private DynamicObjectCollection pageData;
    /**
     * Column definitions for the page; each column's field key comes from its control key.
     */
    private List<MobTableColumn> mobTableColumns;
    private IFormView view;
    /**
     * The handler is stored with the data, so whoever receives these arguments gets the handler
     * and its inputs together.
     */
    private IMobTablePackageDataHandler mobTablePackageDataHandler;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public DynamicObjectCollection getPageData() {
        return pageData;
    }

    public void setPageData(DynamicObjectCollection pageData) {
        this.pageData = pageData;
    }

    public List<MobTableColumn> getMobTableColumns() {
        return mobTableColumns;
    }

    public void setMobTableColumns(List<MobTableColumn> mobTableColumns) {
        this.mobTableColumns = mobTableColumns;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IMobTablePackageDataHandler getMobTablePackageDataHandler() {
        return mobTablePackageDataHandler;
    }

    public void setMobTablePackageDataHandler(IMobTablePackageDataHandler mobTablePackageDataHandler) {
        this.mobTablePackageDataHandler = mobTablePackageDataHandler;
    }
}
