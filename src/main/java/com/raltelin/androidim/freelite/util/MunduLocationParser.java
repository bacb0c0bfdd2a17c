/*
 * Reads a location XML message with a pull parser, taking the type attribute of the root element
 * and a latitude and longitude from the la and lo elements. Each coordinate is accepted either as
 * decimal text or as three d, m and s attributes combined into decimal degrees. A parser keeps its
 * values between calls, so a parse that misses an element leaves the earlier value in place.
 * Results come out as integer microdegrees.
 */
package com.raltelin.androidim.freelite.util;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MunduLocationParser {
	
	public static final String GET = "get";
	public static final String RESULT = "result";
	
	/**
	 * One factory is shared by every parser instance.
	 */
	private static XmlPullParserFactory factory = null;
	
	static{
		try {
			factory = XmlPullParserFactory.newInstance();
		} catch (Exception e) {
		}
	}
	
	private final XmlPullParser xpp ; 
	private String type;
	private double latitude = 0f , longitude = 0f;
	private boolean log = false;
	
	public MunduLocationParser() throws Exception{
		xpp = factory.newPullParser();
	}
	
	private void log(String argString){
		if(log) System.out.println(argString);
	}
	
	private int laDeg, laMin;
	private double laSec;
	
	private int loDeg, loMin;
	private double loSec;
	
	public void parse(String argData){
		
		try{
			xpp.setInput(new StringReader(argData));
			// Moves past the start of the document to the first real event.
			xpp.next();
	
			int eventType = xpp.getEventType();
			
			int ctr = 0;
			
			do {
				if(eventType == XmlPullParser.END_DOCUMENT)
					break;
				
				if (eventType == XmlPullParser.START_TAG) {
						
					log("MunduLocationParser-parse() TAG : " + xpp.getName());
					
					if( "mundu".equals(xpp.getName())){
						
						type = xpp.getAttributeValue(null, "type");
					}
					else if( "la".equals(xpp.getName())){
									
						int count = xpp.getAttributeCount();
						if( count == 0){
							// Steps to the text node, whose content must be a plain number such as
							// '19.5'.
							xpp.next();
							latitude = Double.parseDouble(xpp.getText());
						}
						else if( count == 3){
							for (int i = 0; i < count; i++) {
								String key = xpp.getAttributeName(i);
								String value = xpp.getAttributeValue(i);
								
								if( "d".equals(key) ){
									laDeg = Integer.parseInt(value);
									log("laDeg : " + laDeg);
								}
								else if( "m".equals(key)){
									laMin = Integer.parseInt(value);
									log("laMin : " + laMin);
								}
								else if( "s".equals(key)){
									laSec = Double.parseDouble(value);
									log("laSec : " + laSec);
								}
							}
							// For d=19, m=30, s=36 this gives 19 + 0.5 + 0.01 = 19.51. Attribute
							// counts other than 0 or 3 leave latitude unchanged.
							latitude = laDeg + (laMin / 60.0) + (laSec/(60*60.0));
						}
					}
					else if( "lo".equals(xpp.getName())){
						
						int count = xpp.getAttributeCount();
						if( count == 0){
							xpp.next();
							longitude = Double.parseDouble(xpp.getText());
					
						}
						else if( count ==3){
							for (int i = 0; i < count; i++) {
								String key = xpp.getAttributeName(i);
								String value = xpp.getAttributeValue(i);
								if( "d".equals(key) ){
									loDeg = Integer.parseInt(value);
									log("loDeg : " + loDeg);
								}
								else if( "m".equals(key)){
									loMin = Integer.parseInt(value);
									log("loMin : " + loMin);
								}
								else if( "s".equals(key)){
									loSec = Double.parseDouble(value);
									log("loSec : " + loSec);
								}
							}
						
							longitude = loDeg + (loMin / 60.0) + (loSec/(60*60.0));
						}
					}
				}
										
				eventType = xpp.next();
				ctr++;				
			}while( ctr <= 10);// assumes tag will be with starting 10 elements
		}catch(Exception e){
			// Errors such as non-numeric text are printed and not rethrown. Fields set before the
			// failure keep their new values.
			e.printStackTrace();
		}		
	}
	
	public String getType(){
		return type;
	}
	
	public int getLatitude(){
		// Scales degrees by a million and truncates toward zero, so 19.5 returns 19500000.
		return (int)(latitude * 1E6);
	}

	public int getLongitude(){
		return (int)(longitude * 1E6);
	}
}
