/*
 * Holds one decoded app entry. parse fills a map keyed by field number from the stream, and each
 * getter reads and casts one entry from that map, so getters return meaningful values only after
 * parse has run. The only constructor takes a stream, so instances come from decoding, as when
 * AppsResponse builds one through reflection for its embedded field 1.
 */
package com.galrilor.license.api.model;

import com.galrilor.protobuf.CodedInputStream;

import java.util.SortedMap;
import java.util.TreeMap;

public class App extends ProtoBufBase {


  public App(CodedInputStream cis) {
    super(cis);
  }

  @Override
  public SortedMap<Integer, ProtoBufMapping> calculateMappings() {
    SortedMap<Integer, ProtoBufMapping> lRet = new TreeMap<Integer, ProtoBufBase.ProtoBufMapping>();
    
    lRet.put(Integer.valueOf(1), 
        new ProtoBufMapping(1,"id",PROTOBUFTYPE.LENGTHDELIM_STRING,null));
    lRet.put(Integer.valueOf(2), 
        new ProtoBufMapping(2,"title",PROTOBUFTYPE.LENGTHDELIM_STRING,null));
    lRet.put(Integer.valueOf(3), 
        new ProtoBufMapping(3,"appType",PROTOBUFTYPE.VARINT,null));
    lRet.put(Integer.valueOf(12), 
        new ProtoBufMapping(12,"extendedInfo",PROTOBUFTYPE.START_GROUP,null));
    // Fields 22 and 24 are read at this level whether or not they arrive inside group 12, because
    // parse ignores group tags.
    lRet.put(Integer.valueOf(22), 
        new ProtoBufMapping(22,"creatorId",PROTOBUFTYPE.LENGTHDELIM_STRING,null));
    lRet.put(Integer.valueOf(24), 
        new ProtoBufMapping(24,"packageName",PROTOBUFTYPE.LENGTHDELIM_STRING,null));
    lRet.put(Integer.valueOf(34), 
        new ProtoBufMapping(34,"purchased",PROTOBUFTYPE.VARINT,null));

    
    return lRet;
  }

  public String getId() {
    return (String) mIdMappedValues.get(Integer.valueOf(1));
  }
  
  public String getTitle() {
    return (String) mIdMappedValues.get(Integer.valueOf(2));
  }
  
  /**
   * Unboxing throws NullPointerException when field 3 was absent from the parsed data.
   */
  public int getAppType() {
    return ((Integer) mIdMappedValues.get(Integer.valueOf(3))).intValue();
  }
  
  public String getCreatorId() {
    return (String) mIdMappedValues.get(Integer.valueOf(22));
  }
  
  public String getPackageName() {
    return (String) mIdMappedValues.get(Integer.valueOf(24));
  }
  
  /**
   * Presence alone decides the result: a field 34 value of 0 still yields true, and absence yields
   * false.
   */
  public boolean isPurchased() {
    boolean lRet = false;
    if(((Integer) mIdMappedValues.get(Integer.valueOf(34))) != null)
      lRet = true;
    
    return lRet;
  }
}
