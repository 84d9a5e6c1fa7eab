/*
 * Holds the device table as a Vector of Object[] rows whose positions follow COLUMN_NAMES. Callers
 * locate cells through findColumn instead of fixed indices, so reordering COLUMN_NAMES reorders
 * the table and the rows built by ResponsePacket together. addRow warns about repeated IP
 * addresses but still inserts, and sort reorders rows in place before telling listeners that all
 * data changed.
 */
package com.dravenor.jsconfig;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

class JSConfigTableModel extends AbstractTableModel {
	public static final String STATIC_IP_SETUP = "Static";
	public static final String BASE_PLUS_ID_IP_SETUP = "Base IP + ID";
	
	/**
	 * Indexed directly by the setup byte from ResponsePacket: 0 shows Static, 1 shows Base IP +
	 * ID.
	 */
	public static final String[] CURRENT_IP_SETUP_STRINGS = {
			STATIC_IP_SETUP,
			BASE_PLUS_ID_IP_SETUP
	};
	
	public static final String MAC_ADDRESS = "MAC Address";
	public static final String CURRENT_IP_SETUP = "Current IP Setup";
	public static final String IP_ADDRESS = "IP Address";
	public static final String SERIAL_NUMBER = "Serial Number";
	public static final String CABLE_ID = "Cable ID";
	public static final String BUILD = "Build";
	
	/**
	 * Defines the model column indices and the exact length addRow accepts for a row.
	 */
	public static final String[] COLUMN_NAMES = {
		SERIAL_NUMBER,
		CABLE_ID,
		MAC_ADDRESS,
		CURRENT_IP_SETUP,
		IP_ADDRESS,
		BUILD
	};
		
	Vector<Object[]> data = new Vector<Object[]>();
	
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	public int getRowCount() {
		return data.size();
	}
	
	public String getColumnName(int column) {
		if( (column < 0) || (column > (COLUMN_NAMES.length -1)) ) {
			return "";
		}
		return COLUMN_NAMES[column];
	}
	
	/**
	 * Out-of-range indices return null.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		if( (rowIndex < 0) || (columnIndex < 0) || (rowIndex > (data.size() - 1)) || (columnIndex > (COLUMN_NAMES.length -1)) ) {
			return null;
		}
		return data.elementAt(rowIndex)[columnIndex];
	}
	
	/**
	 * Notifies only when rows existed; three rows give fireTableRowsDeleted(0, 2).
	 */
	public void removeAllRows() {
		int formerSize = data.size();
		data.clear();

		if(formerSize > 0) {
			fireTableRowsDeleted(0, formerSize - 1);
		}
	}
	
	/**
	 * Adds a row to the model, showing a warning if its IP address duplicates an existing row.
	 * @param toAdd array you wish to add to model
	 */
	public void addRow(Object[] toAdd) {
		// Rows of the wrong length are dropped without notice.
		if( (toAdd == null) || (toAdd.length != COLUMN_NAMES.length) ) {
			return;
		}
		
		int ipIndex = findColumn(JSConfigTableModel.IP_ADDRESS);
		// The warning appears once for each matching existing row and the new row is still added;
		// the dialog is modal, so the caller waits until it is dismissed.
		for(int i = 0; i < getRowCount(); i++) {
			String ip = (String)getValueAt(i, ipIndex);
			if(ip.equals(toAdd[ipIndex])) {
				JOptionPane.showMessageDialog(null, "Duplicate IP Address " + ip + "\n\nThings will go horribly wrong until you fix this", "Duplicate IP Address", JOptionPane.WARNING_MESSAGE);
			}
		}

		data.add(toAdd);
		
		fireTableRowsInserted(data.size() - 1, data.size() - 1);
	}
	
	public int findColumn(String columnName) {
		if(columnName == null) {
			return -1;
		}
		
		for(int i = 0; i < COLUMN_NAMES.length; i++) {
			if(columnName.equals(COLUMN_NAMES[i])) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Takes the class of row 0's cell, which is why toObjectArray puts a value in each cell rather
	 * than null.
	 */
	public Class getColumnClass(int columnIndex) {
		if(columnIndex > (COLUMN_NAMES.length -1)) {
			return null;
		}
		// The column class is the class of the first object of the col    
		return getValueAt(0, columnIndex).getClass();
	}
	
	/**
	 * Only String values are stored; anything else and out-of-range indices are ignored.
	 */
	public void setValueAt(Object o, int rowIndex, int columnIndex) {		
		if( (o == null) || !(o instanceof String) || 
				(rowIndex < 0) || (columnIndex < 0) || 
				(rowIndex > (data.size() - 1)) || (columnIndex > (COLUMN_NAMES.length -1)) ) {
			return;
		}
		
		data.elementAt(rowIndex)[columnIndex] = o; 
		fireTableCellUpdated(rowIndex, columnIndex);
	}	
	
	/**
	 * Null rows sort first; cells that are not both Comparable compare equal and, since
	 * Collections.sort is stable, keep their relative order.
	 */
	public void sort(final int col) {
		Collections.sort(this.data, new Comparator<Object[]>() {
			public int compare(Object[] a, Object[] b) {
				if(a == b) {
					return 0;
				}
				if(a == null) {
					return -1;
				}
				if(b == null) {
					return 1;
				}
				
				if( (a[col] instanceof Comparable) && (b[col] instanceof Comparable) ) {
					return ( (Comparable) a[col]).compareTo(b[col]);
				} else {
					return 0;
				}
			}
		});
		// Full data change because any row may have moved.
		fireTableDataChanged();
	}

}
