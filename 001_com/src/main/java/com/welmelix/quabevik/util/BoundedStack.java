/*
 * Keeps the newest pushed items, newest first. Pushing when full drops the oldest item. The
 * default capacity is ten.
 */
package com.welmelix.quabevik.util;

import java.util.LinkedList;

/**
 * A bounded stack.  Only saves a certain number of items.
 *  
 */
public class BoundedStack {

	protected int size;
	
	protected LinkedList list = new LinkedList();
	
	public BoundedStack() {
		this(10);
	}

	public BoundedStack(int size) {
		this.size = size;
	}

	public int getSize() {
		return size;
	}

	public void push(Object item) {
		if (list.size() < size) {
			list.addFirst(item);
		} else {
			list.removeLast();
			list.addFirst(item);
		}
	}
	
	public Object pop() {
		// Returns the newest item; on an empty stack LinkedList throws NoSuchElementException.
		return list.removeFirst();
	}

}
