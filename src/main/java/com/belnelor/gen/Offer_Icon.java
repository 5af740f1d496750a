/*
 * Holds one offer record as a Thrift struct of eighteen fields (strings, three DateTime structs,
 * two string lists, a boolean and an int) and moves it to and from any Thrift protocol. Reference
 * fields count as present when non-null, while the boolean and int rely on a two-bit presence
 * vector because primitives cannot be null. read fills fields one by one from the stream until a
 * STOP marker and skips unknown ids. write emits the present fields in id order, and Java
 * serialization is routed through the compact protocol so both paths share one wire format.
 */
package com.belnelor.gen;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.ListMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * Instances are mutable and the public fields can be assigned directly, bypassing the setters.
 * Only the two primitive fields keep presence outside the field itself, so direct writes to opened
 * or offer_code do not update their isset bits.
 */
public class Offer_Icon implements TBase<Offer_Icon, Offer_Icon._Fields>, Serializable, Cloneable {
  /**
   * The struct name passed to writeStructBegin; some protocols ignore it, but it must stay as is
   * for those that record it.
   */
  private static final TStruct STRUCT_DESC = new TStruct("Offer_Icon");

  /**
   * Each descriptor pairs a field name with its wire type and numeric id; the ids must match the
   * _Fields enum and the case labels in read, or written data would be read back into the wrong
   * field or skipped.
   */
  private static final TField OFFER_ID_FIELD_DESC = new TField("offer_id", TType.STRING, (short)1);
  private static final TField COMPANY_FIELD_DESC = new TField("company", TType.STRING, (short)2);
  private static final TField TITLE_FIELD_DESC = new TField("title", TType.STRING, (short)3);
  private static final TField TEXT_FIELD_DESC = new TField("text", TType.STRING, (short)4);
  private static final TField EFFECTIVE_FIELD_DESC = new TField("effective", TType.STRUCT, (short)5);
  private static final TField EXPIRES_FIELD_DESC = new TField("expires", TType.STRUCT, (short)6);
  private static final TField THUMB_URL_FIELD_DESC = new TField("thumb_url", TType.STRING, (short)7);
  private static final TField LINK_URL_FIELD_DESC = new TField("link_url", TType.STRING, (short)8);
  private static final TField CATEGORIES_FIELD_DESC = new TField("categories", TType.LIST, (short)9);
  private static final TField GROUPS_FIELD_DESC = new TField("groups", TType.LIST, (short)10);
  private static final TField OPENED_FIELD_DESC = new TField("opened", TType.BOOL, (short)11);
  private static final TField OFFER_CODE_FIELD_DESC = new TField("offer_code", TType.I32, (short)12);
  private static final TField HEARD_TIME_FIELD_DESC = new TField("heard_time", TType.STRUCT, (short)13);
  private static final TField ICON_URL_FIELD_DESC = new TField("icon_url", TType.STRING, (short)14);
  private static final TField IMAGE_32_HIRES_URL_FIELD_DESC = new TField("image_32_hires_url", TType.STRING, (short)15);
  private static final TField IMAGE_43_LORES_URL_FIELD_DESC = new TField("image_43_lores_url", TType.STRING, (short)16);
  private static final TField IMAGE_43_HIRES_URL_FIELD_DESC = new TField("image_43_hires_url", TType.STRING, (short)17);
  private static final TField BARCODE_FIELD_DESC = new TField("barcode", TType.STRING, (short)18);

  /**
   * Reference-typed fields use null as "not set": the isSetX methods, write and equals all test
   * for null rather than consulting the bit vector.
   */
  public String offer_id;
  public String company;
  public String title;
  public String text;
  public DateTime effective;
  public DateTime expires;
  public String thumb_url;
  public String link_url;
  public List<String> categories;
  public List<String> groups;
  /**
   * Primitive field whose presence lives in bit __OPENED_ISSET_ID of __isset_bit_vector; its
   * default false is indistinguishable from an explicit false without that bit.
   */
  public boolean opened;
  /**
   * Primitive field whose presence lives in bit __OFFER_CODE_ISSET_ID; zero here can mean either
   * unset or explicitly zero, so check isSetOffer_code to tell them apart.
   */
  public int offer_code;
  public DateTime heard_time;
  public String icon_url;
  public String image_32_hires_url;
  public String image_43_lores_url;
  public String image_43_hires_url;
  public String barcode;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * Each constant carries the same id and name as the matching TField descriptor above, so the
     * enum lets metadata, reflection-style access and comparison refer to fields without string
     * lookups.
     */
    OFFER_ID((short)1, "offer_id"),
    COMPANY((short)2, "company"),
    TITLE((short)3, "title"),
    TEXT((short)4, "text"),
    EFFECTIVE((short)5, "effective"),
    EXPIRES((short)6, "expires"),
    THUMB_URL((short)7, "thumb_url"),
    LINK_URL((short)8, "link_url"),
    CATEGORIES((short)9, "categories"),
    GROUPS((short)10, "groups"),
    OPENED((short)11, "opened"),
    OFFER_CODE((short)12, "offer_code"),
    HEARD_TIME((short)13, "heard_time"),
    ICON_URL((short)14, "icon_url"),
    IMAGE_32_HIRES_URL((short)15, "image_32_hires_url"),
    IMAGE_43_LORES_URL((short)16, "image_43_lores_url"),
    IMAGE_43_HIRES_URL((short)17, "image_43_hires_url"),
    BARCODE((short)18, "barcode");

    /**
     * Name-to-constant index filled once in the static block below; lookups with an unknown or
     * null name return null from HashMap.get.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // Iterates every constant, so adding a new enum value automatically makes it findable by
      // name; two constants sharing a name would silently keep only the later one.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Used by fieldForId; read does not call it and keeps its own switch on the raw id, so both
      // switches must change together when a field is added.
      switch(fieldId) {
        case 1: // OFFER_ID
          return OFFER_ID;
        case 2: // COMPANY
          return COMPANY;
        case 3: // TITLE
          return TITLE;
        case 4: // TEXT
          return TEXT;
        case 5: // EFFECTIVE
          return EFFECTIVE;
        case 6: // EXPIRES
          return EXPIRES;
        case 7: // THUMB_URL
          return THUMB_URL;
        case 8: // LINK_URL
          return LINK_URL;
        case 9: // CATEGORIES
          return CATEGORIES;
        case 10: // GROUPS
          return GROUPS;
        case 11: // OPENED
          return OPENED;
        case 12: // OFFER_CODE
          return OFFER_CODE;
        case 13: // HEARD_TIME
          return HEARD_TIME;
        case 14: // ICON_URL
          return ICON_URL;
        case 15: // IMAGE_32_HIRES_URL
          return IMAGE_32_HIRES_URL;
        case 16: // IMAGE_43_LORES_URL
          return IMAGE_43_LORES_URL;
        case 17: // IMAGE_43_HIRES_URL
          return IMAGE_43_HIRES_URL;
        case 18: // BARCODE
          return BARCODE;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Wraps the null-returning lookup for callers that treat an unknown id as a programming
      // error; for example, id 19 yields an IllegalArgumentException naming 19.
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // Resolution is exact and case-sensitive against the Thrift names such as "offer_code", not
      // the Java constant names such as "OFFER_CODE".
      return byName.get(name);
    }

    /**
     * Kept as a short to match the 16-bit field id used by TField and TFieldIdEnum.
     */
    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  // isset id assignments
  private static final int __OPENED_ISSET_ID = 0;
  /**
   * Bit index for offer_code presence; index 0 belongs to opened, and these two are the only
   * indices the class uses.
   */
  private static final int __OFFER_CODE_ISSET_ID = 1;
  /**
   * Presence flags for the two primitive fields; reference fields do not use it. The copy
   * constructor copies it wholesale, clear resets it, and readObject replaces it.
   */
  private BitSet __isset_bit_vector = new BitSet(2);

