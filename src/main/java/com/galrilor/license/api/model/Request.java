/*
 * Builds or decodes a top-level request with a context in field 1 and an apps query in field 4.
 * Field 4 is listed as subordinate to group 2, so toBytes places it between that group's start and
 * end tags.
 */
package com.galrilor.license.api.model;

import com.galrilor.protobuf.CodedInputStream;

import java.util.SortedMap;
import java.util.TreeMap;

public class Request extends ProtoBufBase {

  public Request() {
    super();
  }

  public Request(CodedInputStream cis) {
    super(cis);
  }

  @Override
  public SortedMap<Integer, ProtoBufMapping> calculateMappings() {
    SortedMap<Integer, ProtoBufMapping> lRet = new TreeMap<Integer, ProtoBufBase.ProtoBufMapping>();
    
    lRet.put(Integer.valueOf(1), 
        new ProtoBufMapping(1,"context",PROTOBUFTYPE.LENGTHDELIM_EMBEDDED_MSG,RequestContext.class));

    ProtoBufMapping lAppsRequestMapping = 
      new ProtoBufMapping(4,"appsRequest",PROTOBUFTYPE.LENGTHDELIM_EMBEDDED_MSG,AppsRequest.class);
    
    lRet.put(Integer.valueOf(4), lAppsRequestMapping);
    
    ProtoBufMapping lRequestGroupMapping = 
      new ProtoBufMapping(2,"requestGroup",PROTOBUFTYPE.START_GROUP,null);
    
    lRequestGroupMapping.addSubordinteMapping(lAppsRequestMapping);
    
    // The sorted map keys by field number, so group 2 is encoded between fields 1 and 4 whatever
    // the order of insertion.
    lRet.put(Integer.valueOf(2),lRequestGroupMapping);
    
    return lRet;
  }
  
  public RequestContext getRequestContext() {
    return (RequestContext) mIdMappedValues.get(Integer.valueOf(1));
  }
  
  public void setRequestContext(RequestContext context) {
    // Stores through the mapping object rather than by number, so no NoSuchElementException check
    // runs; field 1 is always present in this table.
    storeValue(mMappings.get(1),context);
  }
  
  public AppsRequest getAppsRequest() {
    return (AppsRequest) mIdMappedValues.get(Integer.valueOf(4));
  }
  
  public void setAppsRequest(AppsRequest request) {
    storeValue(mMappings.get(4),request);
  }
}
