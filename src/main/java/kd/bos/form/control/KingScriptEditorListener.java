/*
 * Listener for actions requested by the script editor control.
 */
package kd.bos.form.control;

import kd.bos.form.control.events.KingScriptEditorEvent;

/**
 * 脚本编辑器请求的监听
 */
public interface KingScriptEditorListener {

	void codeEditorAction(KingScriptEditorEvent e);
}
