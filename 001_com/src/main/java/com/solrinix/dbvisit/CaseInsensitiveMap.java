/*
 * A LinkedHashMap that lowercases String keys in put, get, containsKey and remove, so "NAME" and
 * "name" share one entry, insertion order is kept, and other key types pass unchanged.
 */
package com.solrinix.dbvisit;

import java.util.LinkedHashMap;

/**
 * 键不区分大小写的 Map（保存列名时统一为小写）。
 */
public class CaseInsensitiveMap extends LinkedHashMap {

	public CaseInsensitiveMap(int initialCapacity) {
		super(initialCapacity);
	}

	private static Object key(Object key) {
		return key instanceof String ? ((String) key).toLowerCase() : key;
	}

	public Object put(Object key, Object value) {
		return super.put(key(key), value);
	}

	public Object get(Object key) {
		return super.get(key(key));
	}

	public boolean containsKey(Object key) {
		return super.containsKey(key(key));
	}

	public Object remove(Object key) {
		return super.remove(key(key));
	}
}
