/*
 * Holds a header row and data rows and renders them either as a fixed-width text table or as an
 * HTML table. Every render builds a ColumnAttrs, which scans all rows plus the header to size each
 * column, capped at 50 characters. It also decides which columns are entirely numeric and are
 * therefore right-aligned. Rows must match the header's column count when added. sort reorders
 * rows in place with TableSorter, which compares numerically when both values parse and as text
 * otherwise. addRow, sort and the renderers are synchronized on the table, which matters because
 * ColumnAttrs briefly appends the header to the shared row list.
 */
package com.solritra.common.dump;

import com.solritra.common.lib.CRMObject;
import com.solritra.common.lib.Compare;
import com.solritra.common.lib.Numbers;
import com.solritra.common.lib.Util;
import com.solritra.common.lib.VArray;
import com.solritra.common.logging.Assertions;

public class DumpTable extends Dump
{
	private VArray vRows;
	/**
	 * Widest a column is rendered in text; longer values are cut to this length.
	 */
	private static final int MAX_COL_SIZE = 50;
	private static final int MAX_COLUMNS = 15;
	private DumpRow rowHeader;
	/**
	 * Fixed from the header at construction; every added row must have exactly this many columns.
	 */
	private int numColumns;

	/**
	 * Leaves rowHeader null, which the renderers report as an empty table.
	 */
	private DumpTable()
	{
		vRows = new VArray<DumpRow>();
	}

	public DumpTable(String[] headers)
	{
		this(new DumpRow(headers));
	}

	public DumpTable(DumpRow rowHeader)
	{
		this.vRows = new VArray<DumpRow>();
		this.rowHeader = rowHeader;
		this.numColumns = rowHeader.getColumnCount();
	}


	public synchronized void addRow(DumpRow row)
	{
		Assertions.kcassert(rowHeader != null);
		Assertions.kcassert(row.getColumnCount() == numColumns);
		vRows.addElement(row);
	}


	/**
	 *	@see Dump#addDump
	 */
	public boolean addDump(Dump dump)
	{
		return dump instanceof DumpTable ? addTable((DumpTable)dump) : false;
	}


	public boolean addTable(DumpTable table)
	{
		// Rows are merged only when the headers match column for column; otherwise nothing is
		// copied.
		if(!rowHeader.equals(table.rowHeader))
			return false;

		for(int r=0; r<table.vRows.size(); r++)
			addRow((DumpRow)table.vRows.elementAt(r));

		return true;
	}


	public void sort(int sortColumn)
	{
		sort(sortColumn, true);
	}

	/**
	 * sortColumn is a zero-based index into each row, including any Node/Component column.
	 */
	public synchronized void sort(int sortColumn, boolean ascending)
	{
		TableSorter ts = new TableSorter(sortColumn);
		vRows.sort(ts, ascending);
	}

	/**
	 *	@see Dump#getText
	 */
	public synchronized String getText()
	{
		Assertions.assertSkip(rowHeader != null, "rowHeader not specified");
		if(rowHeader == null)
			return "(table empty)";

		ColumnAttrs attr = new ColumnAttrs();
		String header = attr.getText(rowHeader);
		// The separator spans the header line, which matches every rendered row's width because
		// all rows are padded to the same column sizes.
		String separator = getRepeatedChar('-', header.length()) + Util.newLine;
		// The initial capacity estimates one header-width line per row.
		StringBuffer sb = new StringBuffer(header.length() * vRows.size());

		sb.append(separator);

		sb.append(header).append(Util.newLine);
		sb.append(separator);

		for(int r=0; r<vRows.size(); r++)
			sb.append(attr.getText((DumpRow)vRows.elementAt(r))).append(Util.newLine);

		sb.append(separator);

		return sb.toString();
	}


	/**
	 *	@see Dump#getHtml
	 */
	public synchronized String getHtml(long... deplIds)
	{
		if(rowHeader == null)
			return "<B>EMPTY TABLE</B>";

		ColumnAttrs attr = new ColumnAttrs();
		StringBuffer sb = new StringBuffer();
		sb.append("<table border=2>\n");
		sb.append(attr.getHtml(rowHeader));
		for(int r=0; r<vRows.size(); r++)
			sb.append(attr.getHtml((DumpRow)vRows.elementAt(r))).append(Util.newLine);
		sb.append("</table>\n");
		return sb.toString();
	}


	/**
	 *	ColumnAttrs -- keeps track of column sizes and other teeny-tiny information
	 */
	private class ColumnAttrs extends CRMObject
	{
		private int columnSizes[] = new int[numColumns];
		private boolean columnNumeric[] = new boolean[numColumns];

