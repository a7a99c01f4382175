package com.cydanex.dataflow.data;

/**
 * The top four bits of a data type name its kind: 0x2 sequence-time, 0x1 latest. Any other type,
 * such as the online-message type 0x32, is neither.
 */
public class DataTypes {
    public static boolean isSequenceTimeType(int type) {
        return type >>> 28 == 0x2;
    }

    public static boolean isLatestType(int type) {
        return type >>> 28 == 0x1;
    }

    // Eight hex digits, e.g. "2044521e"
    public static String dataTypeToString(int type) {
        return String.format("%08x", type);
    }
}
