/*
 * Points at one child of an internal node. It records the smallest sequence that child held when
 * the entry was built, and a time range over its items that LinkNode.insert widens in place
 * through the setters.
 */
package com.cydanex.utils.seqtimedatatable.btreemem;

public class LinkItem
{
    private final int      lower_sequence;
    private long           min_time, max_time;
    private final Node     node;

    public LinkItem (int lower_sequence, long min_time, long max_time, Node node)
    {
        this.lower_sequence = lower_sequence;
        this.min_time = min_time;
        this.max_time = max_time;
        this.node = node;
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
    
    public Node getNode()
    {
        return node;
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
