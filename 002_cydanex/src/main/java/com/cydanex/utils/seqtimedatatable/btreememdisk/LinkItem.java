/*
 * Points at one child of an internal node, named by its node-manager reference number. It records
 * the child's smallest sequence when the entry was built, and a time range that LinkNode.insert
 * widens through the setters.
 */
package com.cydanex.utils.seqtimedatatable.btreememdisk;

public class LinkItem
{
	private final int lower_sequence;
	private long min_time, max_time;
	private final int node_ref;
	
	public LinkItem(int lower_sequence, long min_time, long max_time, int node_ref)
	{
		this.lower_sequence = lower_sequence;
		this.min_time = min_time;
		this.max_time = max_time;
		this.node_ref = node_ref;
	}

	public int getLowerSequence()
	{
		return lower_sequence;
	}

	public long getMinTime()
	{
		return min_time;
	}

	public long getMaxTime()
	{
		return max_time;
	}

	public int getNodeRef()
	{
		return node_ref;
	}

	public void setMinTime(long time)
	{
		min_time = time;
	}

	public void setMaxTime(long time)
	{
		max_time = time;
	}
}
