package com.cydanex.protocol.details;

import java.nio.ByteBuffer;

public interface IData
{
  public int size();
  public int id();
  public void to_buffer(ByteBuffer buffer);
}
