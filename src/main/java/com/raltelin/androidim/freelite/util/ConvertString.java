/*
 * Static helpers that convert between hex text, bytes and ints, turn the <NL> and <T> markers into
 * an HTML break and spaces, and decode entity-encoded received text. convertRecvdString uses
 * fromHexString and toString to turn two-digit hexadecimal character references into characters.
 * The methods share only the constant markers.
 */
package com.raltelin.androidim.freelite.util;

public class ConvertString {

	private static final String NL = "<NL>";
	private static final String TAB = "<T>";
	private static final String BR = "<br>";
	private static final String SPCE = "       ";
	private static final char AMPERSAND = '&';
	
	
	/**
	 * Builds the value digit by digit: "1f" becomes "1F", giving 0*16+1=1, then 1*16+15=31.
	 * Characters outside 0-9 and A-F are not rejected; each adds -1 as its digit.
	 */
	public static int hex2decimal(String s) {
		String digits = "0123456789ABCDEF";
		String hex = s.toUpperCase();
		int val = 0;
		int hexStrLen = hex.length();
		for (int i = 0; i < hexStrLen; i++) {
			char ch = hex.charAt(i);
			int digit = digits.indexOf(ch);
			val = val * 16 + digit;
		}
		return val;
	}
	
	/**
	 * Uses the bytes of the platform default charset, each as two lowercase hex digits, so "A"
	 * gives "41".
	 */
	public static String asHex(String p_stringData) {
		 byte[] t_hash = p_stringData.getBytes();
		 StringBuffer t_buf = new StringBuffer(t_hash.length * 2);

		 for (int i = 0; i < t_hash.length; i++) {
			 // Masking with 0xff treats a negative byte as 128..255, and values below 16 get a
			 // leading zero, so a newline byte gives "0a".
			 if (((int) t_hash[i] & 0xff) < 0x10) {
				 t_buf.append('0');
			 }

			 t_buf.append(Long.toString((int) t_hash[i] & 0xff, 16));
		 }

		 return t_buf.toString();
	 }
	
	 /**
	  * The same per-byte encoding applied to raw bytes; an empty array gives an empty string.
	  */
	 public static String asHex(byte[] p_hash) {
		 StringBuffer t_buf = new StringBuffer(p_hash.length * 2);

		 for (int i = 0; i < p_hash.length; i++) {
			 if (((int) p_hash[i] & 0xff) < 0x10) {
				 t_buf.append('0');
			 }

			 t_buf.append(Long.toString((int) p_hash[i] & 0xff, 16));
		 }

		 return t_buf.toString();
	 }
	 
	 /**
	  * Pads to eight digits only when the hex form has one to three digits. So 0xff gives
	  * "000000ff", while 0x1234 stays "1234".
	  */
	 public static String asHex(int p_intData) {
		 String t_stringData = Integer.toHexString(p_intData);

		 switch (t_stringData.length()) {
			 case 1:
				 t_stringData = "0000000" + t_stringData;

				 break;

			 case 2:
				 t_stringData = "000000" + t_stringData;

				 break;
				
			 case 3:
				 t_stringData = "00000" + t_stringData;

				 break;
		 }    
			
		 return t_stringData;
	 }
	 
	 /**
	  * Pads to at least two digits, so 10 gives "0a", while 256 stays "100".
	  */
	 public static String toHex(int p_intData) {
		 String t_stringData = Integer.toHexString(p_intData);

		 if (t_stringData.length() < 2) {
			 t_stringData = "0" + t_stringData;
		 }

		 return t_stringData;
	 }
	 
	 /**
	  * Each pair of characters becomes one byte, high nibble first, so "0aFF" gives the bytes 0x0a
	  * and 0xff. Odd lengths are rejected before allocation, and invalid characters throw from
	  * charToNibble.
	  */
	 public static byte[] fromHexString(String hexString) {
		 int t_stringLength = hexString.length();

		 if ((t_stringLength & 1) != 0) {
			 throw new IllegalArgumentException(
					 "fromHexString requires an even number of hex characters");
	   }

	   byte[] bytes = new byte[t_stringLength / 2];
	   int i = 0, j = 0;

		 while (i < t_stringLength) {
			 int t_high = charToNibble(hexString.charAt(i++));
			 int t_low = charToNibble(hexString.charAt(i++));
			 bytes[j++] = (byte) ((t_high << 4) | t_low);
		 }

		 return bytes;
	 }
	 
	 private static int charToNibble(char c) {
		 if ('0' <= c && c <= '9') {
			 return c - '0';
		 } else if ('a' <= c && c <= 'f') {
			 return c - 'a' + 0xa;
		 } else if ('A' <= c && c <= 'F') {
			 return c - 'A' + 0xa;
		 } else {
	       throw new IllegalArgumentException("Invalid hex character: " + c);
		 }
	 }
	 
