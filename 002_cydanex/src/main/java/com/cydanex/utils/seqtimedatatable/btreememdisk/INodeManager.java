package com.cydanex.utils.seqtimedatatable.btreememdisk;

import com.cydanex.utils.seqtimedatatable.DataItem;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Hands out the nodes of a disk-backed B-tree by reference number. New nodes are returned
 * locked; a locked node stays in memory until unlockNode.
 */
public interface INodeManager
{
    public DataNode createDataNode(ArrayList<DataItem> items) throws IOException;
    public LinkNode createLinkNode(ArrayList<LinkItem> items) throws IOException;
    public Node getNode(int node_ref) throws IOException;
    public Node lockNode(int node_ref) throws IOException;
    public void unlockNode(Node node);
    public void freeNode(Node node);
    public int getMaxNodeSize();
    public String statusString();
}