		ColumnAttrs()
		{
			// The header's index is the current size, so it lands at the end and can be removed by
			// that index afterwards.
			int headerRowIndex = vRows.size();

			// temporarily add the header so its widths are measured too
			vRows.addElement(rowHeader);
			// Columns start as numeric and lose the flag on the first non-number value, so a
			// column with no non-empty data values stays numeric.
			for(int c=0; c<numColumns; c++)
				columnNumeric[c] = true;
			for(int r=0; r<vRows.size(); r++)
			{
				DumpRow row = (DumpRow)vRows.elementAt(r);
				int cMax = Math.min(row.getColumnCount(), numColumns);
				for(int c=0; c<cMax; c++)
				{
					String columnValue = row.getColumn(c);
					if(columnValue == null || columnValue.length() == 0)
						continue;

					int columnSize = columnValue.length();
					// Widths only grow and are capped at MAX_COL_SIZE; for example, values of 3
					// and 72 characters give a width of 50.
					if(columnSize > columnSizes[c])
						columnSizes[c] = Math.min(columnSize, MAX_COL_SIZE);
					// Header text is measured but not tested, so a non-numeric heading does not
					// block right-alignment.
					if(r != headerRowIndex)
						columnNumeric[c] &= Numbers.isNumber(columnValue);
				}
			}
			vRows.removeElementAt(headerRowIndex); // clean up after ourselves

		}


		String getText(DumpRow row)
		{
			StringBuffer sb = new StringBuffer();
			// Each column renders as "| " plus the padded value, columns are separated by one
			// space, and the line is closed with " |".
			for(int c=0; c<row.getColumnCount(); c++)
			{
				if(c != 0)
					sb.append(" ");
				sb.append("| ");
				sb.append(format(row, c, columnNumeric[c]));
			}
			sb.append(" |");
			return sb.toString();
		}

		private String format(DumpRow row, int c, boolean isNumeric)
		{
			String spec = row.getColumn(c);
			if(spec == null)
				spec = "";
			// Cut to MAX_COL_SIZE so the value fits the capped width measured in the constructor.
			if(spec.length() > MAX_COL_SIZE)
				spec = spec.substring(0,MAX_COL_SIZE);
			int colSize = columnSizes[c];
			Assertions.kcassert(spec.length() <= colSize);
			if(spec.length() == colSize)
				return spec;

			return format(spec, colSize, isNumeric);
		}

		private String format(String value, int width, boolean isNumeric)
		{
			// Numeric columns are padded on the left and others on the right; for example, "42" in
			// width 5 becomes "   42".
			String spaces = getRepeatedChar(' ', width - value.length());
			return isNumeric ? spaces + value : value + spaces;
		}

		String getHtml(DumpRow row)
		{
			// Identity check: only the exact header object renders as th cells without a tr
			// opener.
			boolean isHeader = row == rowHeader;
			StringBuffer sb = new StringBuffer(isHeader ? "" : "<tr>\n");
			for(int c=0; c<row.getColumnCount(); c++)
				sb.append(getHtmlColumn(row.getColumn(c), isHeader, columnNumeric[c]));

			return sb.toString();
		}

		private String getHtmlColumn(String value, boolean isHeader, boolean isNumeric)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(isHeader ? "<th> " : "<td> ");
			sb.append("<DIV ALIGN=\"");
			// Header cells are always left-aligned, whatever the column type.
			sb.append(isHeader || !isNumeric ? "left" : "right");
			sb.append("\">");
			// Empty or null values become &nbsp; so the cell is not left empty.
			sb.append(value != null && value.length() != 0 ? value : "&nbsp;");
			sb.append("</DIV>\n");
			return sb.toString();
		}
	}


	private static final String getRepeatedChar(char ch, int count)
	{
		StringBuffer sb = new StringBuffer(count);
		// A zero or negative count yields an empty string.
		while(count-- > 0)
			sb.append(ch);
		return sb.toString();
	}

	public int getColumnNum()
	{
		return numColumns;
	}

	// used as context by sort
	class TableSorter implements Compare
	{
		private int sortColumn;

		TableSorter(int sortColumn)
		{
			this.sortColumn = sortColumn;
		}

		public int compare(Object o1, Object o2)
		{
			DumpRow row1 = (DumpRow)o1, row2 = (DumpRow)o2;
			int comparison = compareColumns(row1.getColumn(sortColumn), row2.getColumn(sortColumn));
			// A tie is broken on the next column only when sortColumn is below numColumns-2; with
			// 4 columns, sorting by 1 breaks ties on column 2, but sorting by 2 does not.
			if(comparison == 0 && sortColumn < numColumns - 2)
				comparison = compareColumns(row1.getColumn(sortColumn + 1), row2.getColumn(sortColumn + 1));
			return comparison;
		}

		private int compareColumns(String s1, String s2)
		{
			// Null sorts after any non-null value, and two nulls compare equal.
			if(s1 == null)
				return s2 != null ? 1 : 0;
			if(s2 == null)
				return s1 != null ? -1 : 0;

			// try a numeric comparison first, fall back to text
			try {
				// Both values must parse as doubles for numeric order, otherwise string order is
				// used; "9" comes before "10" numerically but after it as text.
				Double d1 = Double.valueOf(s1); Double d2 = Double.valueOf(s2);
				double diff = d1 - d2;
				return diff == 0 ? 0 : (diff > 0 ? 1 : -1);
			}
			catch(NumberFormatException ex)
			{
				return s1.compareTo(s2);
			}
		}
	}
}