  /**
   * Per-field description (name, requirement, value type) consumed by Thrift library code that
   * inspects structs generically; every entry here uses DEFAULT requirement.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // An EnumMap keeps entries in enum order, i.e. field id order, before being wrapped as
    // unmodifiable.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.OFFER_ID, new FieldMetaData("offer_id", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.COMPANY, new FieldMetaData("company", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.TITLE, new FieldMetaData("title", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.TEXT, new FieldMetaData("text", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.EFFECTIVE, new FieldMetaData("effective", TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, DateTime.class)));
    tmpMap.put(_Fields.EXPIRES, new FieldMetaData("expires", TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, DateTime.class)));
    tmpMap.put(_Fields.THUMB_URL, new FieldMetaData("thumb_url", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.LINK_URL, new FieldMetaData("link_url", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.CATEGORIES, new FieldMetaData("categories", TFieldRequirementType.DEFAULT, 
        new ListMetaData(TType.LIST, 
            new FieldValueMetaData(TType.STRING))));
    tmpMap.put(_Fields.GROUPS, new FieldMetaData("groups", TFieldRequirementType.DEFAULT, 
        new ListMetaData(TType.LIST, 
            new FieldValueMetaData(TType.STRING))));
    tmpMap.put(_Fields.OPENED, new FieldMetaData("opened", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.BOOL)));
    tmpMap.put(_Fields.OFFER_CODE, new FieldMetaData("offer_code", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I32)));
    tmpMap.put(_Fields.HEARD_TIME, new FieldMetaData("heard_time", TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, DateTime.class)));
    tmpMap.put(_Fields.ICON_URL, new FieldMetaData("icon_url", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.IMAGE_32_HIRES_URL, new FieldMetaData("image_32_hires_url", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.IMAGE_43_LORES_URL, new FieldMetaData("image_43_lores_url", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.IMAGE_43_HIRES_URL, new FieldMetaData("image_43_hires_url", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.BARCODE, new FieldMetaData("barcode", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    // Callers get a read-only view, so the metadata cannot be altered after class initialization.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers this class's metadata in the library's global map so code holding only the Class
    // object can look it up.
    FieldMetaData.addStructMetaDataMap(Offer_Icon.class, metaDataMap);
  }

  /**
   * Leaves every reference field null and both isset bits clear, so a fresh instance has no field
   * present.
   */
  public Offer_Icon() {
  }

  /**
   * Stores every argument by reference, including the two lists, so later changes to those lists
   * by the caller show through this object.
   */
  public Offer_Icon(
    String offer_id,
    String company,
    String title,
    String text,
    DateTime effective,
    DateTime expires,
    String thumb_url,
    String link_url,
    List<String> categories,
    List<String> groups,
    boolean opened,
    int offer_code,
    DateTime heard_time,
    String icon_url,
    String image_32_hires_url,
    String image_43_lores_url,
    String image_43_hires_url,
    String barcode)
  {
    // Delegates to the empty no-arg constructor; the isset BitSet itself comes from its field
    // initializer, which runs regardless.
    this();
    this.offer_id = offer_id;
    this.company = company;
    this.title = title;
    this.text = text;
    this.effective = effective;
    this.expires = expires;
    this.thumb_url = thumb_url;
    this.link_url = link_url;
    this.categories = categories;
    this.groups = groups;
    this.opened = opened;
    // Passing a primitive through this constructor counts as setting it, so both presence bits end
    // up true even when the values are false and 0.
    setOpenedIsSet(true);
    this.offer_code = offer_code;
    setOffer_codeIsSet(true);
    this.heard_time = heard_time;
    this.icon_url = icon_url;
    this.image_32_hires_url = image_32_hires_url;
    this.image_43_lores_url = image_43_lores_url;
    this.image_43_hires_url = image_43_hires_url;
    this.barcode = barcode;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public Offer_Icon(Offer_Icon other) {
    // Clearing then OR-ing copies exactly the other object's presence bits into this instance's
    // own BitSet rather than sharing the other's BitSet object.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    if (other.isSetOffer_id()) {
      this.offer_id = other.offer_id;
    }
    if (other.isSetCompany()) {
      this.company = other.company;
    }
    if (other.isSetTitle()) {
      this.title = other.title;
    }
    if (other.isSetText()) {
      this.text = other.text;
    }
    if (other.isSetEffective()) {
      // A new DateTime is built from the source value instead of sharing the reference, so setting
      // fields on one copy's DateTime does not reach the other.
      this.effective = new DateTime(other.effective);
    }
    if (other.isSetExpires()) {
      this.expires = new DateTime(other.expires);
    }
    if (other.isSetThumb_url()) {
      this.thumb_url = other.thumb_url;
    }
    if (other.isSetLink_url()) {
      this.link_url = other.link_url;
    }
    if (other.isSetCategories()) {
      // Builds a fresh ArrayList and copies element by element; String elements are immutable, so
      // sharing them does not couple the two lists.
      List<String> __this__categories = new ArrayList<String>();
      for (String other_element : other.categories) {
        __this__categories.add(other_element);
      }
      this.categories = __this__categories;
    }
    if (other.isSetGroups()) {
      List<String> __this__groups = new ArrayList<String>();
      for (String other_element : other.groups) {
        __this__groups.add(other_element);
      }
      this.groups = __this__groups;
    }
    // Primitives are copied unconditionally; their presence is carried by the bit vector copied
    // above, not by these assignments.
    this.opened = other.opened;
    this.offer_code = other.offer_code;
    if (other.isSetHeard_time()) {
      this.heard_time = new DateTime(other.heard_time);
    }
    if (other.isSetIcon_url()) {
      this.icon_url = other.icon_url;
    }
    if (other.isSetImage_32_hires_url()) {
      this.image_32_hires_url = other.image_32_hires_url;
    }
    if (other.isSetImage_43_lores_url()) {
      this.image_43_lores_url = other.image_43_lores_url;
    }
    if (other.isSetImage_43_hires_url()) {
      this.image_43_hires_url = other.image_43_hires_url;
    }
    if (other.isSetBarcode()) {
      this.barcode = other.barcode;
    }
  }

