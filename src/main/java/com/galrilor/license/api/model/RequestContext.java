/*
 * Carries the context of a request as eleven string and VARINT fields. They are set through
 * per-field setters and written by toBytes in ascending field-number order.
 */
package com.galrilor.license.api.model;

import com.galrilor.protobuf.CodedInputStream;

import java.util.SortedMap;
import java.util.TreeMap;

public class RequestContext extends ProtoBufBase {

  public RequestContext() {
    super();
  }

  public RequestContext(CodedInputStream cis) {
    super(cis);
  }

  @Override
  public SortedMap<Integer, ProtoBufMapping> calculateMappings() {
    SortedMap<Integer, ProtoBufMapping> lRet = new TreeMap<Integer, ProtoBufBase.ProtoBufMapping>();
    
    // The boolean constructor sets only the required flag, and these string fields get no default,
    // so an unset one is left out of the encoding.
    lRet.put(Integer.valueOf(1), 
        new ProtoBufMapping(1,"authSubToken",PROTOBUFTYPE.LENGTHDELIM_STRING,true));
    // Fields 2 and 3 carry defaults, so toBytes writes 0 and 1002 for them even when no setter was
    // called.
    lRet.put(Integer.valueOf(2), 
        new ProtoBufMapping(2,"unknown1",PROTOBUFTYPE.VARINT,Integer.valueOf(0),true));
    lRet.put(Integer.valueOf(3), 
        new ProtoBufMapping(3,"version",PROTOBUFTYPE.VARINT,Integer.valueOf(1002),true));
    lRet.put(Integer.valueOf(4), 
        new ProtoBufMapping(4,"androidId",PROTOBUFTYPE.LENGTHDELIM_STRING,true));
    lRet.put(Integer.valueOf(5), 
        new ProtoBufMapping(5,"deviceAndSdkVersion",PROTOBUFTYPE.LENGTHDELIM_STRING,false));
    lRet.put(Integer.valueOf(6), 
        new ProtoBufMapping(6,"userLanguage",PROTOBUFTYPE.LENGTHDELIM_STRING,false));
    lRet.put(Integer.valueOf(7), 
        new ProtoBufMapping(7,"userCountry",PROTOBUFTYPE.LENGTHDELIM_STRING,false));
    lRet.put(Integer.valueOf(8), 
        new ProtoBufMapping(8,"operatorAlpha",PROTOBUFTYPE.LENGTHDELIM_STRING,false));
    lRet.put(Integer.valueOf(9), 
        new ProtoBufMapping(9,"simOperatorAlpha",PROTOBUFTYPE.LENGTHDELIM_STRING,false));
    lRet.put(Integer.valueOf(10), 
        new ProtoBufMapping(10,"operatorNumeric",PROTOBUFTYPE.LENGTHDELIM_STRING,false));
    lRet.put(Integer.valueOf(11), 
        new ProtoBufMapping(11,"simOperatorNumeric",PROTOBUFTYPE.LENGTHDELIM_STRING,false));
    
    return lRet;
  }
  
  /**
   * Stores by field number; field 1 is always in the table built by the constructor.
   */
  public void setAuthSubToken(String str) {
    storeValue(1, str);
  }
  
  /**
   * Returns null until field 1 has been set or parsed.
   */
  public String getAuthSubToken() {
    return (String) mIdMappedValues.get(Integer.valueOf(1));
  }
  
  public void setUnknown1(int value) {
    storeValue(2, Integer.valueOf(0));
  }
  
  public void setVersion(int value) {
    storeValue(3, Integer.valueOf(1002));
  }
  
  /**
   * A null argument is stored as is and then treated as unset by toBytes, because field 4 has no
   * default.
   */
  public void setAndroidId(String id) {
    storeValue(4, id);
  }
  
  public void setDeviceAndSdkVersion(String version) {
    storeValue(5, version);
  }
  
  public void setUserLanguage(String lang) {
    storeValue(6, lang);
  }
  
  public void setUserCountry(String country) {
    storeValue(7, country);
  }
  
  public void setOperatorAlpha(String opAlpha) {
    storeValue(8, opAlpha);
  }
  
  public void setSimOperatorAlpha(String simOpAlpha) {
    storeValue(9, simOpAlpha);
  }
  
  public void setOperatorNumeric(String opNum) {
    storeValue(10, opNum);
  }
  
  public void setSimOperatorNumeric(String simOpNum) {
    storeValue(11, simOpNum);
  }
}
