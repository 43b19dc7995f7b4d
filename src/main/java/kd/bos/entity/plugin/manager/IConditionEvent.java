/*
 * Event contract exposing named variables that plugin trigger conditions can refer to.
 */
package kd.bos.entity.plugin.manager;

import java.util.Map;

/**
 * 可按条件触发插件的事件：提供条件里可引用的变量。
 */
public interface IConditionEvent {

	Map<String, Object> getVarMap();
}
