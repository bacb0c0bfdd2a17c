/*
 * Turns chat text into styled Spannables for a TextView and converts text to and from XML-escaped
 * form. getInstance builds one shared object that fills the smiley table and keeps an application
 * Context, which each image span needs to load its drawable. Both parse methods set smiley spans
 * on the bare message first and only then insert prefixes at index 0, so the builder shifts those
 * spans right along with the text. The escape helpers are static and need no instance.
 */
package com.raltelin.androidim.freelite.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;

import com.raltelin.androidim.freelite.R;
import com.raltelin.androidim.freelite.protocol.ProtocolConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageUtil {
	static String angry_1 = "X-(";
	static String angry = "~x(";
	static String angry1 = "~x-(";			
	static String big_grin = ":-)";		  
	static String big_grin1 = ":)";
	static String embarrassed = ":\'(";
	static String questions = ":-/";
	static String sad = ":-(";
	static String sad1 = ":(";
	static String sunglass_on_smile = "B-)";
	static String sunglass_on_smile1 = "B)";
	static String smile = ":-D";
	static String smile1 = ":D";
	static String squiggle_mouth = ";-)";
	static String suprised = ":O";
	static String suprised1 = ":-O";
	static String tongue_out = ":P";
	static String tongue_out1 = ":-P";
	static String wink = ";)";

	/**
	 * Maps each smiley code to a drawable resource id, with some codes sharing one image, such as
	 * ':-)' and ':)'. Only the private constructor fills it, so it stays empty until getInstance
	 * has run.
	 */
	static HashMap<String, Integer> smiliesMap = new HashMap<String, Integer>(); 
	
	private static Context context;
	static MessageUtil messageUtil;
	
	private static ForegroundColorSpan redForeground = new ForegroundColorSpan(Color.RED);
	private static ForegroundColorSpan cyanForeground = new ForegroundColorSpan(Color.CYAN);
	private static ForegroundColorSpan ltGrayForeground = new ForegroundColorSpan(Color.LTGRAY);
	private static StyleSpan bold = new StyleSpan(Typeface.BOLD);
	
	
	private MessageUtil(Activity argActivity){		
		context = argActivity.getApplicationContext();
	 	smiliesMap.put(angry_1, R.drawable.angry_1_22x22);
	 	smiliesMap.put(angry, R.drawable.angry_22x22);
	 	smiliesMap.put(big_grin, R.drawable.big_grin_22x22);
	 	smiliesMap.put(big_grin1, R.drawable.big_grin_22x22);
	 	smiliesMap.put(embarrassed, R.drawable.embarrassed_22x22);
	 	smiliesMap.put(questions, R.drawable.qustions_22x22);
	 	smiliesMap.put(sad, R.drawable.sad_22x22);
	 	smiliesMap.put(sad1, R.drawable.sad_22x22);
	 	smiliesMap.put(sunglass_on_smile, R.drawable.sanglass_on_smile_22x22);
	 	smiliesMap.put(sunglass_on_smile1, R.drawable.sanglass_on_smile_22x22);
	 	smiliesMap.put(smile,R.drawable.smile_22x22);
	 	smiliesMap.put(smile1,R.drawable.smile_22x22);
	 	smiliesMap.put(squiggle_mouth,R.drawable.squiggle_mouth_22x22);
	 	smiliesMap.put(suprised,R.drawable.suprised_22x22);
	 	smiliesMap.put(suprised1,R.drawable.suprised_22x22);
	 	smiliesMap.put(tongue_out,R.drawable.tongue_out_22x22);
	 	smiliesMap.put(tongue_out1,R.drawable.tongue_out_22x22);
	 	smiliesMap.put(wink,R.drawable.wink_22x22);
	 	
	}
	
	/**
	 * Only the first caller's application context is kept. On later calls the argument is ignored.
	 */
	public static MessageUtil getInstance(Activity argActivity){
		if( messageUtil == null)
			messageUtil = new MessageUtil(argActivity);
		
		return messageUtil;
	}

	
	
	/**
	 * Builds a live-chat line: '\r' becomes '\n', '<ding>' becomes 'BUZZ!!!' when argService is 1,
	 * smiley codes show as images, and a bold sender prefix goes in front. A null message counts
	 * as empty, and argContact must be non-null when argIsUser is not 1.
	 */
	public Spannable parseMessageForTextView(String argUser,String argContact, String argMsg , byte argIsUser , int argService){
		String msg = null;
		if( argMsg == null)
			msg = "";
		else
			msg = argMsg;
		msg = msg.replaceAll("[\r]", "\n");
		if( argService == 1 )
			msg = msg.replaceAll("<ding>", "BUZZ!!!");
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(msg);
	
		// The regex only gates the scan: every key in smiliesMap matches smiliespattern, so when
		// find() fails no key can be present.
		Matcher matcher = smiliespattern.matcher(msg);
		int idx1 =-1,idx2=-1;
		
		if (matcher.find()) { 
			 Iterator<String> iterator = smiliesMap.keySet().iterator();
			 while (iterator.hasNext()) {
				String key = (String) iterator.next();
			 	// indexOf is exact and case-sensitive, and each search resumes after the last hit,
			 	// so ':):)' gets spans at [0,2) and [2,4).
			 	idx1 =  msg.indexOf(key);
			 	while (idx1 > -1){
			 		idx2 = idx1 + key.length();
			 		SmileyImageSpan span = new SmileyImageSpan(context, smiliesMap.get(key));
			 		ssb.setSpan(span,idx1, idx2,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			 		idx1 =  msg.indexOf(key,idx2);
			 	}
			 	
			 }
		}
		
		if( argIsUser == 1 ){
			// Inserting at 0 moves every smiley span right by the prefix length. Red and bold both
			// end at index 4 of the prefix.
			ssb.insert(0, ProtocolConstants.DefaultGroupsMessages.CHAT_SCREEN_USERNAME + " : ");
			ssb.setSpan(redForeground, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	
			idx2 = 4;
		}
		else {
			ssb.insert(0, argContact + " : ");
			// Bold covers the name plus ' :'. For 'bob' the prefix is 'bob : ', idx2 is 5 and bold
			// covers 'bob :'.
			idx2 = argContact.length() + 2;
		}
		ssb.setSpan(bold, 0, idx2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		 
		return ssb;
	}
	
	/**
	 * Same layout as parseMessageForTextView, but for stored history. Here '\r' is kept, every key
	 * is searched without the regex gate, and the user prefix gets no bold. Another sender's name
	 * is cyan, and a light-gray time prefix goes first.
	 */
	public Spannable parseArchiveForTextView(String argTime ,String argUser,String argContact, String argMsg , byte argIsUser ,int argService){
	
		String msg = null;
		if( argMsg == null)
			msg = "";
		else
			msg = argMsg;
			
		if( argService == 1 )
			msg = msg.replaceAll("<ding>", "BUZZ!!!");
		
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(msg);
	
		int idx1 =-1,idx2=-1;
		Iterator<String> iterator = smiliesMap.keySet().iterator();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
		 	idx1 =  msg.indexOf(key);
		 	while (idx1 > -1){
		 		idx2 = idx1 + key.length();
		 		SmileyImageSpan span = new SmileyImageSpan(context, smiliesMap.get(key));
		 		ssb.setSpan(span,idx1, idx2,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		 		idx1 =  msg.indexOf(key,idx2);
		 	}			 	
		 }
		 
		
		if( argIsUser ==1 ){
			ssb.insert(0, ProtocolConstants.DefaultGroupsMessages.CHAT_SCREEN_USERNAME + " : ");
			ssb.setSpan(redForeground, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			idx2 = 4;
		}
		else {
			ssb.insert(0, argContact + " : ");
			idx2 = argContact.length() + 2;
			ssb.setSpan(cyanForeground, 0, idx2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Inserted last, so the time lands before the name and shifts all earlier spans. For
		// '12:30' the prefix is '12:30 - ' and gray covers '12:30 -'.
		ssb.insert(0, argTime + " - ");
		idx2 = argTime.length() + 2;
		ssb.setSpan(ltGrayForeground, 0, idx2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return ssb;
	}
	
	/**
	 * Ignoring case, this matches an optional '~', one of ':;xb', an optional ''' or '-', then one
	 * of '()/dpo'. ':-)', 'B)' and '~x(' all match, while the exact codes still come from
	 * smiliesMap.
	 */
	static Pattern smiliespattern = Pattern.compile("~?[:;xb]['-]?[()/dpo]",Pattern.CASE_INSENSITIVE);	

   /**
    * argMsg must be non-null. Handling '&' first turns 'a<b' into 'a&lt;b'. If '&' were handled
    * last, the '&' of '&lt;' would be escaped again, giving 'a&amp;lt;b'.
    */
   public static String replaceSpecialChars(String argMsg) {
 	 //Important to replace & first
 	 return  argMsg.replaceAll("[&]", "&amp;").replaceAll("[<]", "&lt;").replaceAll("[>]", "&gt;").replaceAll("[\"]", "&quot;").replaceAll("[\']", "&apos;");
   }
   
   
   /**
    * This unescapes in a single pass, so "&amp;lt;" becomes "&lt;", not "<". Null or empty input
    * is returned unchanged.
    */
   public static String unescapeXmlText(String input) {
       if (input == null || input.length() == 0) {
           return input;
       }
       StringBuffer result = new StringBuffer();
       int i = 0;       while (i < input.length()) {
           if (input.charAt(i) != '&') {
               result.append(input.charAt(i));
               i++;
               continue;
           }
           
           int start = i;
           i++;
           // A trailing '&' is copied as is and the loop ends.
           if (i == input.length()) {
           	result.append(input.charAt(i-1));
           	break;
           }
           // Find ;
           while (input.charAt(i) != ';') {
               i++;
               if (i == input.length()) {
                   i = start;
                   break;
               }
           }
           // The reference runs from '&' through the next ';' anywhere later, so in 'a & b; c' the
           // unknown '& b;' is copied unchanged. With no ';' left, i went back to start, so the
           // reference is just '&' and scanning resumes after it.
           String escape_reference = input.substring(start, i + 1);
           if (escape_reference.equals("&lt;")) {
               result.append('<');
           } else if (escape_reference.equals("&gt;")) {
               result.append('>');
           } else if (escape_reference.equals("&apos;")) {
               result.append('\'');
           } else if (escape_reference.equals("&quot;")) {
               result.append('"');
           } else if (escape_reference.equals("&amp;")) {
               result.append('&');
           }else if (escape_reference.equals("&#xD;")) {
           	result.append(" &#xD;");
           }else if (escape_reference.equals("&#x9;")) {
        	   result.append("      ");
           }
           else if (escape_reference.equals("&#xA;")) {
        	   result.append("");
           }	           
           else {
               // Unknown references such as "&nbsp;" are copied through with their ';'.
               result.append(escape_reference);
           }
           i++;
       }
       return result.toString();
   }
   
   public static String escapeXmlText(String texto){

   		if( texto == null || texto.equals(""))
   			return texto;
   		
       StringBuffer conversor = new StringBuffer(texto);
       int i;
       char car;
       // Each entity is inserted at i, so the next i++ steps past its '&'. Its letters and ';'
       // match no case, so nothing is escaped twice. For example, "a<b" becomes "a&lt;b".
       for (i = 0; i < conversor.length(); i++){
           car = conversor.charAt(i);
           switch (car){
           case '\'':
               conversor.deleteCharAt(i);
               conversor.insert(i,"&apos;");
               break;
           case '\"':
               conversor.deleteCharAt(i);
               conversor.insert(i,"&quot;");
               break;
           case '<':
               conversor.deleteCharAt(i);
               conversor.insert(i,"&lt;");
               break;
           case '>':
               conversor.deleteCharAt(i);
               conversor.insert(i,"&gt;");
               break;
           case '&':
               conversor.deleteCharAt(i);
               conversor.insert(i,"&amp;");
               break;
           // Code points 8232 and 8233 each become one '\n', so the length and the loop index stay
           // in step.
           case  8232:
               conversor.deleteCharAt(i);
               conversor.insert(i,"\n");
               break;
           case  8233:
               conversor.deleteCharAt(i);
               conversor.insert(i,"\n");
               break;       
           }
       }
       return conversor.toString();
   }
   
   
   /**
    * An inner class, so each span needs a MessageUtil instance. The parse methods supply it
    * through their implicit this.
    */
   class SmileyImageSpan extends ImageSpan {
	    int id;
	    Context context;
	    /**
	     * Sets unique id to each span, at the moment not used
	     * @param ctx
	     * @param argResourceId
	     */
	    public SmileyImageSpan(Context ctx, int argResourceId) {
	      super(ctx, argResourceId);
	      id = argResourceId;
	      context = ctx;
	    }

	    @Override
	    public Drawable getDrawable() {
		   
	      return super.getDrawable();

	    }
   }
	
		
		
}
