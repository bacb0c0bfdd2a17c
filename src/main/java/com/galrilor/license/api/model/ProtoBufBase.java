/*
 * Maps protobuf fields onto Java values in both directions. Each subclass supplies
 * calculateMappings, a table sorted by field number that gives each field's name and kind. parse
 * reads tags, looks up each field number in that table, and stores the decoded value by number and
 * by name, recursing through reflection for embedded messages. toBytes walks the same table in
 * ascending order and writes each stored value or default, placing subordinate fields between
 * start and end group tags.
 */
package com.galrilor.license.api.model;

import com.galrilor.license.Base64Coder;
import com.galrilor.protobuf.CodedInputStream;
import com.galrilor.protobuf.CodedOutputStream;
import com.galrilor.protobuf.WireFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedMap;

public abstract class ProtoBufBase {

  /**
   * Splits a raw tag into field number and wire type: tag 26 gives 26 >>> 3 = 3 and 26 & 7 = 2.
   */
  public static class ParsedProtoStruct{
    public int fieldNumber;
    public int fieldType;
    
    public ParsedProtoStruct(int rawValue){
      this.fieldNumber = rawValue >>>3;
      this.fieldType = rawValue & 0x7;
    }
  }
  

  /**
   * Describes one field: its number, its name, its kind, the nested class for embedded messages, a
   * default that is written when no value is stored, and the mappings a group encloses.
   */
  public static class ProtoBufMapping implements Comparable<ProtoBufMapping>{
    
    public int fieldId;
    public String fieldName;
    public PROTOBUFTYPE fieldType;
    public Class javaClass;
    public Object fieldDefault;
    public boolean required = false;
    public List<ProtoBufMapping> subordinateMappings = new ArrayList<ProtoBufBase.ProtoBufMapping>();
    
    public ProtoBufMapping(int fieldId, String fieldName, PROTOBUFTYPE fieldType, Class javaClass){
      
      this.fieldId = fieldId;
      this.fieldName = fieldName;
      this.fieldType = fieldType;
      this.javaClass = javaClass;
      
      
    }
    public ProtoBufMapping(int fieldId, String fieldName, PROTOBUFTYPE fieldType, Class javaClass, Object defaultValue){
      
      this.fieldId = fieldId;
      this.fieldName = fieldName;
      this.fieldType = fieldType;
      this.javaClass = javaClass;
      this.fieldDefault = defaultValue;
      
    }
    
    public ProtoBufMapping(int fieldId, String fieldName, PROTOBUFTYPE fieldType, Object defaultValue, boolean required){
      
      this.fieldId = fieldId;
      this.fieldName = fieldName;
      this.fieldType = fieldType;
      this.fieldDefault = defaultValue;
      this.required = required;

    }
    
    public ProtoBufMapping(int fieldId, String fieldName, PROTOBUFTYPE fieldType, boolean required){
      
      this.fieldId = fieldId;
      this.fieldName = fieldName;
      this.fieldType = fieldType;
      this.required = required;
    }
    
    public void setSubordinateMappings(List<ProtoBufMapping> subMappings){
      this.subordinateMappings = subMappings;
    }
    
    public void addSubordinteMapping(ProtoBufMapping ...subMappings){
      if(subMappings != null){
        for(int i = 0; i < subMappings.length;i++){
          this.subordinateMappings.add(subMappings[i]);
        }
      }
    }
    
    public boolean isSubordinateMapping(ProtoBufMapping mapping){
      return subordinateMappings.contains(mapping);
    }
    
    @Override
    public int compareTo(ProtoBufMapping o){
      
      return fieldId < o.fieldId ? -1 : fieldId == o.fieldId ? 0 : 1;
      
    }
  }

  public enum PROTOBUFTYPE {
    VARINT, BIT64, LENGTHDELIM_STRING, LENGTHDELIM_BYTES, LENGTHDELIM_EMBEDDED_MSG, LENGTHDELIM_PACKED_REPEATED_FIELDS, START_GROUP, END_GROUP, BIT32;
  }

