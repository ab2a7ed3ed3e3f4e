/*
 * Read-only model parsed from JSON by Gson, with five nullable fields exposed through getters
 * only. Each field takes its value from the JSON key named in the matching public constant and
 * stays null when that key is absent.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class GetCompClassSchema {
  /**
   * The Java field alt2wdName and the JSON key alt_2wd_name differ, so only this annotation links
   * them. Renaming the field keeps the binding, but changing the constant changes which key is
   * read.
   */
  public static final String SERIALIZED_NAME_ALT_2WD_NAME = "alt_2wd_name";
  @SerializedName(SERIALIZED_NAME_ALT_2WD_NAME)
  private String alt2wdName;

  public static final String SERIALIZED_NAME_ID = "id";
  @SerializedName(SERIALIZED_NAME_ID)
  private Long id;

  public static final String SERIALIZED_NAME_IS_CUSTOM = "is_custom";
  @SerializedName(SERIALIZED_NAME_IS_CUSTOM)
  private Boolean isCustom;

  public static final String SERIALIZED_NAME_NAME = "name";
  @SerializedName(SERIALIZED_NAME_NAME)
  private String name;

  public static final String SERIALIZED_NAME_NAME_SHORT = "name_short";
  @SerializedName(SERIALIZED_NAME_NAME_SHORT)
  private String nameShort;

  /**
   * Get alt2wdName
   * @return alt2wdName
   */
  @javax.annotation.Nullable
  public String getAlt2wdName() {
    return alt2wdName;
  }


  /**
   * Get id
   * @return id
   */
  @javax.annotation.Nullable
  public Long getId() {
    return id;
  }


  /**
   * Get isCustom
   * @return isCustom
   */
  @javax.annotation.Nullable
  public Boolean getIsCustom() {
    return isCustom;
  }


  /**
   * Get name
   * @return name
   */
  @javax.annotation.Nullable
  public String getName() {
    return name;
  }


  /**
   * Get nameShort
   * @return nameShort
   */
  @javax.annotation.Nullable
  public String getNameShort() {
    return nameShort;
  }
}
