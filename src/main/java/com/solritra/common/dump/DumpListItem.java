/*
 * Base for one row of a DumpList: subclasses produce the row's columns, and the list stamps the
 * originating node and VM ids.
 */
package com.solritra.common.dump;

import java.io.Serializable;

abstract public class DumpListItem implements Serializable
{
	private int nodeId;
	private int vmId;

	public abstract DumpRow getDumpRow();

	public DumpListItem()
	{
	}

	public int getNodeId()
	{
		return nodeId;
	}
	public void setNodeId(int nodeIdIn)
	{
		nodeId = nodeIdIn;
	}
	public int getVmId()
	{
		return vmId;
	}
	public void setVmId(int vmIdIn)
	{
		vmId = vmIdIn;
	}
}
