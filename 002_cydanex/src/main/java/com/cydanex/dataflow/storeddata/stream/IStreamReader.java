/*
 * Block stream source offering DataInput reads and close.
 */
package com.cydanex.dataflow.storeddata.stream;

import java.io.Closeable;
import java.io.DataInput;

public interface IStreamReader extends DataInput, Closeable
{
}
