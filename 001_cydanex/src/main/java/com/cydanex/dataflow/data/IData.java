/*
 * Contract for serializable data: a byte size, an id, and ByteBuffer output.
 */
package com.cydanex.dataflow.data;

import java.nio.ByteBuffer;

public interface IData
{
  public int size();
  public int id();
  public void to_buffer(ByteBuffer buffer);
}