	/**
	 * Replaces every <NL> with <br> and every <T> with seven spaces, so "a<NL>b" gives "a<br>b".
	 * Any throwable, such as a null argument, makes it return null.
	 */
	public static String translateString(String argMessage) {
		 String s = null;
		 try {
			 int i = 0;
			 while((i = argMessage.indexOf(NL, i)) != -1)
				 argMessage = (new StringBuilder(String.valueOf(argMessage.substring(0, i)))).append(BR)
											.append(argMessage.substring(i + NL.length())).toString();
	
			 i = 0;
			 while((i = argMessage.indexOf(TAB, i)) != -1){
				 argMessage = (new StringBuilder(String.valueOf(argMessage.substring(0, i)))).append(SPCE)
											.append(argMessage.substring(i + TAB.length())).toString();
			 }
			 return argMessage;
		} catch (Throwable throwable) { 
		} 
		return s;
	 }
	 
	
	 /**
	  * Casts each byte to a char up to the first zero byte, so the bytes 0x41, 0 and 0x42 give
	  * "A". A negative byte sign-extends to a char above 0xff7f.
	  */
	 public static String toString(byte[] p_hexData) {        
		 StringBuffer t_asString = new StringBuffer();

		 try {
			 for (int i = 0; i < p_hexData.length; i++) {
				 if (p_hexData[i] == 0) {
					 break;
				 }

				 t_asString.append((char) p_hexData[i]);
			 }
		 } catch (Throwable t) { 
			throw t; 
		 }

		 return t_asString.toString();
	 }
    
     /**
      * Parses the uppercase hex of bytes startIndex up to endIndex, exclusive, so 0x01 0x02 gives
      * "0102", which is 258. When the hex is null or too large for an int, as with "80000000", the
      * result is Integer.MIN_VALUE.
      */
     public static int byteToInt(byte[] inBytes, int startIndex, int endIndex) {
         String hex = byteToHex(inBytes, startIndex, endIndex);
         int outputInt = Integer.MIN_VALUE;
         try {
             outputInt = Integer.parseInt(hex, 16);
         } catch (Throwable e) { }
         
         hex = null;
         inBytes = null;
         
         return outputInt;
     }
     
     /**
      * The end index is exclusive. It returns null for a null array, an empty range or any
      * throwable, such as an index outside the array.
      */
     private static String byteToHex(byte[] inBytes, int startIndex, int endIndex) {
    	 String result = null;
         try {
             String hexChars = "0123456789ABCDEF";
             byte newByte;
             StringBuffer outBuffer = new StringBuffer((endIndex - startIndex));
             
             if (inBytes != null && endIndex > startIndex) {
                 int hexIndex;
                 
                 for (int i = startIndex; i < endIndex; i++) {
                     // Masking before the unsigned shift keeps the high nibble in 0..15 even for
                     // negative bytes.
                     newByte = (byte)((inBytes[i] & 0xF0) >>> 4);
                     hexIndex = newByte;
                     outBuffer.append(hexChars.substring(hexIndex,hexIndex + 1));
                     
                     newByte = (byte)(inBytes[i] & 0x0F);
                     hexIndex = newByte;
                     outBuffer.append(hexChars.substring(hexIndex,hexIndex + 1));
                 }
             } else {
                 return null;
             }

             result = outBuffer.toString();
         } catch (Throwable e) { }
		return result;
     }
	
	/*
	 * replace the encoded characters with respective ascii characters
	 */
	public static String convertRecvdString(String strToConvert) {
		// Decodes four named XML entities, then hexadecimal character references, and "&amp;" last.
		String replaceStr = ResourceUtils.replace(strToConvert, "&apos;", "'");
		replaceStr = ResourceUtils.replace(replaceStr, "&lt;", "<");
		replaceStr = ResourceUtils.replace(replaceStr, "&gt;", ">");
		replaceStr = ResourceUtils.replace(replaceStr, "&quot;", "\"");

		int preStart;
		String hexSubString;
		byte[] convertedHex;
		String convertedString;

		// Each pass looks for the next hexadecimal character reference, starting after the
		// previous one.
		preStart = replaceStr.indexOf("&#x");
		while (preStart != -1) {
			// A reference is decoded only when a ';' follows exactly two characters after "&#x".
			// Otherwise the scan moves past the "&#x" and leaves the text as it is.
			if (preStart + 6 <= replaceStr.length() && replaceStr.charAt(preStart + 5) == ';') {
				// Only two hex digits after "&#x" are read, so "&#x41;" becomes "A".
				hexSubString = replaceStr.substring(preStart + 3, preStart + 5);
				convertedHex = fromHexString(hexSubString);
				convertedString = toString(convertedHex);
				replaceStr = replaceStr.substring(0, preStart) + convertedString + replaceStr.substring(preStart + 6);
				// Moves past the inserted text so it is not scanned again. A "00" reference
				// decodes to an empty string, leaving preStart on the following character.
				preStart += convertedString.length();
			} else {
				preStart += 3;
			}
			preStart = replaceStr.indexOf("&#x", preStart);
		}
		// Decoding "&amp;" last keeps "&amp;lt;" as "&lt;" instead of turning it into "<".
		replaceStr = ResourceUtils.replace(replaceStr, "&amp;", "&");
		return replaceStr;
	}

	
}
