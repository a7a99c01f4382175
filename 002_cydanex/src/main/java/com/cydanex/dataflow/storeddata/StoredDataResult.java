package com.cydanex.dataflow.storeddata;

/**
 * Common base of the stored-data answers. The code tells a caller whether to ask another source.
 */
public abstract class StoredDataResult {
    public enum Code { Done, NotComplete, Error }

    protected final Code code;

    protected StoredDataResult(Code code) {
        this.code = code;
    }

    public boolean done() {
        return code == Code.Done;
    }

    public boolean error() {
        return code == Code.Error;
    }
}
