package com.welmelix.quabevik.tools.library;

import com.welmelix.quabevik.util.TableSorter;

import java.util.Arrays;

import javax.swing.table.TableModel;

/**
 * Extension of TableSorter that leaves the last n (blank) rows of the table unsorted
 */
public class AnnotateTableSorter extends TableSorter
{
	protected int blanks;
	
	public AnnotateTableSorter(TableModel tableModel, int blanks)
  {
	  super(tableModel);
	  this.blanks = blanks;
  }
	
	/**
	 * Sorts all but the last blanks entries; blanks must not exceed the row count.
	 */
	protected void sortViewToModel()
	{
		Arrays.sort(viewToModel, 0, viewToModel.length - blanks);
	}
}
