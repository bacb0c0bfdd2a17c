/*
 * Performs a two-step token login over HTTPS and derives a response to a challenge.
 * httpsConnection sends the URL-encoded credentials, requires the first reply line to start with
 * "0" and cuts a token from the second line. It then requests a login URL with that token, reading
 * a crumb and two cookies from the body and one cookie from a response header. The crumb joined
 * with the challenge is hashed with MD5, Base64-encoded and made URL-friendly. The method is
 * static synchronized, so logins run one at a time.
 */
package com.raltelin.androidim.freelite.util;

import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

public class HttpsConnect {
	/**
	 * Used only by md5Singleton, which creates it on first use and resets it before each digest.
	 */
	private static MessageDigest md5Obj;
	/** How often a request that gets an empty first line is sent again. */
	private static final int EMPTY_REPLY_RETRIES = 2;
	/**
	 * Reads until '\n' or end of stream, keeping any '\r'. Each byte is cast to a char, so only
	 * single-byte text survives. On an error it throws instead of returning a partial line.
	 */
	private static String readLine(InputStream p_in) {
		String result = new String();

		try {
			while (true) {
				int ch = p_in.read();

				if (ch == -1) {
					break;
				}

				if (ch == 0x0a) {
					break;
				}

				result += (char) ch;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return result;
	}
	
	/**
	 * Returns the first five response lines, absent ones as empty strings. An empty first line
	 * repeats the request, at most argRetries times; then the empty lines are returned.
	 */
	private static String[] https(String argUrl, int argRetries)throws Exception {

		String[] result = new String[5];
		URL t_objUrl = new URL(argUrl);

		HttpsURLConnection connection = (HttpsURLConnection)
		t_objUrl.openConnection();

		connection.setRequestProperty("User-agent", "Mozilla/4.0");


		InputStream inputStream = null;
		String response_1, response_2, response_3, response_4, response_5;
		try {
			inputStream = connection.getInputStream();
			response_1 = readLine(inputStream);
			response_2 = readLine(inputStream);
			response_3 = readLine(inputStream);
			response_4 = readLine(inputStream);
			response_5 = readLine(inputStream);
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			connection.disconnect();
		}
		if(response_1.length() == 0 && argRetries > 0){
			result = https(argUrl, argRetries - 1);
		}
		else{
			result[0] = response_1;
			result[1] = response_2;
			result[2] = response_3;
			result[3] = response_4;
			result[4] = response_5;
		}
		return result;
	}

	
	public static synchronized String[] httpsConnection(String argUsername,String argPassword,String argChallenge)
    throws Exception {   		
		
		String t_URL = "https://login.yahoo.com/config/pwtoken_get?src=ymsgr&login=" + ResourceUtils.URLUTF8encode(argUsername) + "&passwd="+ResourceUtils.URLUTF8encode(argPassword);
		// An empty first line causes the request to be repeated, at most twice.
		String[] result = https(t_URL, EMPTY_REPLY_RETRIES);
	    String resp_0 = result[0];
	    String resp_ymsgr = result[1];
	    String resp_2 = result[2];        
	    String[] result1;
	        

	    // On failure the caller gets a one-element array holding "FAILED". On success it gets the
	    // five-element reply array with its first four elements replaced and the fifth body line
	    // left in place.
	    if (! resp_0.startsWith("0")) {
	        Log.d("YSession-login()", "INVALID USERNAME or PASSWORD");
	        result1= new String[1];
	        result1[0] = "FAILED";
	        return result1;
	    }
	    // Drops the first six characters of the second line and keeps the rest as the token.
	    String ymsgr = resp_ymsgr.substring(6);

	    String t_URL1 = "https://login.yahoo.com/config/pwtoken_login?src=ymsgr&token=" + ymsgr;

	    URL t_objUrl = new URL(t_URL1);

	    // This connection is separate from the one https opens. getHeaderFields makes it send its
	    // own request to the same URL, and only its headers are read.
	    HttpsURLConnection connection = (HttpsURLConnection)
	    t_objUrl.openConnection();

	    connection.setRequestProperty("User-agent", "Mozilla/4.0");
        
	    result1 = https(t_URL1, EMPTY_REPLY_RETRIES);
	    String cookie_B;
	    try {
	    	// Takes the first Set-Cookie value up to its first space.
	    	cookie_B = connection.getHeaderFields().get("set-cookie").get(0).split(" ")[0];
	    } finally {
	    	connection.disconnect();
	    }
	    String resp_1 = result1[0];
	    String resp_crumb = result1[1];
	    String resp_Y_cookie = result1[2];
	    String resp_T_cookie = result1[3];
	    String resp_5 = result1[4];
	    // Fixed-length prefixes are cut from the crumb and cookie lines, then surrounding
	    // whitespace is trimmed.
	    String crumb= resp_crumb.substring(6).trim();
        String cookie_Y = resp_Y_cookie.substring(2).trim();
        String cookie_T = resp_T_cookie.substring(2).trim();        
        String crypt = (crumb+argChallenge);
            
        byte[] hash = md5(crypt);
        byte[] temp = com.raltelin.androidim.freelite.util.Base64.encode(hash);
            
        String response = new String(temp);
        // Swaps the Base64 characters that need escaping in URLs, so "ab+/c=" becomes "ab._c-".
        response = response.replace('+', '.').replace('/', '_').replace('=', '-');
            
	    result1[0] = cookie_B;
	    result1[1] = cookie_T;
	    result1[2] = cookie_Y;
	    result1[3] = response;
	    
	    return result1;
		
		
	}
	
	
	/**
	 * Hashes the string's bytes in the platform default charset.
	 */
	static byte[] md5(String s) throws NoSuchAlgorithmException {
		return md5(s.getBytes());
	}

	static byte[] md5(byte[] buff) throws NoSuchAlgorithmException {
		MessageDigest obj = MessageDigest.getInstance("MD5");
		return obj.digest(buff);
	}

	static byte[] md5Singleton(byte[] buff) throws NoSuchAlgorithmException {
		if (md5Obj == null) {
			md5Obj = MessageDigest.getInstance("MD5");
		}
		md5Obj.reset();
		return md5Obj.digest(buff);
	}
	
}
