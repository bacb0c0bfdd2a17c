package com.galrilor.protobuf;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes protocol buffer wire data for the license model classes through protobuf-java, and keeps
 * the stream it writes to so the caller can take the bytes back.
 */
public final class CodedOutputStream {

	private final OutputStream mOutput;

	private final com.google.protobuf.CodedOutputStream mCos;

	private CodedOutputStream(OutputStream output) {
		mOutput = output;
		mCos = com.google.protobuf.CodedOutputStream.newInstance(output);
	}

	public static CodedOutputStream newInstance(OutputStream output) {
		return new CodedOutputStream(output);
	}

	public OutputStream getOutputStream() {
		return mOutput;
	}

	public void writeTag(int fieldNumber, int wireType) throws IOException {
		mCos.writeTag(fieldNumber, wireType);
	}

	public void writeInt32(int fieldNumber, int value) throws IOException {
		mCos.writeInt32(fieldNumber, value);
	}

	public void writeString(int fieldNumber, String value) throws IOException {
		mCos.writeString(fieldNumber, value);
	}

	public void writeRawVarint32(int value) throws IOException {
		mCos.writeUInt32NoTag(value);
	}

	public void writeRawBytes(byte[] value) throws IOException {
		mCos.writeRawBytes(value);
	}

	public void flush() throws IOException {
		mCos.flush();
	}
}
