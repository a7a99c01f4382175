/*
 * Joins DataInput and Closeable so block parsing can read any source and then release it.
 */
package com.cydanex.dataflow.storeddata.stream;

import java.io.Closeable;
import java.io.DataInput;

public interface IStreamReader extends Closeable, DataInput {
}
