package kd.bos.form.control;

/**
 * 子单据体表格：显示父单据体当前行下的子分录行
 */
public class SubEntryGrid extends EntryGrid {
}
