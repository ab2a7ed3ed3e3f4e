/*
 * Holds one split record with three JSON keys: ms and t as Integers and when as a String. Values
 * are set through chained fluent setters and read through nullable getters. Instances appear as
 * list elements in UpdateRunResultSchema's split_times.
 */
package com.dormerix.model;

import com.google.gson.annotations.SerializedName;

public class SplitTimeSchema {
  /**
   * ms and t are boxed, so null means the key was absent or never set, which is distinct from 0.
   */
  public static final String SERIALIZED_NAME_MS = "ms";
  @SerializedName(SERIALIZED_NAME_MS)
  private Integer ms;

  public static final String SERIALIZED_NAME_T = "t";
  @SerializedName(SERIALIZED_NAME_T)
  private Integer t;

  public static final String SERIALIZED_NAME_WHEN = "when";
  @SerializedName(SERIALIZED_NAME_WHEN)
  private String when;

  public SplitTimeSchema when(String when) {
    this.when = when;
    return this;
  }

  public SplitTimeSchema t(Integer t) {
    this.t = t;
    return this;
  }

  public SplitTimeSchema ms(Integer ms) {
    this.ms = ms;
    return this;
  }

  /**
   * Get ms
   * @return ms
   */
  @javax.annotation.Nullable
  public Integer getMs() {
    return ms;
  }


  /**
   * Get t
   * @return t
   */
  @javax.annotation.Nullable
  public Integer getT() {
    return t;
  }


  /**
   * Get when
   * @return when
   */
  @javax.annotation.Nullable
  public String getWhen() {
    return when;
  }
}