  CodedInputStream mCis;
  HashMap<Integer,Object> mIdMappedValues;
  HashMap<String,Object> mNameMappedValues;
  SortedMap<Integer,ProtoBufMapping> mMappings;
  
  public ProtoBufBase(CodedInputStream cis) {
    
    mCis = cis;
    mIdMappedValues = new HashMap<Integer,Object>();
    mNameMappedValues = new HashMap<String,Object>();
    mMappings = getMappings();

  }
  
  public ProtoBufBase() {
    this(null);
  }

  /**
   * Reads until readTag returns 0. Each lookup uses the field number alone, so a tag's wire type
   * does not affect which branch runs.
   */
  public void parse() throws IOException {
    
    if(mCis == null)
      throw new RuntimeException("No CodedInputStream set -- can't parse.");
    
    // Rebuilds the table, replacing the one made at construction.
    mMappings = calculateMappings();

    //do parsing
    int lTag = mCis.readTag();

    while (lTag != 0) {
      
      ParsedProtoStruct lParsedProtoStruct = new ParsedProtoStruct(lTag);
      ProtoBufMapping lMapping = mMappings.get(Integer.valueOf(lParsedProtoStruct.fieldNumber));
      
      

      // Fields absent from the table are skipped according to their wire type, which keeps the
      // stream aligned for the next tag.
      if (lMapping == null) {
        
        //skip unknown fields
        mCis.skipField(lTag);
        lTag = mCis.readTag();
        continue;
      }

      // Group start and end tags consume no bytes, so the fields between them are read as if they
      // belonged to this message. An end tag carries the group's own field number, so it lands on
      // the same START_GROUP mapping and is ignored as well.
      if (lMapping.fieldType == PROTOBUFTYPE.VARINT) {
        int lValue = mCis.readInt32();
        storeValue(lMapping, Integer.valueOf(lValue));
      } else if (lMapping.fieldType == PROTOBUFTYPE.LENGTHDELIM_STRING) {
        String lValue = mCis.readString();
        storeValue(lMapping,lValue);
      } else if (lMapping.fieldType == PROTOBUFTYPE.START_GROUP|| lMapping.fieldType == PROTOBUFTYPE.END_GROUP) {
        //Group markers carry no value and are ignored
        
      } else if(lMapping.fieldType == PROTOBUFTYPE.LENGTHDELIM_EMBEDDED_MSG){
        
        //Read embedded message as raw bytes
        int lLength = mCis.readInt32();
        // Reads the length prefix and then exactly that many bytes, so the outer stream ends up
        // positioned after the embedded message even when that message is not decoded.
        byte[] lBytes = mCis.readRawBytes(lLength);

        // When javaClass is null or is not a ProtoBufBase subclass, the bytes are consumed and
        // discarded.
        if (lMapping.javaClass != null && ProtoBufBase.class.isAssignableFrom(lMapping.javaClass)) {

          try {
            // Requires a public constructor that takes a CodedInputStream. The nested object gets
            // its own stream over these bytes and is parsed before it is stored.
            Constructor lConst = lMapping.javaClass.getConstructor(new Class[] { CodedInputStream.class });
            CodedInputStream lNextCodedInputStream = CodedInputStream.newInstance(lBytes);
            ProtoBufBase lNestedProtoBuf = (ProtoBufBase)lConst.newInstance(new Object[]{ lNextCodedInputStream });
            lNestedProtoBuf.parse();
            storeValue(lMapping,lNestedProtoBuf);
          } catch (NoSuchMethodException e) {
            // Reflection failures are printed and leave the field unset, while an IOException from
            // the nested parse propagates out of this parse.
            e.printStackTrace();
          } catch (IllegalArgumentException e) {
            e.printStackTrace();
          } catch (InstantiationException e) {
            e.printStackTrace();
          } catch (IllegalAccessException e) {
            e.printStackTrace();
          } catch (InvocationTargetException e) {
            e.printStackTrace();
          }
        }
      }

      lTag = mCis.readTag();
    }
  }

  public String toBase64String() throws IOException{
    return new String(Base64Coder.encode(toBytes()));
  }
  
