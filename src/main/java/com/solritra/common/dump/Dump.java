package com.solritra.common.dump;

import java.io.Serializable;

/**
 *	A Dump is an inherently serializable object that can be converted to text or HTML.
 */
public abstract class Dump implements Serializable
{
	private int nodeId;
	private int vmId;

	public Dump()
	{
	}

	public int getNodeId()
	{
		return nodeId;
	}
	public void setNodeId(int nodeId)
	{
		this.nodeId = nodeId;
	}
	public int getVmId()
	{
		return vmId;
	}
	public void setVmId(int vmId)
	{
		this.vmId = vmId;
	}

	public abstract String getText();


	/**
	 *	getHtml
	 *
	 *	@param	deplIds	only different for subclasses
	 */
	public String getHtml(long... deplIds)
	{
		// deplIds is ignored here; the plain text is wrapped in a code block.
		return "<br><blockquote><code> " + getText() + " </code></blockquote><br>";
	}


	/**
	 *	addDump -- add all new information from passed dump to this dump.
	 *
	 *	@return true if the dump has been added.
	 */
	public boolean addDump(Dump dump)
	{
		// A base dump never merges; DumpList and DumpTable override this to accept only their own
		// class.
		return false;
	}
}