  /**
   * Equivalent to the copy constructor; gives TBase callers a typed copy without naming the class.
   */
  public Offer_Icon deepCopy() {
    return new Offer_Icon(this);
  }

  @Override
  public void clear() {
    // Resets to the same state as the no-arg constructor: references null, primitives at Java
    // defaults and both isset bits false.
    this.offer_id = null;
    this.company = null;
    this.title = null;
    this.text = null;
    this.effective = null;
    this.expires = null;
    this.thumb_url = null;
    this.link_url = null;
    this.categories = null;
    this.groups = null;
    // The bit is cleared as well as the value reset, so isSetOpened returns false afterwards even
    // though false was also the previous default.
    setOpenedIsSet(false);
    this.opened = false;
    setOffer_codeIsSet(false);
    this.offer_code = 0;
    this.heard_time = null;
    this.icon_url = null;
    this.image_32_hires_url = null;
    this.image_43_lores_url = null;
    this.image_43_hires_url = null;
    this.barcode = null;
  }

  public String getOffer_id() {
    return this.offer_id;
  }

  /**
   * Returns this so setters can be chained; passing null has the same effect as unsetOffer_id.
   */
  public Offer_Icon setOffer_id(String offer_id) {
    this.offer_id = offer_id;
    return this;
  }

  /**
   * Unsetting a reference field means nulling it, so the field is then omitted by write and
   * treated as absent by equals and compareTo.
   */
  public void unsetOffer_id() {
    this.offer_id = null;
  }

  /** Returns true if field offer_id is set (has been assigned a value) and false otherwise */
  public boolean isSetOffer_id() {
    return this.offer_id != null;
  }

  /**
   * Only false has an effect; true cannot mark a reference field present without a value, so it is
   * ignored, and presence follows from assigning a non-null value.
   */
  public void setOffer_idIsSet(boolean value) {
    if (!value) {
      this.offer_id = null;
    }
  }

  public String getCompany() {
    return this.company;
  }

  public Offer_Icon setCompany(String company) {
    this.company = company;
    return this;
  }

  public void unsetCompany() {
    this.company = null;
  }

  /** Returns true if field company is set (has been assigned a value) and false otherwise */
  public boolean isSetCompany() {
    return this.company != null;
  }

  public void setCompanyIsSet(boolean value) {
    if (!value) {
      this.company = null;
    }
  }

  public String getTitle() {
    return this.title;
  }

  public Offer_Icon setTitle(String title) {
    this.title = title;
    return this;
  }

  public void unsetTitle() {
    this.title = null;
  }

  /** Returns true if field title is set (has been assigned a value) and false otherwise */
  public boolean isSetTitle() {
    return this.title != null;
  }

  public void setTitleIsSet(boolean value) {
    if (!value) {
      this.title = null;
    }
  }

  public String getText() {
    return this.text;
  }

  public Offer_Icon setText(String text) {
    this.text = text;
    return this;
  }

  public void unsetText() {
    this.text = null;
  }

  /** Returns true if field text is set (has been assigned a value) and false otherwise */
  public boolean isSetText() {
    return this.text != null;
  }

  public void setTextIsSet(boolean value) {
    if (!value) {
      this.text = null;
    }
  }

  /**
   * Returns the stored DateTime itself, so changes made through the returned object are visible in
   * this struct.
   */
  public DateTime getEffective() {
    return this.effective;
  }

  public Offer_Icon setEffective(DateTime effective) {
    this.effective = effective;
    return this;
  }

  public void unsetEffective() {
    this.effective = null;
  }

  /** Returns true if field effective is set (has been assigned a value) and false otherwise */
  public boolean isSetEffective() {
    return this.effective != null;
  }

  public void setEffectiveIsSet(boolean value) {
    if (!value) {
      this.effective = null;
    }
  }

  public DateTime getExpires() {
    return this.expires;
  }

  public Offer_Icon setExpires(DateTime expires) {
    this.expires = expires;
    return this;
  }

  public void unsetExpires() {
    this.expires = null;
  }

  /** Returns true if field expires is set (has been assigned a value) and false otherwise */
  public boolean isSetExpires() {
    return this.expires != null;
  }

  public void setExpiresIsSet(boolean value) {
    if (!value) {
      this.expires = null;
    }
  }

  public String getThumb_url() {
    return this.thumb_url;
  }

  public Offer_Icon setThumb_url(String thumb_url) {
    this.thumb_url = thumb_url;
    return this;
  }

  public void unsetThumb_url() {
    this.thumb_url = null;
  }

  /** Returns true if field thumb_url is set (has been assigned a value) and false otherwise */
  public boolean isSetThumb_url() {
    return this.thumb_url != null;
  }

  public void setThumb_urlIsSet(boolean value) {
    if (!value) {
      this.thumb_url = null;
    }
  }

  public String getLink_url() {
    return this.link_url;
  }

  public Offer_Icon setLink_url(String link_url) {
    this.link_url = link_url;
    return this;
  }

  public void unsetLink_url() {
    this.link_url = null;
  }

  /** Returns true if field link_url is set (has been assigned a value) and false otherwise */
  public boolean isSetLink_url() {
    return this.link_url != null;
  }

  public void setLink_urlIsSet(boolean value) {
    if (!value) {
      this.link_url = null;
    }
  }

  /**
   * Returns 0 both when the list is unset and when it is empty, so use isSetCategories to
   * distinguish those states.
   */
  public int getCategoriesSize() {
    return (this.categories == null) ? 0 : this.categories.size();
  }

  /**
   * Returns null, not an empty iterator, when the list is unset, so callers must check before
   * iterating.
   */
  public Iterator<String> getCategoriesIterator() {
    return (this.categories == null) ? null : this.categories.iterator();
  }

  /**
   * Creates the list lazily on first use; if a list was supplied through setCategories, the
   * element is appended to that very list, and it must accept add.
   */
  public void addToCategories(String elem) {
    if (this.categories == null) {
      this.categories = new ArrayList<String>();
    }
    this.categories.add(elem);
  }

  public List<String> getCategories() {
    return this.categories;
  }

  /**
   * Stores the caller's list without copying, so the caller and this struct share one list from
   * here on.
   */
  public Offer_Icon setCategories(List<String> categories) {
    this.categories = categories;
    return this;
  }

  public void unsetCategories() {
    this.categories = null;
  }

  /** Returns true if field categories is set (has been assigned a value) and false otherwise */
  public boolean isSetCategories() {
    return this.categories != null;
  }

