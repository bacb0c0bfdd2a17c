/*
 * Decodes a top-level reply whose apps response, field 3, sits inside group 1. Because parse
 * ignores group tags, field 3 is read as if it were a direct field of this message.
 */
package com.galrilor.license.api.model;

import com.galrilor.protobuf.CodedInputStream;

import java.util.SortedMap;
import java.util.TreeMap;

public class Response extends ProtoBufBase {

  public Response(CodedInputStream cis) {
    super(cis);
  }

  @Override
  public SortedMap<Integer, ProtoBufMapping> calculateMappings() {
    SortedMap<Integer, ProtoBufMapping> lRet = new TreeMap<Integer, ProtoBufBase.ProtoBufMapping>();
    
    lRet.put(Integer.valueOf(1), 
        new ProtoBufMapping(1,"responseGroup",PROTOBUFTYPE.START_GROUP,null));

    lRet.put(Integer.valueOf(3), 
        new ProtoBufMapping(3,"appsResponse",PROTOBUFTYPE.LENGTHDELIM_EMBEDDED_MSG,AppsResponse.class));

    return lRet;
  }
  
  /**
   * Returns null when field 3 was absent.
   */
  public AppsResponse getAppsResponse() {
    return (AppsResponse) mIdMappedValues.get(Integer.valueOf(3));
  }
}
