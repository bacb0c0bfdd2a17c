/*
 * Builds a Request from a request context and an apps request, encodes it to base64, and reads the
 * wire bytes back field by field with protobuf's UnknownFieldSet before decoding them again
 * through Request's own parser. A second test builds response bytes by hand with UnknownFieldSet
 * and checks that Response parsing recovers the app, its entry count and its purchase flag. The
 * helpers bytes, text and number each make a field holding one value, so messages can be written
 * without generated classes.
 */
package com.galrilor.license.api.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galrilor.protobuf.CodedInputStream;
import com.google.protobuf.ByteString;
import com.google.protobuf.UnknownFieldSet;

import java.util.Base64;

import org.junit.Test;

public class ProtoBufBaseTest {

	/**
	 * One length-delimited value, the wire type that carries both strings and nested messages.
	 */
	private static UnknownFieldSet.Field bytes(ByteString value) {
		return UnknownFieldSet.Field.newBuilder().addLengthDelimited(value).build();
	}

	private static UnknownFieldSet.Field text(String value) {
		return bytes(ByteString.copyFromUtf8(value));
	}

	/**
	 * One varint value; the int is widened to long, which is why the asserts compare varints
	 * against Long.
	 */
	private static UnknownFieldSet.Field number(int value) {
		return UnknownFieldSet.Field.newBuilder().addVarint(value).build();
	}

	@Test
	public void requestIsEncodedAsTheMarketReadsItAndDecodesBack() throws Exception {
		RequestContext context = new RequestContext();
		context.setAuthSubToken("token-1");
		context.setAndroidId("42");
		context.setUserCountry("US");
		AppsRequest apps = new AppsRequest();
		apps.setQuery("pname:com.example.app");
		apps.setStartIndex(0);
		apps.setEntriesCount(10);
		apps.setWithExtendedInfo(1);
		Request request = new Request();
		request.setRequestContext(context);
		request.setAppsRequest(apps);

		// toBase64String gives text, so it is decoded to raw bytes that both UnknownFieldSet and
		// CodedInputStream can read.
		byte[] wire = Base64.getDecoder().decode(request.toBase64String());

		// context in field 1 (version defaults to 1002), the apps request in field 4 inside group 2
		UnknownFieldSet message = UnknownFieldSet.parseFrom(wire);
		// Field 1 holds the context as a nested message, so its bytes are parsed a second time to
		// reach its fields.
		UnknownFieldSet sentContext = UnknownFieldSet.parseFrom(message.getField(1).getLengthDelimitedList().get(0));
		assertEquals("token-1", sentContext.getField(1).getLengthDelimitedList().get(0).toStringUtf8());
		assertEquals(Long.valueOf(1002), sentContext.getField(3).getVarintList().get(0));
		// Field 2 is a start/end group rather than a length-delimited value, hence getGroupList
		// instead of a second parseFrom.
		UnknownFieldSet group = message.getField(2).getGroupList().get(0);
		UnknownFieldSet sentApps = UnknownFieldSet.parseFrom(group.getField(4).getLengthDelimitedList().get(0));
		assertEquals("pname:com.example.app", sentApps.getField(2).getLengthDelimitedList().get(0).toStringUtf8());
		assertEquals(Long.valueOf(10), sentApps.getField(9).getVarintList().get(0));

		// The same bytes go through the library's CodedInputStream, and parse is called before any
		// getter is read.
		Request decoded = new Request(CodedInputStream.newInstance(wire));
		decoded.parse();
		assertEquals("token-1", decoded.getRequestContext().getAuthSubToken());
		// The decoded apps request exposes its values by field name; assertEquals(10, ...) boxes
		// 10 to Integer, so the stored entriesCount must be an Integer.
		assertEquals("pname:com.example.app", decoded.getAppsRequest().mNameMappedValues.get("query"));
		assertEquals(10, decoded.getAppsRequest().mNameMappedValues.get("entriesCount"));
	}

	@Test
	public void responseIsDecodedWithItsAppAndPurchaseFlag() throws Exception {
		// A group holding only field 13 sits in field 12, before field 24, so decoding has to get
		// past it to reach the package name asserted below.
		UnknownFieldSet extendedInfo = UnknownFieldSet.newBuilder().addField(13, text("skipped")).build();
		UnknownFieldSet.Builder app = UnknownFieldSet.newBuilder()
				.addField(1, text("v2:com.example.app:1"))
				.addField(2, text("Example"))
				.addField(3, number(1))
				.addField(12, UnknownFieldSet.Field.newBuilder().addGroup(extendedInfo).build())
				.addField(24, text("com.example.app"));

		Response bought = parse(app.clone().addField(34, number(1)).build());
		assertEquals(1, bought.getAppsResponse().getEntriesCount());
		assertEquals("com.example.app", bought.getAppsResponse().getApp().getPackageName());
		assertEquals("Example", bought.getAppsResponse().getApp().getTitle());
		assertEquals(1, bought.getAppsResponse().getApp().getAppType());
		assertTrue(bought.getAppsResponse().getApp().isPurchased());

		assertFalse(parse(app.build()).getAppsResponse().getApp().isPurchased());
		// With no app, the apps response carries a count of 0 and no field 1, and getApp returns
		// null.
		assertNull(parse(null).getAppsResponse().getApp());
	}

	/** A response as the market sends it: group 1 holding the apps response in field 3. */
	private static Response parse(UnknownFieldSet app) throws Exception {
		// The entry count in field 2 is 1 when an app is given and 0 otherwise; field 1 is added
		// only when there is an app.
		UnknownFieldSet.Builder apps = UnknownFieldSet.newBuilder().addField(2, number(app == null ? 0 : 1));
		if (app != null) apps.addField(1, bytes(app.toByteString()));
		UnknownFieldSet group = UnknownFieldSet.newBuilder().addField(3, bytes(apps.build().toByteString())).build();
		// The outer message wraps everything in field 1 as a group, with the apps response bytes
		// in the group's field 3.
		byte[] wire = UnknownFieldSet.newBuilder()
				.addField(1, UnknownFieldSet.Field.newBuilder().addGroup(group).build()).build().toByteArray();
		Response response = new Response(CodedInputStream.newInstance(wire));
		response.parse();
		return response;
	}
}
