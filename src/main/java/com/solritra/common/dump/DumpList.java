/*
 * Turns a list of DumpListItem objects into a DumpTable for text or HTML output. The constructor
 * stamps every item with the current node and VM ids from the shared info provider. Rendering
 * prepends a Node/Component column to the header and to each row, resolving names per item and
 * falling back to raw ids when lookup fails. The table is then sorted on the chosen column,
 * shifted by one to skip the added column. Lists whose headers match can be merged by appending
 * their items.
 */
package com.solritra.common.dump;

import com.solritra.common.CommonModule;
import com.solritra.common.lib.VArray;
import com.solritra.common.logging.Assertions;
import com.solritra.common.logging.Errors;

public class DumpList extends Dump
{
	private VArray vDumpListItems;
	private String[] headers;
	private int sortColumn = 0;

	@SuppressWarnings("unused")
	private DumpList()
	{
	}


	public DumpList(String[] headers, DumpListItem[] items)
	{
		this(headers, new VArray(items));
	}

	public DumpList(String[] headers, VArray vDumpListItems)
	{
		// Only the first element is type-checked, and an empty list is accepted.
		Assertions.kcassert(vDumpListItems.size() == 0 || vDumpListItems.elementAt(0) instanceof DumpListItem);
		this.headers = headers;
		this.vDumpListItems = vDumpListItems;

		int nodeId = CommonModule.getInstance().getDumpInfoProvider().getNodeId();
		int vmId = CommonModule.getInstance().getDumpInfoProvider().getVMId();
		for(int i=0; i<this.vDumpListItems.size(); i++)
		{
			((DumpListItem)this.vDumpListItems.elementAt(i)).setNodeId(nodeId);
			((DumpListItem)this.vDumpListItems.elementAt(i)).setVmId(vmId);
		}
	}


	public int getSortColumn()
	{
		return sortColumn;
	}

	public void setSortColumn(int sortColumn)
	{
		// The index refers to the caller's headers, not counting the added Node/Component column.
		Assertions.kcassert(sortColumn < headers.length);
		this.sortColumn = sortColumn;
	}

	public VArray getDumpListItems()
	{
		return vDumpListItems;
	}

	public DumpTable getDumpTable(long... deplIds)
	{
		DumpTable table = new DumpTable(getHeaderDumpRow());
		dumpRows(table, deplIds);
		// Shift by one because column 0 now holds the Node/Component value.
		table.sort(sortColumn + 1);
		return table;
	}

	protected void dumpRows(DumpTable table, long... deplIds)
	{
		for(int i=0; i<vDumpListItems.size(); i++)
		{
			DumpListItem dli = (DumpListItem)vDumpListItems.elementAt(i);
			DumpRow row = dli.getDumpRow();
			try
			{
				DumpInfoProvider infoProvider = CommonModule.getInstance().getDumpInfoProvider();
				row.insertColumn(infoProvider.getHostName(dli.getNodeId(), deplIds) +
							"/" + infoProvider.getComponentName(dli.getNodeId(), dli.getVmId(), deplIds));
			}
			catch(DumpInfoException e)
			{
				// Fall back to the numeric node/vm ids so the row still has the column count the
				// table's addRow requires.
				row.insertColumn(""+dli.getNodeId() + "/" + dli.getVmId());
				Errors.escalateCritical(e);
			}
			table.addRow(row);
		}
	}

	private DumpRow getHeaderDumpRow()
	{
		DumpRow rowHeader = new DumpRow(headers);
		rowHeader.insertColumn("Node/Component");
		return rowHeader;
	}

	public boolean addList(DumpList list)
	{
		if(!getHeaderDumpRow().equals(list.getHeaderDumpRow()))
			return false;

		vDumpListItems.append(list.getDumpListItems());
		return true;
	}


	/**
	 *	@see Dump#addDump
	 */
	public boolean addDump(Dump dump)
	{
		return dump instanceof DumpList ? addList((DumpList)dump) : false;
	}


	/**
	 *	@see Dump#getText
	 */
	public String getText()
	{
		return getDumpTable().getText();
	}


	/**
	 *	@see Dump#getHtml
	 */
	public String getHtml(long... deplIds)
	{
		return getDumpTable(deplIds).getHtml();
	}
}
