/*
 * Listener that receives the keys of the tree nodes that were expanded and of those that were
 * collapsed.
 */
package kd.bos.form.control.events;

import java.util.List;

import kd.sdk.annotation.SdkPublic;

/**
 * <p>树节点事件接口类</p>
 * 
 */
@SdkPublic
public interface TreeViewListener {
    
     void changeFoldingStatus(List<String> expandedKeys, List<String> unExpandedKeys);
}
