/*
 * ListIterator over a fixed array taken from a list, an enumeration or a given array, where i is
 * the index of the next element and reset moves it back to 0. peek returns the next element
 * without moving; peek, next and previous do no range check of their own, so callers test hasNext
 * or hasPrevious first. Adding and removing throw UnsupportedOperationException.
 */
package com.welmelix.quabevik.tools.library;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;

public class ArrayIterator implements ListIterator
{
	protected int i;
	protected Object[] array;
	
	public ArrayIterator(List l)
  {
		i = 0;
	  array = l.toArray();
  }

	public ArrayIterator(Enumeration en)
  {
		i = 0;
		List l = new ArrayList();
	  while (en.hasMoreElements())
    {
	    l.add(en.nextElement());
    }
	  array = new Object[l.size()];
	  l.toArray(array);
  }
	
	public ArrayIterator(Object[] array)
	{
		i = 0;
		this.array = array;
	}
  
	public boolean hasNext()
  {
	  return array != null && i < array.length;
  }

	public int nextIndex()
  {
	  return i;
  }

	public int size()
  {
	  return array.length;
  }
	
	public Object peek()
  {
		return array[i];
	}

	public Object next()
  {
		return array[i++];
  }
  
	public boolean hasPrevious()
  {
	  return array != null && i > 0;
  }

	public int previousIndex()
  {
	  return i > 0 ? i - 1 : -1;
  }

	public Object previous()
  {
		return array[--i];
  }
  
	public void remove()
  {
		throw new UnsupportedOperationException();
  }

	public void add(Object o)
  {
		throw new UnsupportedOperationException();
  }

	public void set(Object o)
	{
		// Replaces nothing: it moves the cursor to the last index whose element equals o, and
		// leaves it unchanged when none does.
		for (int j = 0; j < array.length; j++)
    {
	    if (array[j].equals(o)) i = j;
	  }
	}
	
	public void reset()
	{
		i = 0;
	}
}
