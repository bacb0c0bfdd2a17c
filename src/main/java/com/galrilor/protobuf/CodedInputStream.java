/*
 * Wraps a protobuf-java CodedInputStream built over a byte array and forwards each call to it, so
 * callers read tags, skip fields and read int32, string and raw-byte values through this one type.
 */
package com.galrilor.protobuf;

import java.io.IOException;

/**
 * Reads protocol buffer wire data for the license model classes; the work is done by protobuf-java.
 */
public final class CodedInputStream {

	/**
	 * The protobuf-java reader that every method delegates to; its position moves forward with
	 * each read.
	 */
	private final com.google.protobuf.CodedInputStream mCis;

	private CodedInputStream(com.google.protobuf.CodedInputStream cis) {
		mCis = cis;
	}

	public static CodedInputStream newInstance(byte[] buf) {
		return new CodedInputStream(com.google.protobuf.CodedInputStream.newInstance(buf));
	}

	public int readTag() throws IOException {
		return mCis.readTag();
	}

	public boolean skipField(int tag) throws IOException {
		return mCis.skipField(tag);
	}

	public int readInt32() throws IOException {
		return mCis.readInt32();
	}

	public String readString() throws IOException {
		return mCis.readString();
	}

	public byte[] readRawBytes(int size) throws IOException {
		return mCis.readRawBytes(size);
	}
}
