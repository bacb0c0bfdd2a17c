/*
 * Decodes an apps reply: field 1 is parsed into a nested App and field 2 into an Integer count.
 */
package com.galrilor.license.api.model;

import com.galrilor.protobuf.CodedInputStream;

import java.util.SortedMap;
import java.util.TreeMap;

public class AppsResponse extends ProtoBufBase {

  public AppsResponse(CodedInputStream cis) {
    super(cis);
  }

  @Override
  public SortedMap<Integer, ProtoBufMapping> calculateMappings() {
    SortedMap<Integer, ProtoBufMapping> lRet = new TreeMap<Integer, ProtoBufBase.ProtoBufMapping>();
    
    // Repeated field 1 entries overwrite one another in the value map, so getApp returns the last
    // app read.
    lRet.put(Integer.valueOf(1), 
        new ProtoBufMapping(1,"app",PROTOBUFTYPE.LENGTHDELIM_EMBEDDED_MSG,App.class));
    lRet.put(Integer.valueOf(2), 
        new ProtoBufMapping(2,"entriesCount",PROTOBUFTYPE.VARINT,null));
    
    return lRet;
  }

  /**
   * Throws NullPointerException if field 2 was never read.
   */
  public int getEntriesCount() {
    return ((Integer)super.mIdMappedValues.get(2)).intValue();
  }
  
  public App getApp() {
    return (App) super.mIdMappedValues.get(1);
  }
}
