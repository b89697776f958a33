/*
 * Holds one list row as a fixed-size string array that callers fill by column index and that is
 * wrapped into a DumpRow on request.
 */
package com.solritra.common.dump;

public class DefaultDumpListItem extends DumpListItem
{
	private String[] columns;

	@SuppressWarnings("unused")
	private DefaultDumpListItem()
	{
	}

	public DefaultDumpListItem(int cols)
	{
		columns = new String[cols];
	}

	public DefaultDumpListItem(String[] columns)
	{
		this.columns = columns;
	}


	public DumpRow getDumpRow()
	{
		return new DumpRow(columns);
	}

	public void setColumnValue(int col, String value)
	{
		columns[col] = value;
	}
}
