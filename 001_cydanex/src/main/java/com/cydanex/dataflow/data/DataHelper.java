/*
 * Serializes an IData into a byte array sized exactly by its reported size.
 */
package com.cydanex.dataflow.data;

import java.nio.ByteBuffer;

public class DataHelper {
  public static byte[] dataToBytes(IData data) {
    byte[] buf = new byte[data.size()];
    data.to_buffer(ByteBuffer.wrap(buf));
    return buf;
  }
}
