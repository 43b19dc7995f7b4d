package kd.bos.entity;

/**
 * 树形分录的实体类型：行以 "pid" 指向父行，"isGroupNode" 标记分组节点。
 */
public interface ITreeEntryType {
}
