/*
 * Tracks the device location through at most one registered listener and formats the latest fix as
 * an XML location message. init registers the listener only when the location-sharing preference
 * is on and an enabled provider fits the criteria. stopLocationUpdates undoes that, so a later
 * init can register again. init and the listener both write the static location field, which
 * getLocationMessage reads without a null check, so a fix must exist first. A static flag makes
 * successive messages alternate between decimal and degree-minute-second coordinates.
 */
package com.raltelin.androidim.freelite.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.raltelin.androidim.freelite.R;

public class MunduLocationLocator {

	/**
	 * Shared by both message builders, and each call flips it. A call to getLocationMessage1
	 * therefore also changes the format getLocationMessage picks next.
	 */
	static boolean flag = false; 
	private static Context context;
	private static MunduLocationListener locationListener;
	private static LocationManager lm;
	public static Location location;
	private static long time = 5*60*1000; // five minutes
	private static float distance = 500; // meters
	
	public static void init(Context applicationContext){
		
		if( locationListener != null ){
			Log.d("MunduLocationLocator-init()","LOCATION Listener is already initialised , so return");
			return;
		}
		
		// The context and LocationManager are kept from the first call that reaches here. Later
		// contexts are ignored.
		if( lm == null ){
			context = applicationContext;
			lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// Sharing is off unless the preference has been set, and then nothing is registered.
		boolean isLocationOn = settings.getBoolean(context.getString(R.string.send_my_location), false);
		if( !isLocationOn )	return;
		
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(false);
		criteria.setCostAllowed(true);
		// Passing true limits the choice to enabled providers. A null result means none qualifies.
		String provider = lm.getBestProvider(criteria, true);
		Log.d("MunduLocationLocator-init()","LOCATION bestProvider : " + provider);
		if( provider != null){
			// The listener is an inner class and needs an outer instance. It is assigned only
			// once registered, so with no provider enabled a later init tries again.
			locationListener = new MunduLocationLocator().new MunduLocationListener();
			// Seeds location from the last fix, which may be null until an update arrives.
			location = lm.getLastKnownLocation(provider);
			lm.requestLocationUpdates(provider, time, distance, locationListener);
		}
	}
	
	public static void stopLocationUpdates(){
		
		if( locationListener != null){
			lm.removeUpdates(locationListener);
			// Cleared so that the next init registers a new listener.
			locationListener = null;
		}
	}
	
	
	
	public static String getLocationMessage1(){
		
		flag = !flag;
		if( flag)
			return "<mundu ver='1.0' deviceid='2.0' type='result'><loc rc='1'><la d='19' m='7' s='37.124374'/><lo d='72' m='52' s='31.116'/><alt></alt><info></info></loc></mundu>";
		else
			return "<mundu ver='1.0' deviceid='1.0' type='result'><loc rc='1'><la d='19' m='7' s='37.27286338806152'/><lo d='72' m='52' s='30.760459899902344'/><alt></alt><info></info></loc></mundu>";
	}

	public static String getLocationMessage(){
		
		StringBuilder buffer = new StringBuilder();
		buffer.append("<mundu ver='1.0' deviceid='1.0' type='result'><loc rc='1'>");
				
		// When flag is true the coordinates go out as decimal text, otherwise as d, m and s
		// attributes. These are the two forms MunduLocationParser accepts.
		if( flag){
			buffer.append("<la>");
			buffer.append(location.getLatitude());
			buffer.append("</la>");			
			buffer.append("<lo>");
			buffer.append(location
					.getLongitude());
			buffer.append("</lo>");			
			buffer.append("</loc></mundu>");
			
		}else{
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			
			// Casting truncates toward zero, so the sign carries into each part. 19.5 gives d=19,
			// m=30, s=0, and -19.5 gives d=-19, m=-30.
			int laDeg = (int) latitude;
			double rem = latitude - (laDeg*1.0f);
	
			rem = rem*60.0f;			
			int laMin = (int) rem;
			rem = rem - (laMin*1.0f);
			double laSec = rem*60.0f;
			
			int loDeg = (int) longitude;
			rem = longitude - (loDeg*1.0f);
			rem = rem*60.0f;			
			int loMin = (int) rem;
			rem = rem - (loMin*1.0f);
			double loSec = rem*60.0f;
			
			buffer.append("<la d='");
			buffer.append(laDeg);
			buffer.append("' m='");
			buffer.append(laMin);
			buffer.append("' s='");
			buffer.append(laSec);
			buffer.append("'/>");

			buffer.append("<lo d='");
			buffer.append(loDeg);
			buffer.append("' m='");
			buffer.append(loMin);
			buffer.append("' s='");
			buffer.append(loSec);
			buffer.append("'/>");

			buffer.append("<alt></alt><info></info></loc></mundu>");					
		}
		
		// Flipped after building. With flag starting false, the first call sends
		// degrees-minutes-seconds and the next sends decimals.
		flag = !flag;
		
		String toSend = buffer.toString();
		LogWriter.info("SENDING LOC : " + toSend);
		Log.d("MunduLocationLocator-getLocationMessage()","SENDING LOC : " + toSend);
		return toSend;
	}
		
	class MunduLocationListener implements LocationListener{

		@Override
		public void onLocationChanged(Location argLoc) {
			
			if( argLoc != null){
				
				location = argLoc;
				Log.d("MunduLocationListener-onLocationChanged()","[Provider]"+location.getProvider()+
						" [Lat]"+location.getLatitude()+" [Lng]"+location.getLongitude()+" [Time]"+location.getTime()+
						" [Alt]"+location.getAltitude()+" [Bearing]"+location.getBearing());
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		
	}
}
