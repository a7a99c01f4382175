/*
 * Holds one table entry, a sequence number, a time and a byte payload. Equality compares all three
 * fields, and the hash uses the sequence alone. The payload array is stored and returned as given,
 * so callers share the same array.
 */
package com.cydanex.utils.seqtimedatatable;

import java.util.Arrays;

/**
 * Each item in the Sequence Time Data Table consists of a sequence ID, a time and
 * a Data Value 
 */
public class DataItem
{
    private final int sequence;
    private final long time;
    private final byte [] bytes;

    public DataItem (int sequence, long time, byte [] bytes)
    {
        this.sequence = sequence;
        this.time = time;
        this.bytes = bytes;
    }
    
    public int getSequence()
    {
        return sequence;
    }
    
    public long getTime()
    {
        return time;
    }
    
    public byte [] getBytes()
    {
        return bytes;
    }
    
    public String toString()
    {
        return "(" + sequence + "," + time + ")";
    }
  
    public boolean equals(Object other)
    {
        if (other != null && other instanceof DataItem) {
            DataItem that = (DataItem)other;
            return sequence == that.sequence && time == that.time && Arrays.equals(bytes, that.bytes);
        } else {
            return false;
        }
    }

    /**
     * Items that compare equal must share a sequence, so they always hash alike.
     */
    public int hashCode()
    {
        return sequence;
    }
}
