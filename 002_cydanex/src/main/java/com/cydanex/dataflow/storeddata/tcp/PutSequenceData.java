/*
 * Carries the provider's answer to a GetSequenceData and holds the encoders that the other
 * requests and answers reuse. The body is the code, then the intervals, then the records. read
 * decodes them in that order into a SequenceDataResult whose records are DataSequenceTimeBytes.
 * Each size helper must count exactly what its writer puts, since thisSize adds them up for the
 * header.
 */
package com.cydanex.dataflow.storeddata.tcp;

import com.cydanex.dataflow.data.DataHelper;
import com.cydanex.dataflow.data.DataSequenceTimeBytes;
import com.cydanex.dataflow.data.IData;
import com.cydanex.dataflow.storeddata.SequenceDataResult;
import com.cydanex.dataflow.storeddata.StoredDataResult;
import com.cydanex.protocol.RecordInfo;
import com.cydanex.protocol.Helpers;
import com.cydanex.utils.IntIntervals;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;

/**
 * Answers GetSequenceData: the result code, the covered intervals and the records. Its static
 * helpers write the parts that the other gets and puts share: a code is one byte, intervals are a
 * count then first/last pairs, records a count then each length-prefixed in DataHelper's bytes.
 */
public class PutSequenceData extends PutBase<SequenceDataResult> {
	public PutSequenceData(int refNum, SequenceDataResult data) {
		super(refNum, data);
	}

	public PutSequenceData(RecordInfo header, ByteBuffer buffer) {
		super(header, read(buffer));
	}

	private static SequenceDataResult read(ByteBuffer buffer) {
		StoredDataResult.Code code = readCode(buffer);
		IntIntervals intervals = readIntervals(buffer);
		return new SequenceDataResult(readRecords(buffer, DataSequenceTimeBytes::new), intervals, code);
	}

	protected int thisId() {
		return StoredDataProviderTCP.idPutSequenceData;
	}

	protected int thisSize() {
		// Example: the code byte, one interval (4 + 8 = 12) and one 10-byte record (4 + 4 + 10 =
		// 18) give 1 + 12 + 18 = 31.
		return 1 + intervalsSize(getData().intervals) + recordsSize(getData().data);
	}

	protected void thisToBuffer(ByteBuffer buffer) {
		writeCode(buffer, getData());
		writeIntervals(buffer, getData().intervals);
		writeRecords(buffer, getData().data);
	}

	static void writeCode(ByteBuffer buffer, StoredDataResult result) {
		// Done is checked first, so a result that reports both done and error is written as Done;
		// neither gives NotComplete.
		StoredDataResult.Code code = result.done() ? StoredDataResult.Code.Done
			: result.error() ? StoredDataResult.Code.Error : StoredDataResult.Code.NotComplete;
		buffer.put((byte) code.ordinal());
	}

	static StoredDataResult.Code readCode(ByteBuffer buffer) {
		// The byte is mapped back through the enum's order, so both ends must declare the Code
		// constants in the same order.
		return StoredDataResult.Code.values()[buffer.get()];
	}

	static int intervalsSize(IntIntervals intervals) {
		// The int count plus a first and a last int per interval; three intervals take 4 + 3 * 8 =
		// 28 bytes.
		return 4 + 8 * intervals.count();
	}

	static void writeIntervals(ByteBuffer buffer, IntIntervals intervals) {
		buffer.putInt(intervals.count());
		int[] vals = intervals.asArray();
		// asArray is read as first/last pairs, so only its first 2 * count values are written.
		for (int i = 0; i < 2 * intervals.count(); i++) {
			buffer.putInt(vals[i]);
		}
	}

	static IntIntervals readIntervals(ByteBuffer buffer) {
		IntIntervals intervals = IntIntervals.empty;
		for (int n = buffer.getInt(); n > 0; n--) {
			intervals = IntIntervals.union(intervals, new IntIntervals(buffer.getInt(), buffer.getInt()));
		}
		return intervals;
	}

	static int recordsSize(Collection<? extends IData> records) {
		int size = 4;
		for (IData record : records) {
			// Each record costs its 4-byte length plus record.size(); records of 10 and 20 bytes
			// give 4 + 14 + 24 = 42.
			size += 4 + record.size();
		}
		return size;
	}

	/** Decodes each record from its own bytes, so a decoder can't read past its length. */
	static <T> List<T> readRecords(ByteBuffer buffer, BiFunction<ByteBuffer, Integer, T> decoder) {
		List<T> data = new ArrayList<T>();
		for (int n = buffer.getInt(); n > 0; n--) {
			int size = buffer.getInt();
			data.add(decoder.apply(ByteBuffer.wrap(Helpers.getBytes(buffer, size)), size));
		}
		return data;
	}

	static void writeRecords(ByteBuffer buffer, Collection<? extends IData> records) {
		buffer.putInt(records.size());
		for (IData record : records) {
			// The length prefix comes from record.size(), so the bytes from DataHelper.dataToBytes
			// must have that length for readers and recordsSize to stay in step.
			buffer.putInt(record.size());
			buffer.put(DataHelper.dataToBytes(record));
		}
	}
}