  public void setCategoriesIsSet(boolean value) {
    if (!value) {
      this.categories = null;
    }
  }

  public int getGroupsSize() {
    return (this.groups == null) ? 0 : this.groups.size();
  }

  public Iterator<String> getGroupsIterator() {
    return (this.groups == null) ? null : this.groups.iterator();
  }

  public void addToGroups(String elem) {
    if (this.groups == null) {
      this.groups = new ArrayList<String>();
    }
    this.groups.add(elem);
  }

  public List<String> getGroups() {
    return this.groups;
  }

  public Offer_Icon setGroups(List<String> groups) {
    this.groups = groups;
    return this;
  }

  public void unsetGroups() {
    this.groups = null;
  }

  /** Returns true if field groups is set (has been assigned a value) and false otherwise */
  public boolean isSetGroups() {
    return this.groups != null;
  }

  public void setGroupsIsSet(boolean value) {
    if (!value) {
      this.groups = null;
    }
  }

  /**
   * Reports the raw value even when unset, in which case it is the default false from construction
   * or clear.
   */
  public boolean isOpened() {
    return this.opened;
  }

  /**
   * Setting the value also raises the presence bit; writing the public field directly would leave
   * the bit as it was.
   */
  public Offer_Icon setOpened(boolean opened) {
    this.opened = opened;
    setOpenedIsSet(true);
    return this;
  }

  /**
   * Clears only the presence bit and leaves the stored boolean unchanged, so isOpened can still
   * return true after unsetting.
   */
  public void unsetOpened() {
    __isset_bit_vector.clear(__OPENED_ISSET_ID);
  }

  /** Returns true if field opened is set (has been assigned a value) and false otherwise */
  public boolean isSetOpened() {
    return __isset_bit_vector.get(__OPENED_ISSET_ID);
  }

  /**
   * Lets callers mark the field present or absent without touching the value; read uses it after
   * decoding a BOOL.
   */
  public void setOpenedIsSet(boolean value) {
    __isset_bit_vector.set(__OPENED_ISSET_ID, value);
  }

  public int getOffer_code() {
    return this.offer_code;
  }

  public Offer_Icon setOffer_code(int offer_code) {
    this.offer_code = offer_code;
    setOffer_codeIsSet(true);
    return this;
  }

  public void unsetOffer_code() {
    __isset_bit_vector.clear(__OFFER_CODE_ISSET_ID);
  }

  /** Returns true if field offer_code is set (has been assigned a value) and false otherwise */
  public boolean isSetOffer_code() {
    return __isset_bit_vector.get(__OFFER_CODE_ISSET_ID);
  }

  public void setOffer_codeIsSet(boolean value) {
    __isset_bit_vector.set(__OFFER_CODE_ISSET_ID, value);
  }

  public DateTime getHeard_time() {
    return this.heard_time;
  }

  public Offer_Icon setHeard_time(DateTime heard_time) {
    this.heard_time = heard_time;
    return this;
  }

  public void unsetHeard_time() {
    this.heard_time = null;
  }

  /** Returns true if field heard_time is set (has been assigned a value) and false otherwise */
  public boolean isSetHeard_time() {
    return this.heard_time != null;
  }

  public void setHeard_timeIsSet(boolean value) {
    if (!value) {
      this.heard_time = null;
    }
  }

  public String getIcon_url() {
    return this.icon_url;
  }

  public Offer_Icon setIcon_url(String icon_url) {
    this.icon_url = icon_url;
    return this;
  }

  public void unsetIcon_url() {
    this.icon_url = null;
  }

  /** Returns true if field icon_url is set (has been assigned a value) and false otherwise */
  public boolean isSetIcon_url() {
    return this.icon_url != null;
  }

  public void setIcon_urlIsSet(boolean value) {
    if (!value) {
      this.icon_url = null;
    }
  }

  public String getImage_32_hires_url() {
    return this.image_32_hires_url;
  }

  public Offer_Icon setImage_32_hires_url(String image_32_hires_url) {
    this.image_32_hires_url = image_32_hires_url;
    return this;
  }

  public void unsetImage_32_hires_url() {
    this.image_32_hires_url = null;
  }

  /** Returns true if field image_32_hires_url is set (has been assigned a value) and false otherwise */
  public boolean isSetImage_32_hires_url() {
    return this.image_32_hires_url != null;
  }

  public void setImage_32_hires_urlIsSet(boolean value) {
    if (!value) {
      this.image_32_hires_url = null;
    }
  }

  public String getImage_43_lores_url() {
    return this.image_43_lores_url;
  }

  public Offer_Icon setImage_43_lores_url(String image_43_lores_url) {
    this.image_43_lores_url = image_43_lores_url;
    return this;
  }

  public void unsetImage_43_lores_url() {
    this.image_43_lores_url = null;
  }

  /** Returns true if field image_43_lores_url is set (has been assigned a value) and false otherwise */
  public boolean isSetImage_43_lores_url() {
    return this.image_43_lores_url != null;
  }

  public void setImage_43_lores_urlIsSet(boolean value) {
    if (!value) {
      this.image_43_lores_url = null;
    }
  }

  public String getImage_43_hires_url() {
    return this.image_43_hires_url;
  }

  public Offer_Icon setImage_43_hires_url(String image_43_hires_url) {
    this.image_43_hires_url = image_43_hires_url;
    return this;
  }

  public void unsetImage_43_hires_url() {
    this.image_43_hires_url = null;
  }

  /** Returns true if field image_43_hires_url is set (has been assigned a value) and false otherwise */
  public boolean isSetImage_43_hires_url() {
    return this.image_43_hires_url != null;
  }

  public void setImage_43_hires_urlIsSet(boolean value) {
    if (!value) {
      this.image_43_hires_url = null;
    }
  }

  public String getBarcode() {
    return this.barcode;
  }

  public Offer_Icon setBarcode(String barcode) {
    this.barcode = barcode;
    return this;
  }

  public void unsetBarcode() {
    this.barcode = null;
  }

  /** Returns true if field barcode is set (has been assigned a value) and false otherwise */
  public boolean isSetBarcode() {
    return this.barcode != null;
  }

  public void setBarcodeIsSet(boolean value) {
    if (!value) {
      this.barcode = null;
    }
  }