  public byte[] toBytes() throws IOException{
    
    ByteArrayOutputStream lBaos = new ByteArrayOutputStream(2048);
    CodedOutputStream lCos = CodedOutputStream.newInstance(lBaos);
    
    byte[] lBytes = toBytes(lCos);
    
    lBaos.close();
    return lBytes;
  }
  
  /**
   * The stream must wrap a ByteArrayOutputStream, because the result is taken by casting
   * getOutputStream to that type; any bytes already in that buffer are returned as well.
   */
  public byte[] toBytes(CodedOutputStream cos) throws IOException {

    ProtoBufMapping lCurrentGroupMapping = null;
    Iterator<ProtoBufMapping> lIter = mMappings.values().iterator();

    while (lIter.hasNext()) {
      
      ProtoBufMapping lMapping = lIter.next();
      Object lValue = mIdMappedValues.get(Integer.valueOf(lMapping.fieldId));
      
      // Skips fields with no value and no default, but a START_GROUP mapping always goes on so
      // that its tag can be written.
      if(lValue == null && lMapping.fieldDefault == null && lMapping.fieldType != PROTOBUFTYPE.START_GROUP){
        continue;
      }
      
      if(lValue == null && lMapping.fieldDefault != null)
        lValue = lMapping.fieldDefault;
      
      // Only the first group found opens. Values must be Integer for VARINT, String for strings
      // and ProtoBufBase for embedded messages, or the casts throw ClassCastException.
      if(lMapping.fieldType == PROTOBUFTYPE.START_GROUP && lCurrentGroupMapping == null){
        lCurrentGroupMapping = lMapping;
        cos.writeTag(lMapping.fieldId, 3); //start group wire type
      } else if(lMapping.fieldType == PROTOBUFTYPE.VARINT){
        cos.writeInt32(lMapping.fieldId, ((Integer)lValue).intValue()); 
      } else if(lMapping.fieldType == PROTOBUFTYPE.LENGTHDELIM_STRING){
        cos.writeString(lMapping.fieldId, (String)lValue);
      } else if(lMapping.fieldType == PROTOBUFTYPE.LENGTHDELIM_EMBEDDED_MSG){
        // The nested message is encoded into its own buffer first, so its length can be written as
        // a varint before its bytes.
        byte[] lSubBytes = ((ProtoBufBase)lValue).toBytes();
        cos.writeTag(lMapping.fieldId, WireFormat.FieldType.MESSAGE.getWireType());
        cos.writeRawVarint32(lSubBytes.length);
        cos.writeRawBytes(lSubBytes);
      }

      //Exiting mapping belonging to current group?
      if((lMapping != lCurrentGroupMapping && lCurrentGroupMapping != null && (!lCurrentGroupMapping.isSubordinateMapping(lMapping))) ||
          (!lIter.hasNext() && lCurrentGroupMapping != null)){
        
        // Closes the group at the first mapping outside it, or after the last mapping. For
        // Request, fields 1, 2 and 4 produce context, the start tag of group 2, appsRequest, and
        // then the end tag, because 4 is subordinate and last.
        cos.writeTag(lCurrentGroupMapping.fieldId, 4); //end group wire type
        
      }

    }

    cos.flush();
    
    return ((ByteArrayOutputStream)cos.getOutputStream()).toByteArray();
    
  }

  protected void storeValue(int fieldId, Object value){
      
    ProtoBufMapping lMapping = mMappings.get(Integer.valueOf(fieldId));
    
    if(lMapping == null)
      throw new NoSuchElementException();
    
    storeValue(lMapping,value);
      
  }
  
  protected void storeValue(ProtoBufMapping mapping, Object value){
    
    mIdMappedValues.put(Integer.valueOf(mapping.fieldId), value);
    mNameMappedValues.put(mapping.fieldName, value);
    
  }
  
  /**
   * Builds the table lazily on first use and returns the cached table after that.
   */
  public SortedMap<Integer,ProtoBufMapping> getMappings(){
    if(mMappings == null){
      mMappings = calculateMappings();
    }
    return mMappings;
  }
  
  public abstract SortedMap<Integer,ProtoBufMapping> calculateMappings();
}
