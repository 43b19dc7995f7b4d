/*
 * Control that holds the binding map read from form metadata. The map starts empty, and setMap
 * replaces it without copying, accepting null.
 */
package kd.bos.form;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

/**
 * 表单元数据中的绑定关系（控件标识 "_bindermap_"）：
 * 小写属性名 -> 除直接同名控件外另外绑定该属性的控件标识；"小写属性名.child" -> 依赖该属性的子控件标识。
 */
public class BinderMap extends Control {

	private Map<String, List<String>> map = new HashMap<>();

	public Map<String, List<String>> getMap() {
		return map;
	}

	public void setMap(Map<String, List<String>> map) {
		this.map = map;
	}
}
