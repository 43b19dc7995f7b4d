/*
 * Describes one split column of a flex-field entry: its data index, localized caption, text
 * alignment and flex property ID, each changeable through a setter. Equality and hash code look
 * only at dataIndex, so sets and maps of these columns, such as the set built by
 * FlexSplitColsCache, treat two columns with the same dataIndex as one even when their captions
 * differ.
 */
package kd.bos.form.flex;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;

public class FlexSplitColumn implements Serializable {
    private static final long serialVersionUID = 1529473399688180315L;
    /**列标识**/
    Object dataIndex;
    /**列名**/
    LocaleString columnName;
    /**文本对齐方式**/
    String textAlign;
    /**弹性域属性ID**/
    Long flexPropId;

    public FlexSplitColumn(){}

    public FlexSplitColumn(Object dataIndex, LocaleString columnName) {
        this.dataIndex = dataIndex;
        this.columnName = columnName;
    }

    public FlexSplitColumn(Object dataIndex, LocaleString columnName, Long flexPropId) {
        this.dataIndex = dataIndex;
        this.columnName = columnName;
        this.flexPropId = flexPropId;
    }

    public Object getDataIndex() {
        return dataIndex;
    }

    public void setDataIndex(Object dataIndex) {
        this.dataIndex = dataIndex;
    }

    public LocaleString getColumnName() {
        return columnName;
    }

    public void setColumnName(LocaleString columnName) {
        this.columnName = columnName;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public Long getFlexPropId() {
        return flexPropId;
    }

    public void setFlexPropId(Long flexPropId) {
        this.flexPropId = flexPropId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FlexSplitColumn that = (FlexSplitColumn) o;
        // A null dataIndex equals only another null dataIndex; Objects.equals compares them
        // without throwing.
        return Objects.equals(dataIndex, that.dataIndex);
    }

    @Override
    public int hashCode() {
        // Must stay in step with equals: hashing any other field would let equal columns fall into
        // different buckets.
        return Objects.hash(dataIndex);
    }
}
