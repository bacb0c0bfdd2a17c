/*
 * Holds one parsed XML element as a tree of tag name, namespace, attributes, text and child
 * elements grouped by tag name. Parsers fill it through the setters and addChildStanza. Session
 * code reads it through the lookup methods and through toString, which rebuilds markup from the
 * stored parts.
 */
package com.raltelin.androidim.freelite.protocol.xmpp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This object represents the XMPP stanza which is
 * a generic structure for describing components 
 * of xml elements and attributes
 * 
 */
public class Stanza {

	private String nameSpace = "";
	private String tagName = "";
	private HashMap<String,String> attribute = new HashMap<String,String>();
	/**
	 * Children keyed by tag name, each list kept in the order added.
	 */
	private HashMap<String ,ArrayList<Stanza>> childStanza = new HashMap<String,ArrayList<Stanza>>();
	private String text= "";
	private boolean isEmptyElementTag = false;
	
	public Stanza(String argTagName, boolean argIsEmptyElementTag){
		
		tagName = argTagName;
		isEmptyElementTag = argIsEmptyElementTag;
	}
	
	public void setNameSpace(String argNameSpace){
		nameSpace = argNameSpace;
	}
	
	public String getNameSpace(){
		return nameSpace;
	}
    
	public String getTagName(){
		return tagName;
	}
    
	public void setText(String argText){
		text = argText;
	}
    
	public String getText(){
		return text;
	}
    
	public void addAttribute(String argAttributeName, String argAttributeValue){
		attribute.put(argAttributeName, argAttributeValue);
	}
	
	public String getAttributeValue(String argKey){
		return attribute.get(argKey);
	}
    
	public Set<Map.Entry<String,String>> getAllAttribute(String argKey){
		return attribute.entrySet();
	}
	
	/**
	 * The list for a tag is created on first use, so repeated tags append to the same list.
	 */
	public void addChildStanza(Stanza argStanza){
		
		String tagName = argStanza.getTagName();
		
		ArrayList<Stanza> childStanzaList = childStanza.get(tagName);
		
		if(childStanzaList==null){
			
			childStanzaList = new ArrayList<Stanza>();
			childStanza.put(tagName,childStanzaList);
		}
		childStanzaList.add(argStanza);
	}
    
	public ArrayList<Stanza> getChildStanzaList(String argTag){
		return childStanza.get(argTag);
	}
	
	public Stanza getFirstChildStanza(String argTag){
		
		Stanza stanza=null;
		try{
			// A missing tag makes get return null and this call throw; the catch turns that into a
			// null result, so callers test for null.
			stanza = childStanza.get(argTag).get(0);
		}catch (Exception ex){
			
		}
		return stanza;
	}
    
	public ArrayList<Stanza> getAllChildStanza(){
		
		ArrayList<Stanza> stanzaList = new ArrayList<Stanza>();
		
		for(ArrayList<Stanza> childStanzaList : childStanza.values()){
			
			stanzaList.addAll(childStanzaList);
		}
		return stanzaList;
	}
    
	/**
	 * Attribute values are written unescaped inside single quotes, and children come out grouped
	 * by tag in HashMap order, so the output need not match the received order. An empty-element
	 * tag ends with /> and drops text and children.
	 */
	public String toString(){
		
		StringBuilder buffer = new StringBuilder();
		
		buffer.append("<" + tagName);
		
		for(String strAttribute : attribute.keySet()){
			
			buffer.append(" " + strAttribute+"='" + attribute.get(strAttribute)+"'");
		}
		
		if(!isEmptyElementTag){
			
			buffer.append(">");
			
			if(text!=null){
				buffer.append(text);
			}
			for(Stanza stanza : getAllChildStanza()){
				
				buffer.append(stanza.toString());
			}
			buffer.append("</"+tagName+">");
			return buffer.toString();
		}
		buffer.append("/>");
		return buffer.toString();
	}
}
