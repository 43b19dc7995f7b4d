/*
 * Event carrying an entry type and per-field row values, plus a per-field map of QFilter lists.
 * Handlers fill that map through getQFilters or replace it with setQFilters.
 */
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class EntryGridSetRowDataEvent extends EventObject {

	private static final long serialVersionUID = 8864326498596621725L;

	IDataEntityType entryType;
	
	/**
	 * Per field key, a list of tuples pairing an Integer with a value; the constructor stores the
	 * map passed in directly and getValues returns that same reference.
	 */
	Map<String, List<Tuple<Integer, Object>>> values;
	
	/**
	 * Starts as an empty LinkedHashMap, so keys that handlers add keep their insertion order until
	 * setQFilters swaps in another map.
	 */
	Map<String, List<QFilter>> qFilters = new LinkedHashMap<String, List<QFilter>>();
	
	public EntryGridSetRowDataEvent(Object source, IDataEntityType entryType, Map<String, List<Tuple<Integer, Object>>> values) {
		super(source);
		this.entryType = entryType;
		this.values=values;
	}
	
	public Map<String, List<QFilter>> getQFilters(){
		return qFilters;
	}
	
	public void setQFilters(Map<String, List<QFilter>> qFilters){
		this.qFilters = qFilters;
	}
	
	public IDataEntityType getEntryType(){
		return entryType;
	}
	
	public Map<String, List<Tuple<Integer, Object>>> getValues(){
		return values;
	}
}
