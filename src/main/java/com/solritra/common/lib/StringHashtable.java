/*
 * Maps string keys case-insensitively by lowercasing each key before get, put, containsKey or
 * remove on one wrapped Hashtable, so "Name" and "NAME" reach the same entry.
 */
package com.solritra.common.lib;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * StringHashTable provides case insensitive methods and calls the
 * internal methods based on lower case strings. It does not implement the
 * Hashtable interface.
 */
public class StringHashtable extends CRMObject implements Serializable {

	private Hashtable table;

	public StringHashtable() {
		table = new Hashtable();
	}
	
	public StringHashtable(int i) {
		table = new Hashtable(i);
	}
	
	public void clear() {
		table.clear();
	}
	
	/**
	 * Matches against stored values, not keys, so no lowercasing applies here.
	 */
	public boolean contains(Object obj) {
		return table.contains(obj);
	}
	
	public boolean containsKey(String key) {
		return table.containsKey(key.toLowerCase());
	}
	
	public Object get(String key) {
		return table.get(key.toLowerCase());
	}

	public Enumeration getElements() {
		return table.elements();
	}
	
	/**
	 * Keys come back in their stored lowercased form.
	 */
	public Enumeration getKeys() {
		return table.keys();
	}

	public boolean isEmpty() {
		return table.isEmpty();
	}
	
	/**
	 * A null key fails at toLowerCase, and Hashtable also rejects null values.
	 */
	public Object put(String key, Object obj) {
		return table.put(key.toLowerCase(), obj);
	}

	public Object remove(String key) {
		return table.remove(key.toLowerCase());
	}
	
	public int size() {
		return table.size();
	}
	
	public String toString() {
		return table.toString();
	}

	/**
	 * Copies the table shallowly, so the new map shares value objects with this one.
	 */
	public Object clone() {
		StringHashtable sht = new StringHashtable();
		sht.table = (Hashtable) table.clone();
		return sht;
	}

}
