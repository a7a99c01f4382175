package com.cydanex.dataflow.data;

/**
 * A latest-value record: the newest value of one identifier.
 */
public interface IDataLatest extends IData {
}
