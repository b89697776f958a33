/*
 * Ordered list of column strings forming one table row. String columns are trimmed and nulls are
 * stored as empty, while numbers are stored as their text.
 */
package com.solritra.common.dump;

import com.solritra.common.lib.VArray;

import java.io.Serializable;

public class DumpRow implements Serializable
{
	private VArray vCols;

	public DumpRow()
	{
		vCols = new VArray<String>();
	}

	public DumpRow(String[] columns)
	{
		this.vCols = new VArray<String>(columns);
	}

	public void addColumn(String col)
	{
		vCols.addElement(col != null ? col.trim() : "");
	}

	public void addColumn(long l)
	{
		vCols.addElement("" + l);
	}

	public void addColumn(double d)
	{
		vCols.addElement("" + d);
	}

	/**
	 * to insert 0th column
	 */
	public void insertColumn(String col)
	{
		// Prepends at index 0 and shifts the existing columns right; DumpList uses it for the
		// Node/Component column.
		vCols.insertElementAt(col != null ? col.trim() : "", 0);
	}

	public String getColumn(int c)
	{
		return (String)vCols.elementAt(c);
	}

	public int getColumnCount()
	{
		return vCols.size();
	}

	/**
	 * Rows are equal when they have the same column count and each column matches in order.
	 */
	public boolean equals(DumpRow row)
	{
		if(vCols.size() != row.vCols.size())
			return false;

		for(int c=0; c<vCols.size(); c++)
			if(!vCols.elementAt(c).equals(row.vCols.elementAt(c)))
				return false;

		return true;
	}
}
