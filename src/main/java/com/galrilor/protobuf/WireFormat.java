package com.galrilor.protobuf;

/**
 * The protocol buffer field types the license model classes name, taken from protobuf-java.
 */
public final class WireFormat {

	private WireFormat() {
	}

	public static final class FieldType {

		public static final com.google.protobuf.WireFormat.FieldType MESSAGE = com.google.protobuf.WireFormat.FieldType.MESSAGE;

		private FieldType() {
		}
	}
}
