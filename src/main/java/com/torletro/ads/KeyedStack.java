/*
 * Keeps objects in a map keyed by key, while a parallel stack records the order keys were added,
 * so pop returns the newest entry and removeBottom drops the oldest; every method is synchronized
 * on the instance.
 */
package com.torletro.ads;

import java.util.HashMap;
import java.util.Stack;

public final class KeyedStack {
	private HashMap map = null;
	private Stack stack = null;
	
	public KeyedStack() {
		map = new HashMap();
		stack = new Stack();
	}
	
	public synchronized void put(Object aKey, Object obj) {
		stack.push(aKey);
		map.put(aKey, obj);
	}
	
	public synchronized Object pop() {
		// A key put twice is pushed twice but mapped once, so its second pop returns null.
		if (stack.size() > 0)
			return map.remove(stack.pop());
		else
			return null;
	}
	
	public synchronized void clear() {
		stack.clear();
		map.clear();
	}
	
	public synchronized int size() {
		return stack.size();
	}
	
	/**
	 * This method will remove the object in the bottom of stack
	 */
	public synchronized void removeBottom() {
		if (stack.size() > 0) {
			map.remove(stack.get(0));
			stack.remove(stack.get(0));
		}
	}
	
	public synchronized void remove(Object aKey) {
		map.remove(aKey);
		stack.remove(aKey);
	}
	
	public synchronized boolean contains(Object aKey) {
		return stack.contains(aKey);
	}
}
