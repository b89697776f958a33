/*
 * Supplies local node and VM ids and resolves them to host and component names.
 */
package com.solritra.common.dump;

public interface DumpInfoProvider
{
	public int getNodeId();
	public int getVMId();

	public String getHostName(int nodeId, long... deplIds);
	public String getComponentName(int nodeId, int vmId, long... deplIds);
}
