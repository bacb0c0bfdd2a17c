/*
 * Describes an outgoing apps query. A caller builds it with the no-argument constructor, fills
 * fields through the setters, and ProtoBufBase.toBytes then writes the stored fields in ascending
 * field-number order. Fields that have neither a value nor a default are left out of the encoding.
 */
package com.galrilor.license.api.model;

import com.galrilor.protobuf.CodedInputStream;

import java.util.SortedMap;
import java.util.TreeMap;

public class AppsRequest extends ProtoBufBase {

  public AppsRequest() {
    super();
  }

  public AppsRequest(CodedInputStream cis) {
    super(cis);
  }

  @Override
  public SortedMap<Integer, ProtoBufMapping> calculateMappings() {
    SortedMap<Integer, ProtoBufMapping> lRet = new TreeMap<Integer, ProtoBufBase.ProtoBufMapping>();
    
    lRet.put(Integer.valueOf(1), 
        new ProtoBufMapping(1,"appType",PROTOBUFTYPE.VARINT,null));
    lRet.put(Integer.valueOf(2), 
        new ProtoBufMapping(2,"query",PROTOBUFTYPE.LENGTHDELIM_STRING,null));
    lRet.put(Integer.valueOf(3), 
        new ProtoBufMapping(3,"categoryId",PROTOBUFTYPE.LENGTHDELIM_STRING,null));
    lRet.put(Integer.valueOf(4), 
        new ProtoBufMapping(4,"appId",PROTOBUFTYPE.LENGTHDELIM_STRING,null));
    lRet.put(Integer.valueOf(6), 
        new ProtoBufMapping(6,"withExtendedInfo",PROTOBUFTYPE.VARINT,null));
    // Fields 7 to 10 use the required-flag constructor, which sets no default, so each is written
    // only once a value has been stored for it.
    lRet.put(Integer.valueOf(7), 
        new ProtoBufMapping(7,"orderType",PROTOBUFTYPE.VARINT,false));
    lRet.put(Integer.valueOf(8), 
        new ProtoBufMapping(8,"startIndex",PROTOBUFTYPE.VARINT,false));
    lRet.put(Integer.valueOf(9), 
        new ProtoBufMapping(9,"entriesCount",PROTOBUFTYPE.VARINT,false));
    lRet.put(Integer.valueOf(10), 
        new ProtoBufMapping(10,"viewType",PROTOBUFTYPE.VARINT,false));
    
    return lRet;
  }
  
  /**
   * Each setter stores by field number, and storeValue throws NoSuchElementException for a number
   * missing from the mapping table.
   */
  public void setQuery(String query) {
    storeValue(2,query);
  }
  
  /**
   * The int is boxed to an Integer, which is the type toBytes casts to when it writes a VARINT
   * field.
   */
  public void setWithExtendedInfo(int bool) {
    storeValue(6,bool);
  }
  
  public void setStartIndex(int start) {
    storeValue(8,start);
  }
  
  public void setEntriesCount(int count) {
    storeValue(9,count);
  }
  

}
