/*
 * Keeps a lazily built view-to-model row index over a wrapped model and maps every row access
 * through it, while column calls pass straight through. Header clicks, setSortingStatus and
 * changes in the wrapped model all drop the index. The next row lookup rebuilds it and, while
 * sorting, sorts it again. Each comparison is multiplied by the direction's sign, so one
 * comparator serves both orders.
 */
package com.welmelix.quabevik.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A table model that shows the rows of another model sorted by one column.
 * Clicking a column header of the table sorts by that column, ascending; a
 * second click sorts descending, a third shows the rows unsorted again.
 * Subclasses may change how the rows are sorted in sortViewToModel().
 */
public class TableSorter extends AbstractTableModel {

    public static final int DESCENDING = -1;
    public static final int NOT_SORTED = 0;
    public static final int ASCENDING = 1;

    protected TableModel tableModel;

    /** The model row of each view row, as sorted */
    protected Row[] viewToModel;

    protected int sortColumn = -1;
    protected int direction = NOT_SORTED;

    protected JTableHeader tableHeader;

    protected MouseAdapter mouseListener = new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
            int column = tableHeader.columnAtPoint(e.getPoint());
            if (column != -1) {
                // columnAtPoint gives a view column, which is turned into the model column because
                // the columns may have been reordered.
                column = tableHeader.getColumnModel().getColumn(column).getModelIndex();
                int d = (column == sortColumn) ? direction : NOT_SORTED;
                // For example, clicking column 2 while it sorts descending gives NOT_SORTED.
                // Clicking column 3 after that gives ASCENDING, whatever state column 2 was in.
                d = (d == NOT_SORTED) ? ASCENDING : (d == ASCENDING) ? DESCENDING : NOT_SORTED;
                setSortingStatus(column, d);
            }
        }
    };

    public TableSorter(TableModel tableModel) {
        this.tableModel = tableModel;
        tableModel.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                // Any model change drops the index, since the row count or the sort values may
                // have changed.
                viewToModel = null;
                if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    fireTableStructureChanged();
                } else if (!isSorting()) {
                    // rows are shown in model order
                    fireTableChanged(new TableModelEvent(TableSorter.this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
                } else {
                    // While sorted, a changed model row may land at any view row, so the whole
                    // table is reported as changed.
                    fireTableDataChanged();
                }
            }
        });
    }

    public void setTableHeader(JTableHeader tableHeader) {
        if (this.tableHeader != null) {
            // Moves the listener off the old header, so clicks there no longer re-sort this model.
            this.tableHeader.removeMouseListener(mouseListener);
        }
        this.tableHeader = tableHeader;
        if (tableHeader != null) {
            tableHeader.addMouseListener(mouseListener);
        }
    }

    public void setSortingStatus(int column, int direction) {
        this.sortColumn = column;
        this.direction = direction;
        viewToModel = null;
        fireTableDataChanged();
    }

    public boolean isSorting() {
        return direction != NOT_SORTED;
    }

    /**
     * Sorts the rows of viewToModel.
     */
    protected void sortViewToModel() {
        // Arrays.sort on objects is stable, so rows with equal sort values keep their model order.
        Arrays.sort(viewToModel);
    }

    protected Row[] getViewToModel() {
        if (viewToModel == null) {
            int n = tableModel.getRowCount();
            viewToModel = new Row[n];
            for (int row = 0; row < n; row++) {
                viewToModel[row] = new Row(row);
            }
            if (isSorting()) {
                sortViewToModel();
            }
        }
        return viewToModel;
    }

    public int modelIndex(int viewIndex) {
        return getViewToModel()[viewIndex].modelIndex;
    }

    // TableModel interface

    public int getRowCount() {
        return tableModel.getRowCount();
    }

    public int getColumnCount() {
        return tableModel.getColumnCount();
    }

    public String getColumnName(int column) {
        return tableModel.getColumnName(column);
    }

    public Class getColumnClass(int column) {
        return tableModel.getColumnClass(column);
    }

    public boolean isCellEditable(int row, int column) {
        // The row argument is a view row and is mapped through modelIndex first; columns need no
        // mapping.
        return tableModel.isCellEditable(modelIndex(row), column);
    }

    public Object getValueAt(int row, int column) {
        return tableModel.getValueAt(modelIndex(row), column);
    }

    public void setValueAt(Object value, int row, int column) {
        tableModel.setValueAt(value, modelIndex(row), column);
    }

    /**
     * A row of the model, compared by the value in the sort column.
     */
    protected class Row implements Comparable {
        protected int modelIndex;

        public Row(int modelIndex) {
            this.modelIndex = modelIndex;
        }

        public int compareTo(Object o) {
            Object v1 = tableModel.getValueAt(modelIndex, sortColumn);
            Object v2 = tableModel.getValueAt(((Row)o).modelIndex, sortColumn);
            int c;
            // Nulls sort before any value in ascending order. Multiplying by direction puts them
            // last in descending order.
            if (v1 == null) {
                c = (v2 == null) ? 0 : -1;
            } else if (v2 == null) {
                c = 1;
            } else if (v1 instanceof Comparable && v1.getClass() == v2.getClass()) {
                c = ((Comparable)v1).compareTo(v2);
            } else {
                c = v1.toString().compareTo(v2.toString());
            }
            // With c = 3 and direction DESCENDING the result is -3, so this row sorts before the
            // other.
            return direction * c;
        }
    }
}