  /**
   * Generic setter used where fields are addressed by _Fields; null means unset, and a value of
   * the wrong runtime type fails with ClassCastException at the cast.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case OFFER_ID:
      if (value == null) {
        unsetOffer_id();
      } else {
        setOffer_id((String)value);
      }
      break;

    case COMPANY:
      if (value == null) {
        unsetCompany();
      } else {
        setCompany((String)value);
      }
      break;

    case TITLE:
      if (value == null) {
        unsetTitle();
      } else {
        setTitle((String)value);
      }
      break;

    case TEXT:
      if (value == null) {
        unsetText();
      } else {
        setText((String)value);
      }
      break;

    case EFFECTIVE:
      if (value == null) {
        unsetEffective();
      } else {
        setEffective((DateTime)value);
      }
      break;

    case EXPIRES:
      if (value == null) {
        unsetExpires();
      } else {
        setExpires((DateTime)value);
      }
      break;

    case THUMB_URL:
      if (value == null) {
        unsetThumb_url();
      } else {
        setThumb_url((String)value);
      }
      break;

    case LINK_URL:
      if (value == null) {
        unsetLink_url();
      } else {
        setLink_url((String)value);
      }
      break;

    case CATEGORIES:
      if (value == null) {
        unsetCategories();
      } else {
        // Unchecked cast: only the List itself is checked at runtime, so a list holding non-String
        // elements is accepted here and fails later when write casts an element to String.
        setCategories((List<String>)value);
      }
      break;

    case GROUPS:
      if (value == null) {
        unsetGroups();
      } else {
        setGroups((List<String>)value);
      }
      break;

    case OPENED:
      if (value == null) {
        unsetOpened();
      } else {
        // The cast to Boolean is auto-unboxed into the boolean setter, so the bit is raised
        // exactly as with setOpened.
        setOpened((Boolean)value);
      }
      break;

    case OFFER_CODE:
      if (value == null) {
        unsetOffer_code();
      } else {
        setOffer_code((Integer)value);
      }
      break;

    case HEARD_TIME:
      if (value == null) {
        unsetHeard_time();
      } else {
        setHeard_time((DateTime)value);
      }
      break;

    case ICON_URL:
      if (value == null) {
        unsetIcon_url();
      } else {
        setIcon_url((String)value);
      }
      break;

    case IMAGE_32_HIRES_URL:
      if (value == null) {
        unsetImage_32_hires_url();
      } else {
        setImage_32_hires_url((String)value);
      }
      break;

    case IMAGE_43_LORES_URL:
      if (value == null) {
        unsetImage_43_lores_url();
      } else {
        setImage_43_lores_url((String)value);
      }
      break;

    case IMAGE_43_HIRES_URL:
      if (value == null) {
        unsetImage_43_hires_url();
      } else {
        setImage_43_hires_url((String)value);
      }
      break;

    case BARCODE:
      if (value == null) {
        unsetBarcode();
      } else {
        setBarcode((String)value);
      }
      break;

    }
  }

  /**
   * Returns the stored objects directly, so mutable values such as lists and DateTime are shared
   * with the caller; a null field argument fails in the switch with NullPointerException.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case OFFER_ID:
      return getOffer_id();

    case COMPANY:
      return getCompany();

    case TITLE:
      return getTitle();

    case TEXT:
      return getText();

    case EFFECTIVE:
      return getEffective();

    case EXPIRES:
      return getExpires();

    case THUMB_URL:
      return getThumb_url();

    case LINK_URL:
      return getLink_url();

    case CATEGORIES:
      return getCategories();

    case GROUPS:
      return getGroups();

    case OPENED:
      // Primitive values are boxed into new wrapper objects; the value is returned whether or not
      // the isset bit is raised.
      return new Boolean(isOpened());

    case OFFER_CODE:
      return new Integer(getOffer_code());

    case HEARD_TIME:
      return getHeard_time();

    case ICON_URL:
      return getIcon_url();

    case IMAGE_32_HIRES_URL:
      return getImage_32_hires_url();

    case IMAGE_43_LORES_URL:
      return getImage_43_lores_url();

    case IMAGE_43_HIRES_URL:
      return getImage_43_hires_url();

    case BARCODE:
      return getBarcode();

    }
    // Reached only if a _Fields constant has no case above, since every current constant returns
    // inside the switch.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // An explicit null check gives a clear IllegalArgumentException instead of the
    // NullPointerException the switch would otherwise throw.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case OFFER_ID:
      return isSetOffer_id();
    case COMPANY:
      return isSetCompany();
    case TITLE:
      return isSetTitle();
    case TEXT:
      return isSetText();
    case EFFECTIVE:
      return isSetEffective();
    case EXPIRES:
      return isSetExpires();
    case THUMB_URL:
      return isSetThumb_url();
    case LINK_URL:
      return isSetLink_url();
    case CATEGORIES:
      return isSetCategories();
    case GROUPS:
      return isSetGroups();
    case OPENED:
      return isSetOpened();
    case OFFER_CODE:
      return isSetOffer_code();
    case HEARD_TIME:
      return isSetHeard_time();
    case ICON_URL:
      return isSetIcon_url();
    case IMAGE_32_HIRES_URL:
      return isSetImage_32_hires_url();
    case IMAGE_43_LORES_URL:
      return isSetImage_43_lores_url();
    case IMAGE_43_HIRES_URL:
      return isSetImage_43_hires_url();
    case BARCODE:
      return isSetBarcode();
    }
    // Like getFieldValue, reachable only for a constant without a case in the switch.
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Dispatches to the typed overload only for Offer_Icon instances; any other type, including
    // null, is unequal.
    if (that == null)
      return false;
    if (that instanceof Offer_Icon)
      return this.equals((Offer_Icon)that);
    return false;
  }

  /**
   * Compares fields in id order and returns on the first difference; for each reference field,
   * both absent counts as equal, only one present counts as unequal, and both present compares
   * with equals.
   */
  public boolean equals(Offer_Icon that) {
    if (that == null)
      return false;

    // The leading "true &&" has no effect; presence reduces to the null test in isSetOffer_id.
    boolean this_present_offer_id = true && this.isSetOffer_id();
    boolean that_present_offer_id = true && that.isSetOffer_id();
    if (this_present_offer_id || that_present_offer_id) {
      if (!(this_present_offer_id && that_present_offer_id))
        return false;
      if (!this.offer_id.equals(that.offer_id))
        return false;
    }

    boolean this_present_company = true && this.isSetCompany();
    boolean that_present_company = true && that.isSetCompany();
    if (this_present_company || that_present_company) {
      if (!(this_present_company && that_present_company))
        return false;
      if (!this.company.equals(that.company))
        return false;
    }

    boolean this_present_title = true && this.isSetTitle();
    boolean that_present_title = true && that.isSetTitle();
    if (this_present_title || that_present_title) {
      if (!(this_present_title && that_present_title))
        return false;
      if (!this.title.equals(that.title))
        return false;
    }

    boolean this_present_text = true && this.isSetText();
    boolean that_present_text = true && that.isSetText();
    if (this_present_text || that_present_text) {
      if (!(this_present_text && that_present_text))
        return false;
      if (!this.text.equals(that.text))
        return false;
    }

    boolean this_present_effective = true && this.isSetEffective();
    boolean that_present_effective = true && that.isSetEffective();
    if (this_present_effective || that_present_effective) {
      if (!(this_present_effective && that_present_effective))
        return false;
      if (!this.effective.equals(that.effective))
        return false;
    }

    boolean this_present_expires = true && this.isSetExpires();
    boolean that_present_expires = true && that.isSetExpires();
    if (this_present_expires || that_present_expires) {
      if (!(this_present_expires && that_present_expires))
        return false;
      if (!this.expires.equals(that.expires))
        return false;
    }

    boolean this_present_thumb_url = true && this.isSetThumb_url();
    boolean that_present_thumb_url = true && that.isSetThumb_url();
    if (this_present_thumb_url || that_present_thumb_url) {
      if (!(this_present_thumb_url && that_present_thumb_url))
        return false;
      if (!this.thumb_url.equals(that.thumb_url))
        return false;
    }

    boolean this_present_link_url = true && this.isSetLink_url();
    boolean that_present_link_url = true && that.isSetLink_url();
    if (this_present_link_url || that_present_link_url) {
      if (!(this_present_link_url && that_present_link_url))
        return false;
      if (!this.link_url.equals(that.link_url))
        return false;
    }

    boolean this_present_categories = true && this.isSetCategories();
    boolean that_present_categories = true && that.isSetCategories();
    if (this_present_categories || that_present_categories) {
      if (!(this_present_categories && that_present_categories))
        return false;
      if (!this.categories.equals(that.categories))
        return false;
    }

    boolean this_present_groups = true && this.isSetGroups();
    boolean that_present_groups = true && that.isSetGroups();
    if (this_present_groups || that_present_groups) {
      if (!(this_present_groups && that_present_groups))
        return false;
      if (!this.groups.equals(that.groups))
        return false;
    }

    // Both presence flags are constant true, so the isset bits are not consulted: an object with
    // opened unset (false) equals one with opened explicitly set to false.
    boolean this_present_opened = true;
    boolean that_present_opened = true;
    if (this_present_opened || that_present_opened) {
      if (!(this_present_opened && that_present_opened))
        return false;
      // Plain value comparison of the primitive; offer_code below follows the same pattern, so an
      // unset 0 equals an explicit 0.
      if (this.opened != that.opened)
        return false;
    }

    boolean this_present_offer_code = true;
    boolean that_present_offer_code = true;
    if (this_present_offer_code || that_present_offer_code) {
      if (!(this_present_offer_code && that_present_offer_code))
        return false;
      if (this.offer_code != that.offer_code)
        return false;
    }

    boolean this_present_heard_time = true && this.isSetHeard_time();
    boolean that_present_heard_time = true && that.isSetHeard_time();
    if (this_present_heard_time || that_present_heard_time) {
      if (!(this_present_heard_time && that_present_heard_time))
        return false;
      if (!this.heard_time.equals(that.heard_time))
        return false;
    }

    boolean this_present_icon_url = true && this.isSetIcon_url();
    boolean that_present_icon_url = true && that.isSetIcon_url();
    if (this_present_icon_url || that_present_icon_url) {
      if (!(this_present_icon_url && that_present_icon_url))
        return false;
      if (!this.icon_url.equals(that.icon_url))
        return false;
    }

    boolean this_present_image_32_hires_url = true && this.isSetImage_32_hires_url();
    boolean that_present_image_32_hires_url = true && that.isSetImage_32_hires_url();
    if (this_present_image_32_hires_url || that_present_image_32_hires_url) {
      if (!(this_present_image_32_hires_url && that_present_image_32_hires_url))
        return false;
      if (!this.image_32_hires_url.equals(that.image_32_hires_url))
        return false;
    }

    boolean this_present_image_43_lores_url = true && this.isSetImage_43_lores_url();
    boolean that_present_image_43_lores_url = true && that.isSetImage_43_lores_url();
    if (this_present_image_43_lores_url || that_present_image_43_lores_url) {
      if (!(this_present_image_43_lores_url && that_present_image_43_lores_url))
        return false;
      if (!this.image_43_lores_url.equals(that.image_43_lores_url))
        return false;
    }

    boolean this_present_image_43_hires_url = true && this.isSetImage_43_hires_url();
    boolean that_present_image_43_hires_url = true && that.isSetImage_43_hires_url();
    if (this_present_image_43_hires_url || that_present_image_43_hires_url) {
      if (!(this_present_image_43_hires_url && that_present_image_43_hires_url))
        return false;
      if (!this.image_43_hires_url.equals(that.image_43_hires_url))
        return false;
    }

    boolean this_present_barcode = true && this.isSetBarcode();
    boolean that_present_barcode = true && that.isSetBarcode();
    if (this_present_barcode || that_present_barcode) {
      if (!(this_present_barcode && that_present_barcode))
        return false;
      if (!this.barcode.equals(that.barcode))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Returns a constant, so any two instances share a hash code and equal instances meet the
    // hashCode contract trivially.
    return 0;
  }

  public int compareTo(Offer_Icon other) {
    // Objects of different runtime classes, such as a subclass, are ordered by class name before
    // any field is looked at.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    Offer_Icon typedOther = (Offer_Icon)other;

    // Presence is compared first, and Boolean ordering puts false before true, so an instance
    // lacking offer_id sorts before one that has it: FALSE.compareTo(TRUE) gives -1.
    lastComparison = Boolean.valueOf(isSetOffer_id()).compareTo(typedOther.isSetOffer_id());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetOffer_id()) {
      // Reached only when both sides have the field, since the presence comparison above returned
      // otherwise; TBaseHelper.compareTo supplies the value ordering.
      lastComparison = TBaseHelper.compareTo(this.offer_id, typedOther.offer_id);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCompany()).compareTo(typedOther.isSetCompany());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCompany()) {
      lastComparison = TBaseHelper.compareTo(this.company, typedOther.company);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetTitle()).compareTo(typedOther.isSetTitle());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetTitle()) {
      lastComparison = TBaseHelper.compareTo(this.title, typedOther.title);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetText()).compareTo(typedOther.isSetText());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetText()) {
      lastComparison = TBaseHelper.compareTo(this.text, typedOther.text);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetEffective()).compareTo(typedOther.isSetEffective());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetEffective()) {
      lastComparison = TBaseHelper.compareTo(this.effective, typedOther.effective);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetExpires()).compareTo(typedOther.isSetExpires());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetExpires()) {
      lastComparison = TBaseHelper.compareTo(this.expires, typedOther.expires);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetThumb_url()).compareTo(typedOther.isSetThumb_url());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetThumb_url()) {
      lastComparison = TBaseHelper.compareTo(this.thumb_url, typedOther.thumb_url);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetLink_url()).compareTo(typedOther.isSetLink_url());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetLink_url()) {
      lastComparison = TBaseHelper.compareTo(this.link_url, typedOther.link_url);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetCategories()).compareTo(typedOther.isSetCategories());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetCategories()) {
      lastComparison = TBaseHelper.compareTo(this.categories, typedOther.categories);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetGroups()).compareTo(typedOther.isSetGroups());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetGroups()) {
      lastComparison = TBaseHelper.compareTo(this.groups, typedOther.groups);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    // Unlike equals, ordering for the two primitives does consult the isset bits, so an unset
    // opened sorts before a set one whatever the values.
    lastComparison = Boolean.valueOf(isSetOpened()).compareTo(typedOther.isSetOpened());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetOpened()) {
      lastComparison = TBaseHelper.compareTo(this.opened, typedOther.opened);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetOffer_code()).compareTo(typedOther.isSetOffer_code());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetOffer_code()) {
      lastComparison = TBaseHelper.compareTo(this.offer_code, typedOther.offer_code);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetHeard_time()).compareTo(typedOther.isSetHeard_time());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetHeard_time()) {
      lastComparison = TBaseHelper.compareTo(this.heard_time, typedOther.heard_time);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetIcon_url()).compareTo(typedOther.isSetIcon_url());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIcon_url()) {
      lastComparison = TBaseHelper.compareTo(this.icon_url, typedOther.icon_url);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetImage_32_hires_url()).compareTo(typedOther.isSetImage_32_hires_url());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetImage_32_hires_url()) {
      lastComparison = TBaseHelper.compareTo(this.image_32_hires_url, typedOther.image_32_hires_url);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetImage_43_lores_url()).compareTo(typedOther.isSetImage_43_lores_url());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetImage_43_lores_url()) {
      lastComparison = TBaseHelper.compareTo(this.image_43_lores_url, typedOther.image_43_lores_url);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetImage_43_hires_url()).compareTo(typedOther.isSetImage_43_hires_url());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetImage_43_hires_url()) {
      lastComparison = TBaseHelper.compareTo(this.image_43_hires_url, typedOther.image_43_hires_url);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetBarcode()).compareTo(typedOther.isSetBarcode());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetBarcode()) {
      lastComparison = TBaseHelper.compareTo(this.barcode, typedOther.barcode);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Delegates to the enum lookup, so an unknown id yields null.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Decodes into this instance without clearing it first: fields absent from the stream keep their
   * current values, and a field id that appears twice ends with the later value.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      // Each iteration consumes one field header; the loop exits only on a STOP type, which write
      // emits with writeFieldStop.
      field = iprot.readFieldBegin();
      if (field.type == TType.STOP) { 
        break;
      }
      // Dispatches on the numeric id, so the wire names are never used; keep these case numbers in
      // step with the TField descriptors.
      switch (field.id) {
        case 1: // OFFER_ID
          if (field.type == TType.STRING) {
            this.offer_id = iprot.readString();
          } else { 
            // A known id with an unexpected wire type is skipped rather than rejected, leaving the
            // field unchanged; for example, id 1 sent as I32 does not set offer_id.
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // COMPANY
          if (field.type == TType.STRING) {
            this.company = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // TITLE
          if (field.type == TType.STRING) {
            this.title = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // TEXT
          if (field.type == TType.STRING) {
            this.text = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // EFFECTIVE
          if (field.type == TType.STRUCT) {
            // A fresh DateTime is allocated before decoding, so any DateTime previously held is
            // replaced, not updated.
            this.effective = new DateTime();
            this.effective.read(iprot);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // EXPIRES
          if (field.type == TType.STRUCT) {
            this.expires = new DateTime();
            this.expires.read(iprot);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // THUMB_URL
          if (field.type == TType.STRING) {
            this.thumb_url = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 8: // LINK_URL
          if (field.type == TType.STRING) {
            this.link_url = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 9: // CATEGORIES
          if (field.type == TType.LIST) {
            {
              // The list header gives the element count that drives the loop; elements are read as
              // strings with no further type check.
              TList list = iprot.readListBegin();
              // Pre-sizes the list from the count in the header, which comes from the input data.
              this.categories = new ArrayList<String>(list.size);
              for (int i = 0; i < list.size; ++i)
              {
                String elem;
                elem = iprot.readString();
                this.categories.add(elem);
              }
              iprot.readListEnd();
            }
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 10: // GROUPS
          if (field.type == TType.LIST) {
            {
              TList list = iprot.readListBegin();
              this.groups = new ArrayList<String>(list.size);
              for (int i = 0; i < list.size; ++i)
              {
                String elem;
                elem = iprot.readString();
                this.groups.add(elem);
              }
              iprot.readListEnd();
            }
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 11: // OPENED
          if (field.type == TType.BOOL) {
            // The bit is raised only when a BOOL actually arrives; a skipped or missing field
            // leaves both value and bit as they were.
            this.opened = iprot.readBool();
            setOpenedIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 12: // OFFER_CODE
          if (field.type == TType.I32) {
            this.offer_code = iprot.readI32();
            setOffer_codeIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 13: // HEARD_TIME
          if (field.type == TType.STRUCT) {
            this.heard_time = new DateTime();
            this.heard_time.read(iprot);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 14: // ICON_URL
          if (field.type == TType.STRING) {
            this.icon_url = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 15: // IMAGE_32_HIRES_URL
          if (field.type == TType.STRING) {
            this.image_32_hires_url = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 16: // IMAGE_43_LORES_URL
          if (field.type == TType.STRING) {
            this.image_43_lores_url = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 17: // IMAGE_43_HIRES_URL
          if (field.type == TType.STRING) {
            this.image_43_hires_url = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 18: // BARCODE
          if (field.type == TType.STRING) {
            this.barcode = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        // Unknown ids are skipped by wire type, so data written with extra fields can still be
        // read.
        default:
          TProtocolUtil.skip(iprot, field.type);
      }
      // Called for every field, including skipped ones, to keep the protocol's field framing
      // balanced.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // validate has an empty body, so decoding never rejects a struct for missing fields.
    validate();
  }

  /**
   * Emits fields in ascending id order; reference fields are written only when non-null, and the
   * two primitives are written unconditionally.
   */
  public void write(TProtocol oprot) throws TException {
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    // A null field is omitted entirely rather than encoded, so a reader keeps its own prior value
    // for it.
    if (this.offer_id != null) {
      oprot.writeFieldBegin(OFFER_ID_FIELD_DESC);
      oprot.writeString(this.offer_id);
      oprot.writeFieldEnd();
    }
    if (this.company != null) {
      oprot.writeFieldBegin(COMPANY_FIELD_DESC);
      oprot.writeString(this.company);
      oprot.writeFieldEnd();
    }
    if (this.title != null) {
      oprot.writeFieldBegin(TITLE_FIELD_DESC);
      oprot.writeString(this.title);
      oprot.writeFieldEnd();
    }
    if (this.text != null) {
      oprot.writeFieldBegin(TEXT_FIELD_DESC);
      oprot.writeString(this.text);
      oprot.writeFieldEnd();
    }
    if (this.effective != null) {
      oprot.writeFieldBegin(EFFECTIVE_FIELD_DESC);
      this.effective.write(oprot);
      oprot.writeFieldEnd();
    }
    if (this.expires != null) {
      oprot.writeFieldBegin(EXPIRES_FIELD_DESC);
      this.expires.write(oprot);
      oprot.writeFieldEnd();
    }
    if (this.thumb_url != null) {
      oprot.writeFieldBegin(THUMB_URL_FIELD_DESC);
      oprot.writeString(this.thumb_url);
      oprot.writeFieldEnd();
    }
    if (this.link_url != null) {
      oprot.writeFieldBegin(LINK_URL_FIELD_DESC);
      oprot.writeString(this.link_url);
      oprot.writeFieldEnd();
    }
    if (this.categories != null) {
      oprot.writeFieldBegin(CATEGORIES_FIELD_DESC);
      {
        // The header records STRING as element type and the current size; each element is then
        // written as a String, and a null element would reach writeString as null.
        oprot.writeListBegin(new TList(TType.STRING, this.categories.size()));
        for (String elem : this.categories)
        {
          oprot.writeString(elem);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    if (this.groups != null) {
      oprot.writeFieldBegin(GROUPS_FIELD_DESC);
      {
        oprot.writeListBegin(new TList(TType.STRING, this.groups.size()));
        for (String elem : this.groups)
        {
          oprot.writeString(elem);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    // opened and offer_code are written even when their isset bits are clear, so a round trip
    // turns an unset field into a present default; read then raises its bit.
    oprot.writeFieldBegin(OPENED_FIELD_DESC);
    oprot.writeBool(this.opened);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(OFFER_CODE_FIELD_DESC);
    oprot.writeI32(this.offer_code);
    oprot.writeFieldEnd();
    if (this.heard_time != null) {
      oprot.writeFieldBegin(HEARD_TIME_FIELD_DESC);
      this.heard_time.write(oprot);
      oprot.writeFieldEnd();
    }
    if (this.icon_url != null) {
      oprot.writeFieldBegin(ICON_URL_FIELD_DESC);
      oprot.writeString(this.icon_url);
      oprot.writeFieldEnd();
    }
    if (this.image_32_hires_url != null) {
      oprot.writeFieldBegin(IMAGE_32_HIRES_URL_FIELD_DESC);
      oprot.writeString(this.image_32_hires_url);
      oprot.writeFieldEnd();
    }
    if (this.image_43_lores_url != null) {
      oprot.writeFieldBegin(IMAGE_43_LORES_URL_FIELD_DESC);
      oprot.writeString(this.image_43_lores_url);
      oprot.writeFieldEnd();
    }
    if (this.image_43_hires_url != null) {
      oprot.writeFieldBegin(IMAGE_43_HIRES_URL_FIELD_DESC);
      oprot.writeString(this.image_43_hires_url);
      oprot.writeFieldEnd();
    }
    if (this.barcode != null) {
      oprot.writeFieldBegin(BARCODE_FIELD_DESC);
      oprot.writeString(this.barcode);
      oprot.writeFieldEnd();
    }
    // The STOP marker ends the field list and is what terminates the loop in read.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Produces a fixed layout such as "Offer_Icon(offer_id:null, company:..., opened:false,
    // offer_code:0, ...)" with every field listed; strings appear unquoted.
    StringBuilder sb = new StringBuilder("Offer_Icon(");
    boolean first = true;

    sb.append("offer_id:");
    if (this.offer_id == null) {
      sb.append("null");
    } else {
      sb.append(this.offer_id);
    }
    // Once first is cleared after the opening field, each later field gets a ", " separator.
    first = false;
    if (!first) sb.append(", ");
    sb.append("company:");
    if (this.company == null) {
      sb.append("null");
    } else {
      sb.append(this.company);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("title:");
    if (this.title == null) {
      sb.append("null");
    } else {
      sb.append(this.title);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("text:");
    if (this.text == null) {
      sb.append("null");
    } else {
      sb.append(this.text);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("effective:");
    if (this.effective == null) {
      sb.append("null");
    } else {
      sb.append(this.effective);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("expires:");
    if (this.expires == null) {
      sb.append("null");
    } else {
      sb.append(this.expires);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("thumb_url:");
    if (this.thumb_url == null) {
      sb.append("null");
    } else {
      sb.append(this.thumb_url);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("link_url:");
    if (this.link_url == null) {
      sb.append("null");
    } else {
      sb.append(this.link_url);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("categories:");
    if (this.categories == null) {
      sb.append("null");
    } else {
      sb.append(this.categories);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("groups:");
    if (this.groups == null) {
      sb.append("null");
    } else {
      sb.append(this.groups);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("opened:");
    // Primitives are printed by value alone, so an unset offer_code shows as 0, the same as an
    // explicit 0.
    sb.append(this.opened);
    first = false;
    if (!first) sb.append(", ");
    sb.append("offer_code:");
    sb.append(this.offer_code);
    first = false;
    if (!first) sb.append(", ");
    sb.append("heard_time:");
    if (this.heard_time == null) {
      sb.append("null");
    } else {
      sb.append(this.heard_time);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("icon_url:");
    if (this.icon_url == null) {
      sb.append("null");
    } else {
      sb.append(this.icon_url);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("image_32_hires_url:");
    if (this.image_32_hires_url == null) {
      sb.append("null");
    } else {
      sb.append(this.image_32_hires_url);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("image_43_lores_url:");
    if (this.image_43_lores_url == null) {
      sb.append("null");
    } else {
      sb.append(this.image_43_lores_url);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("image_43_hires_url:");
    if (this.image_43_hires_url == null) {
      sb.append("null");
    } else {
      sb.append(this.image_43_hires_url);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("barcode:");
    if (this.barcode == null) {
      sb.append("null");
    } else {
      sb.append(this.barcode);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * Has no checks; read and write both call it, so adding checks here would affect decoding as
   * well as encoding.
   */
  public void validate() throws TException {
  }

  /**
   * Replaces default Java serialization with the Thrift compact encoding of write; readObject must
   * use the same protocol, or stored bytes cannot be read back.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      // Wraps the stream so Thrift writes straight into it; Thrift failures surface as
      // IOException, as Java serialization expects.
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Skips defaultReadObject and rebuilds state purely by calling read on the compact-encoded bytes
   * that writeObject produced.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // Java deserialization does not run field initializers, so the isset bits are recreated here.
      __isset_bit_vector = new BitSet(1);
      // Reference fields start as null here, and read assigns only the fields present in the
      // stream; write always includes opened and offer_code, which raises both bits.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

}
