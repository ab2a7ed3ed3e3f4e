/*
 * Holds one event type's settings as a Gson-mapped model: lists of classes, default questions and
 * modifiers, names, run formats, and a set of scoring switches and penalty values, each bound to a
 * snake_case JSON key. Callers build or change it through chainable setters, plain setters and
 * add-item helpers, and read it through getters that return the stored objects themselves. JSON
 * read through the adapter made by CustomTypeAdapterFactory is first read whole, then checked by
 * validateJsonElement against the two static key sets, and only then turned into fields by Gson's
 * delegate adapter. equals, hashCode and toString each cover all 25 fields in the same order.
 */
package com.dormerix.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.dormerix.invoker.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class EventTypeSchema {
  public static final String SERIALIZED_NAME_CLASSES = "classes";
  @SerializedName(SERIALIZED_NAME_CLASSES)
  private List<CompClassSchema> classes = new ArrayList<>();

  /**
   * Boxed so that an unset value stays null and differs from false; the key is required in
   * validated JSON, but the type of its value is not checked in validateJsonElement.
   */
  public static final String SERIALIZED_NAME_ALLOWS_CO_DRIVER = "allows_co_driver";
  @SerializedName(SERIALIZED_NAME_ALLOWS_CO_DRIVER)
  private Boolean allowsCoDriver;

  public static final String SERIALIZED_NAME_DEFAULT_QUESTIONS = "default_questions";
  @SerializedName(SERIALIZED_NAME_DEFAULT_QUESTIONS)
  private List<QuestionSchema> defaultQuestions = new ArrayList<>();

  public static final String SERIALIZED_NAME_MODIFIERS = "modifiers";
  @SerializedName(SERIALIZED_NAME_MODIFIERS)
  private List<ClassModifierSchema> modifiers = new ArrayList<>();

  public static final String SERIALIZED_NAME_NAME_SHORT = "name_short";
  @SerializedName(SERIALIZED_NAME_NAME_SHORT)
  private String nameShort;

  public static final String SERIALIZED_NAME_NAME = "name";
  @SerializedName(SERIALIZED_NAME_NAME)
  private String name;

  public static final String SERIALIZED_NAME_RUN_RESULT_FORMAT = "run_result_format";
  @SerializedName(SERIALIZED_NAME_RUN_RESULT_FORMAT)
  private String runResultFormat;

  public static final String SERIALIZED_NAME_RUN_TIME_FORMAT = "run_time_format";
  @SerializedName(SERIALIZED_NAME_RUN_TIME_FORMAT)
  private String runTimeFormat;

  public static final String SERIALIZED_NAME_SCORING_ENABLE_CONES = "scoring_enable_cones";
  @SerializedName(SERIALIZED_NAME_SCORING_ENABLE_CONES)
  private Boolean scoringEnableCones;

  public static final String SERIALIZED_NAME_SCORING_CONES_PENALTY_SECONDS = "scoring_cones_penalty_seconds";
  @SerializedName(SERIALIZED_NAME_SCORING_CONES_PENALTY_SECONDS)
  private Integer scoringConesPenaltySeconds;

  public static final String SERIALIZED_NAME_SCORING_CONES_PROMPT_NOTE = "scoring_cones_prompt_note";
  @SerializedName(SERIALIZED_NAME_SCORING_CONES_PROMPT_NOTE)
  private Boolean scoringConesPromptNote;

  public static final String SERIALIZED_NAME_SCORING_ENABLE_GATES = "scoring_enable_gates";
  @SerializedName(SERIALIZED_NAME_SCORING_ENABLE_GATES)
  private Boolean scoringEnableGates;

  public static final String SERIALIZED_NAME_SCORING_CONES_GATE_SECONDS = "scoring_cones_gate_seconds";
  @SerializedName(SERIALIZED_NAME_SCORING_CONES_GATE_SECONDS)
  private Integer scoringConesGateSeconds;

  public static final String SERIALIZED_NAME_SCORING_CONES_GATE_IS_DNF = "scoring_cones_gate_is_dnf";
  @SerializedName(SERIALIZED_NAME_SCORING_CONES_GATE_IS_DNF)
  private Boolean scoringConesGateIsDnf;

  public static final String SERIALIZED_NAME_SCORING_ENABLE_MANUAL_PENALTY = "scoring_enable_manual_penalty";
  @SerializedName(SERIALIZED_NAME_SCORING_ENABLE_MANUAL_PENALTY)
  private Boolean scoringEnableManualPenalty;

  public static final String SERIALIZED_NAME_ENABLE_DISTANCE_SCORING = "enable_distance_scoring";
  @SerializedName(SERIALIZED_NAME_ENABLE_DISTANCE_SCORING)
  private Boolean enableDistanceScoring;

  public static final String SERIALIZED_NAME_NO_TIME_MEANS_SLOWEST_IN_CLASS = "no_time_means_slowest_in_class";
  @SerializedName(SERIALIZED_NAME_NO_TIME_MEANS_SLOWEST_IN_CLASS)
  private Boolean noTimeMeansSlowestInClass;

  /**
   * Optional key, so the field is null whenever the input leaves it out.
   */
  public static final String SERIALIZED_NAME_TIME_MOD_MS_MISSING_TIME = "time_mod_ms_missing_time";
  @SerializedName(SERIALIZED_NAME_TIME_MOD_MS_MISSING_TIME)
  private Integer timeModMsMissingTime;

  public static final String SERIALIZED_NAME_SCORING_TYPE = "scoring_type";
  @SerializedName(SERIALIZED_NAME_SCORING_TYPE)
  private String scoringType;

  public static final String SERIALIZED_NAME_SCORING_ENABLE_DNF = "scoring_enable_dnf";
  @SerializedName(SERIALIZED_NAME_SCORING_ENABLE_DNF)
  private Boolean scoringEnableDnf;

  public static final String SERIALIZED_NAME_SCORING_DNF_PENALTY_SECONDS = "scoring_dnf_penalty_seconds";
  @SerializedName(SERIALIZED_NAME_SCORING_DNF_PENALTY_SECONDS)
  private Integer scoringDnfPenaltySeconds;

  /**
   * This field and the three after it are optional Booleans, so each may be null even after a
   * successful, validated read.
   */
  public static final String SERIALIZED_NAME_SCORING_DNF_USE_SLOWEST_TIME_IN_CLASS = "scoring_dnf_use_slowest_time_in_class";
  @SerializedName(SERIALIZED_NAME_SCORING_DNF_USE_SLOWEST_TIME_IN_CLASS)
  private Boolean scoringDnfUseSlowestTimeInClass;

  public static final String SERIALIZED_NAME_SCORE_BY_MOST_COMMON_RUN_COUNT = "score_by_most_common_run_count";
  @SerializedName(SERIALIZED_NAME_SCORE_BY_MOST_COMMON_RUN_COUNT)
  private Boolean scoreByMostCommonRunCount;

  public static final String SERIALIZED_NAME_ALLOW_COLLAPSE2WD_IN_RESULTS = "allow_collapse_2wd_in_results";
  @SerializedName(SERIALIZED_NAME_ALLOW_COLLAPSE2WD_IN_RESULTS)
  private Boolean allowCollapse2wdInResults;

  public static final String SERIALIZED_NAME_SHOW_CLASS_SELECTION_IN_RESULTS = "show_class_selection_in_results";
  @SerializedName(SERIALIZED_NAME_SHOW_CLASS_SELECTION_IN_RESULTS)
  private Boolean showClassSelectionInResults;


  /**
   * Stores the given list reference as is and returns this so calls can be chained. Passing null
   * leaves the field null; a later addClassesItem then creates a fresh list.
   */
  public EventTypeSchema classes(List<CompClassSchema> classes) {
    
    this.classes = classes;
    return this;
  }

  /**
   * Re-creates the list only when it is null, so items added after classes(null) or
   * setClasses(null) still land in a new ArrayList. Duplicates and null items are appended without
   * checks.
   */
  public EventTypeSchema addClassesItem(CompClassSchema classesItem) {
    if (this.classes == null) {
      this.classes = new ArrayList<>();
    }
    this.classes.add(classesItem);
    return this;
  }

  @javax.annotation.Nonnull
  public List<CompClassSchema> getClasses() {
    return classes;
  }


  /**
   * Same effect as classes(...) without the chaining return value; the list is kept by reference,
   * not copied.
   */
  public void setClasses(List<CompClassSchema> classes) {
    this.classes = classes;
  }


  public EventTypeSchema allowsCoDriver(Boolean allowsCoDriver) {
    
    this.allowsCoDriver = allowsCoDriver;
    return this;
  }

  @javax.annotation.Nonnull
  public Boolean getAllowsCoDriver() {
    return allowsCoDriver;
  }


  public void setAllowsCoDriver(Boolean allowsCoDriver) {
    this.allowsCoDriver = allowsCoDriver;
  }


  public EventTypeSchema defaultQuestions(List<QuestionSchema> defaultQuestions) {
    
    this.defaultQuestions = defaultQuestions;
    return this;
  }

  /**
   * Follows the same lazy creation as addClassesItem: a null list is replaced by an empty
   * ArrayList before the item is appended.
   */
  public EventTypeSchema addDefaultQuestionsItem(QuestionSchema defaultQuestionsItem) {
    if (this.defaultQuestions == null) {
      this.defaultQuestions = new ArrayList<>();
    }
    this.defaultQuestions.add(defaultQuestionsItem);
    return this;
  }

  /**
   * Returns the stored list itself, so edits made through it show up in this object.
   */
  @javax.annotation.Nonnull
  public List<QuestionSchema> getDefaultQuestions() {
    return defaultQuestions;
  }


  public void setDefaultQuestions(List<QuestionSchema> defaultQuestions) {
    this.defaultQuestions = defaultQuestions;
  }


  public EventTypeSchema modifiers(List<ClassModifierSchema> modifiers) {
    
    this.modifiers = modifiers;
    return this;
  }

  /**
   * A null modifiers list is replaced before the add, so this never throws for a missing list.
   */
  public EventTypeSchema addModifiersItem(ClassModifierSchema modifiersItem) {
    if (this.modifiers == null) {
      this.modifiers = new ArrayList<>();
    }
    this.modifiers.add(modifiersItem);
    return this;
  }

  @javax.annotation.Nonnull
  public List<ClassModifierSchema> getModifiers() {
    return modifiers;
  }


  public void setModifiers(List<ClassModifierSchema> modifiers) {
    this.modifiers = modifiers;
  }


  public EventTypeSchema nameShort(String nameShort) {
    
    this.nameShort = nameShort;
    return this;
  }

  /**
   * Null until set or read from JSON. Validation only requires the JSON value to be a primitive,
   * so a number or boolean under name_short passes that check.
   */
  @javax.annotation.Nonnull
  public String getNameShort() {
    return nameShort;
  }


  public void setNameShort(String nameShort) {
    this.nameShort = nameShort;
  }


  public EventTypeSchema name(String name) {
    
    this.name = name;
    return this;
  }

  @javax.annotation.Nonnull
  public String getName() {
    return name;
  }


  public void setName(String name) {
    this.name = name;
  }


  public EventTypeSchema runResultFormat(String runResultFormat) {
    
    this.runResultFormat = runResultFormat;
    return this;
  }

  @javax.annotation.Nonnull
  public String getRunResultFormat() {
    return runResultFormat;
  }


  public void setRunResultFormat(String runResultFormat) {
    this.runResultFormat = runResultFormat;
  }


  public EventTypeSchema runTimeFormat(String runTimeFormat) {
    
    this.runTimeFormat = runTimeFormat;
    return this;
  }

  @javax.annotation.Nonnull
  public String getRunTimeFormat() {
    return runTimeFormat;
  }


  public void setRunTimeFormat(String runTimeFormat) {
    this.runTimeFormat = runTimeFormat;
  }


  public EventTypeSchema scoringEnableCones(Boolean scoringEnableCones) {
    
    this.scoringEnableCones = scoringEnableCones;
    return this;
  }

  @javax.annotation.Nonnull
  public Boolean getScoringEnableCones() {
    return scoringEnableCones;
  }


  public void setScoringEnableCones(Boolean scoringEnableCones) {
    this.scoringEnableCones = scoringEnableCones;
  }


  /**
   * Accepts null, which clears the value; the key may then be left out of the JSON, since it is
   * optional.
   */
  public EventTypeSchema scoringConesPenaltySeconds(Integer scoringConesPenaltySeconds) {
    
    this.scoringConesPenaltySeconds = scoringConesPenaltySeconds;
    return this;
  }

  /**
   * May return null. Unboxing it to an int without a check throws NullPointerException.
   */
  @javax.annotation.Nullable
  public Integer getScoringConesPenaltySeconds() {
    return scoringConesPenaltySeconds;
  }


  public void setScoringConesPenaltySeconds(Integer scoringConesPenaltySeconds) {
    this.scoringConesPenaltySeconds = scoringConesPenaltySeconds;
  }


  public EventTypeSchema scoringConesPromptNote(Boolean scoringConesPromptNote) {
    
    this.scoringConesPromptNote = scoringConesPromptNote;
    return this;
  }

  @javax.annotation.Nonnull
  public Boolean getScoringConesPromptNote() {
    return scoringConesPromptNote;
  }


  public void setScoringConesPromptNote(Boolean scoringConesPromptNote) {
    this.scoringConesPromptNote = scoringConesPromptNote;
  }


  public EventTypeSchema scoringEnableGates(Boolean scoringEnableGates) {
    
    this.scoringEnableGates = scoringEnableGates;
    return this;
  }

  @javax.annotation.Nonnull
  public Boolean getScoringEnableGates() {
    return scoringEnableGates;
  }


  public void setScoringEnableGates(Boolean scoringEnableGates) {
    this.scoringEnableGates = scoringEnableGates;
  }


  public EventTypeSchema scoringConesGateSeconds(Integer scoringConesGateSeconds) {
    
    this.scoringConesGateSeconds = scoringConesGateSeconds;
    return this;
  }

  /**
   * Optional like the other Integer fields, so callers must handle null before doing arithmetic
   * with it.
   */
  @javax.annotation.Nullable
  public Integer getScoringConesGateSeconds() {
    return scoringConesGateSeconds;
  }


  public void setScoringConesGateSeconds(Integer scoringConesGateSeconds) {
    this.scoringConesGateSeconds = scoringConesGateSeconds;
  }


  public EventTypeSchema scoringConesGateIsDnf(Boolean scoringConesGateIsDnf) {
    
    this.scoringConesGateIsDnf = scoringConesGateIsDnf;
    return this;
  }

  @javax.annotation.Nonnull
  public Boolean getScoringConesGateIsDnf() {
    return scoringConesGateIsDnf;
  }


  public void setScoringConesGateIsDnf(Boolean scoringConesGateIsDnf) {
    this.scoringConesGateIsDnf = scoringConesGateIsDnf;
  }


  public EventTypeSchema scoringEnableManualPenalty(Boolean scoringEnableManualPenalty) {
    
    this.scoringEnableManualPenalty = scoringEnableManualPenalty;
    return this;
  }

  @javax.annotation.Nonnull
  public Boolean getScoringEnableManualPenalty() {
    return scoringEnableManualPenalty;
  }


  public void setScoringEnableManualPenalty(Boolean scoringEnableManualPenalty) {
    this.scoringEnableManualPenalty = scoringEnableManualPenalty;
  }


  public EventTypeSchema enableDistanceScoring(Boolean enableDistanceScoring) {
    
    this.enableDistanceScoring = enableDistanceScoring;
    return this;
  }

  @javax.annotation.Nonnull
  public Boolean getEnableDistanceScoring() {
    return enableDistanceScoring;
  }


  public void setEnableDistanceScoring(Boolean enableDistanceScoring) {
    this.enableDistanceScoring = enableDistanceScoring;
  }


  public EventTypeSchema noTimeMeansSlowestInClass(Boolean noTimeMeansSlowestInClass) {
    
    this.noTimeMeansSlowestInClass = noTimeMeansSlowestInClass;
    return this;
  }

  @javax.annotation.Nonnull
  public Boolean getNoTimeMeansSlowestInClass() {
    return noTimeMeansSlowestInClass;
  }


  public void setNoTimeMeansSlowestInClass(Boolean noTimeMeansSlowestInClass) {
    this.noTimeMeansSlowestInClass = noTimeMeansSlowestInClass;
  }


  public EventTypeSchema timeModMsMissingTime(Integer timeModMsMissingTime) {
    
    this.timeModMsMissingTime = timeModMsMissingTime;
    return this;
  }

  @javax.annotation.Nullable
  public Integer getTimeModMsMissingTime() {
    return timeModMsMissingTime;
  }


  public void setTimeModMsMissingTime(Integer timeModMsMissingTime) {
    this.timeModMsMissingTime = timeModMsMissingTime;
  }


  /**
   * Required key whose JSON value must be a primitive; validateJsonElement does not check which
   * string it is.
   */
  public EventTypeSchema scoringType(String scoringType) {
    
    this.scoringType = scoringType;
    return this;
  }

  @javax.annotation.Nonnull
  public String getScoringType() {
    return scoringType;
  }


  public void setScoringType(String scoringType) {
    this.scoringType = scoringType;
  }


  public EventTypeSchema scoringEnableDnf(Boolean scoringEnableDnf) {
    
    this.scoringEnableDnf = scoringEnableDnf;
    return this;
  }

  @javax.annotation.Nonnull
  public Boolean getScoringEnableDnf() {
    return scoringEnableDnf;
  }


  public void setScoringEnableDnf(Boolean scoringEnableDnf) {
    this.scoringEnableDnf = scoringEnableDnf;
  }


  public EventTypeSchema scoringDnfPenaltySeconds(Integer scoringDnfPenaltySeconds) {
    
    this.scoringDnfPenaltySeconds = scoringDnfPenaltySeconds;
    return this;
  }

  @javax.annotation.Nullable
  public Integer getScoringDnfPenaltySeconds() {
    return scoringDnfPenaltySeconds;
  }


  public void setScoringDnfPenaltySeconds(Integer scoringDnfPenaltySeconds) {
    this.scoringDnfPenaltySeconds = scoringDnfPenaltySeconds;
  }


  public EventTypeSchema scoringDnfUseSlowestTimeInClass(Boolean scoringDnfUseSlowestTimeInClass) {
    
    this.scoringDnfUseSlowestTimeInClass = scoringDnfUseSlowestTimeInClass;
    return this;
  }

  /**
   * May be null when the key was absent. Boolean.TRUE.equals(value) treats null as false, while a
   * direct if on the value unboxes it and throws.
   */
  @javax.annotation.Nullable
  public Boolean getScoringDnfUseSlowestTimeInClass() {
    return scoringDnfUseSlowestTimeInClass;
  }


  public void setScoringDnfUseSlowestTimeInClass(Boolean scoringDnfUseSlowestTimeInClass) {
    this.scoringDnfUseSlowestTimeInClass = scoringDnfUseSlowestTimeInClass;
  }


  public EventTypeSchema scoreByMostCommonRunCount(Boolean scoreByMostCommonRunCount) {
    
    this.scoreByMostCommonRunCount = scoreByMostCommonRunCount;
    return this;
  }

  @javax.annotation.Nullable
  public Boolean getScoreByMostCommonRunCount() {
    return scoreByMostCommonRunCount;
  }


  public void setScoreByMostCommonRunCount(Boolean scoreByMostCommonRunCount) {
    this.scoreByMostCommonRunCount = scoreByMostCommonRunCount;
  }


  public EventTypeSchema allowCollapse2wdInResults(Boolean allowCollapse2wdInResults) {
    
    this.allowCollapse2wdInResults = allowCollapse2wdInResults;
    return this;
  }

  @javax.annotation.Nullable
  public Boolean getAllowCollapse2wdInResults() {
    return allowCollapse2wdInResults;
  }


  public void setAllowCollapse2wdInResults(Boolean allowCollapse2wdInResults) {
    this.allowCollapse2wdInResults = allowCollapse2wdInResults;
  }


  public EventTypeSchema showClassSelectionInResults(Boolean showClassSelectionInResults) {
    
    this.showClassSelectionInResults = showClassSelectionInResults;
    return this;
  }

  @javax.annotation.Nullable
  public Boolean getShowClassSelectionInResults() {
    return showClassSelectionInResults;
  }


  public void setShowClassSelectionInResults(Boolean showClassSelectionInResults) {
    this.showClassSelectionInResults = showClassSelectionInResults;
  }


  /**
   * Compares every one of the 25 fields. Two instances are equal only when all 25 match.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // getClass() comparison rather than instanceof, so an instance never equals an instance of a
    // subclass even when every field matches.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    EventTypeSchema eventTypeSchema = (EventTypeSchema) o;
    // Objects.equals counts two nulls as equal. Lists compare element by element in order, so
    // classes [a, b] and [b, a] make two objects unequal.
    return Objects.equals(this.classes, eventTypeSchema.classes) &&
        Objects.equals(this.allowsCoDriver, eventTypeSchema.allowsCoDriver) &&
        Objects.equals(this.defaultQuestions, eventTypeSchema.defaultQuestions) &&
        Objects.equals(this.modifiers, eventTypeSchema.modifiers) &&
        Objects.equals(this.nameShort, eventTypeSchema.nameShort) &&
        Objects.equals(this.name, eventTypeSchema.name) &&
        Objects.equals(this.runResultFormat, eventTypeSchema.runResultFormat) &&
        Objects.equals(this.runTimeFormat, eventTypeSchema.runTimeFormat) &&
        Objects.equals(this.scoringEnableCones, eventTypeSchema.scoringEnableCones) &&
        Objects.equals(this.scoringConesPenaltySeconds, eventTypeSchema.scoringConesPenaltySeconds) &&
        Objects.equals(this.scoringConesPromptNote, eventTypeSchema.scoringConesPromptNote) &&
        Objects.equals(this.scoringEnableGates, eventTypeSchema.scoringEnableGates) &&
        Objects.equals(this.scoringConesGateSeconds, eventTypeSchema.scoringConesGateSeconds) &&
        Objects.equals(this.scoringConesGateIsDnf, eventTypeSchema.scoringConesGateIsDnf) &&
        Objects.equals(this.scoringEnableManualPenalty, eventTypeSchema.scoringEnableManualPenalty) &&
        Objects.equals(this.enableDistanceScoring, eventTypeSchema.enableDistanceScoring) &&
        Objects.equals(this.noTimeMeansSlowestInClass, eventTypeSchema.noTimeMeansSlowestInClass) &&
        Objects.equals(this.timeModMsMissingTime, eventTypeSchema.timeModMsMissingTime) &&
        Objects.equals(this.scoringType, eventTypeSchema.scoringType) &&
        Objects.equals(this.scoringEnableDnf, eventTypeSchema.scoringEnableDnf) &&
        Objects.equals(this.scoringDnfPenaltySeconds, eventTypeSchema.scoringDnfPenaltySeconds) &&
        Objects.equals(this.scoringDnfUseSlowestTimeInClass, eventTypeSchema.scoringDnfUseSlowestTimeInClass) &&
        Objects.equals(this.scoreByMostCommonRunCount, eventTypeSchema.scoreByMostCommonRunCount) &&
        Objects.equals(this.allowCollapse2wdInResults, eventTypeSchema.allowCollapse2wdInResults) &&
        Objects.equals(this.showClassSelectionInResults, eventTypeSchema.showClassSelectionInResults);
  }

  /**
   * Hashes the same 25 fields that equals compares, so equal objects give equal hashes. Changing a
   * field, or editing a live list from a getter, after the object is put in a HashSet or used as a
   * HashMap key changes its hash, and lookups then miss it.
   */
  @Override
  public int hashCode() {
    return Objects.hash(classes, allowsCoDriver, defaultQuestions, modifiers, nameShort, name, runResultFormat, runTimeFormat, scoringEnableCones, scoringConesPenaltySeconds, scoringConesPromptNote, scoringEnableGates, scoringConesGateSeconds, scoringConesGateIsDnf, scoringEnableManualPenalty, enableDistanceScoring, noTimeMeansSlowestInClass, timeModMsMissingTime, scoringType, scoringEnableDnf, scoringDnfPenaltySeconds, scoringDnfUseSlowestTimeInClass, scoreByMostCommonRunCount, allowCollapse2wdInResults, showClassSelectionInResults);
  }

  /**
   * Builds a multi-line dump with one "    field: value" line per field in declaration order, for
   * example "    name: null" when name is unset. Nested values go through toIndentedString so
   * their own lines stay indented under the field.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class EventTypeSchema {\n");
    sb.append("    classes: ").append(toIndentedString(classes)).append("\n");
    sb.append("    allowsCoDriver: ").append(toIndentedString(allowsCoDriver)).append("\n");
    sb.append("    defaultQuestions: ").append(toIndentedString(defaultQuestions)).append("\n");
    sb.append("    modifiers: ").append(toIndentedString(modifiers)).append("\n");
    sb.append("    nameShort: ").append(toIndentedString(nameShort)).append("\n");
    sb.append("    name: ").append(toIndentedString(name)).append("\n");
    sb.append("    runResultFormat: ").append(toIndentedString(runResultFormat)).append("\n");
    sb.append("    runTimeFormat: ").append(toIndentedString(runTimeFormat)).append("\n");
    sb.append("    scoringEnableCones: ").append(toIndentedString(scoringEnableCones)).append("\n");
    sb.append("    scoringConesPenaltySeconds: ").append(toIndentedString(scoringConesPenaltySeconds)).append("\n");
    sb.append("    scoringConesPromptNote: ").append(toIndentedString(scoringConesPromptNote)).append("\n");
    sb.append("    scoringEnableGates: ").append(toIndentedString(scoringEnableGates)).append("\n");
    sb.append("    scoringConesGateSeconds: ").append(toIndentedString(scoringConesGateSeconds)).append("\n");
    sb.append("    scoringConesGateIsDnf: ").append(toIndentedString(scoringConesGateIsDnf)).append("\n");
    sb.append("    scoringEnableManualPenalty: ").append(toIndentedString(scoringEnableManualPenalty)).append("\n");
    sb.append("    enableDistanceScoring: ").append(toIndentedString(enableDistanceScoring)).append("\n");
    sb.append("    noTimeMeansSlowestInClass: ").append(toIndentedString(noTimeMeansSlowestInClass)).append("\n");
    sb.append("    timeModMsMissingTime: ").append(toIndentedString(timeModMsMissingTime)).append("\n");
    sb.append("    scoringType: ").append(toIndentedString(scoringType)).append("\n");
    sb.append("    scoringEnableDnf: ").append(toIndentedString(scoringEnableDnf)).append("\n");
    sb.append("    scoringDnfPenaltySeconds: ").append(toIndentedString(scoringDnfPenaltySeconds)).append("\n");
    sb.append("    scoringDnfUseSlowestTimeInClass: ").append(toIndentedString(scoringDnfUseSlowestTimeInClass)).append("\n");
    sb.append("    scoreByMostCommonRunCount: ").append(toIndentedString(scoreByMostCommonRunCount)).append("\n");
    sb.append("    allowCollapse2wdInResults: ").append(toIndentedString(allowCollapse2wdInResults)).append("\n");
    sb.append("    showClassSelectionInResults: ").append(toIndentedString(showClassSelectionInResults)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // A null field prints as the text null instead of throwing on o.toString().
    if (o == null) {
      return "null";
    }
    // Indents every line after the first by four spaces: a nested toString of "class X {\n  a\n}"
    // becomes "class X {\n      a\n    }". The first line needs no extra indent because it follows
    // the field label.
    return o.toString().replace("\n", "\n    ");
  }


  /**
   * Every key that validateJsonElement accepts; any key outside this set makes validation throw.
   * The set is public, static and mutable, so any change to its contents changes validation for
   * every caller.
   */
  public static HashSet<String> openapiFields;
  /**
   * Keys that must be present in validated JSON. validateJsonElement loops over it directly, so
   * its size and contents decide both the null-input rule and the presence checks.
   */
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    // The 25 entries here match the @SerializedName constants one for one; a key that Gson writes
    // but that is missing here would fail validation on read.
    openapiFields.add("classes");
    openapiFields.add("allows_co_driver");
    openapiFields.add("default_questions");
    openapiFields.add("modifiers");
    openapiFields.add("name_short");
    openapiFields.add("name");
    openapiFields.add("run_result_format");
    openapiFields.add("run_time_format");
    openapiFields.add("scoring_enable_cones");
    openapiFields.add("scoring_cones_penalty_seconds");
    openapiFields.add("scoring_cones_prompt_note");
    openapiFields.add("scoring_enable_gates");
    openapiFields.add("scoring_cones_gate_seconds");
    openapiFields.add("scoring_cones_gate_is_dnf");
    openapiFields.add("scoring_enable_manual_penalty");
    openapiFields.add("enable_distance_scoring");
    openapiFields.add("no_time_means_slowest_in_class");
    openapiFields.add("time_mod_ms_missing_time");
    openapiFields.add("scoring_type");
    openapiFields.add("scoring_enable_dnf");
    openapiFields.add("scoring_dnf_penalty_seconds");
    openapiFields.add("scoring_dnf_use_slowest_time_in_class");
    openapiFields.add("score_by_most_common_run_count");
    openapiFields.add("allow_collapse_2wd_in_results");
    openapiFields.add("show_class_selection_in_results");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>();
    // HashSet iteration order, not this insertion order, decides which missing key
    // validateJsonElement reports first when several are absent.
    openapiRequiredFields.add("classes");
    openapiRequiredFields.add("allows_co_driver");
    openapiRequiredFields.add("default_questions");
    openapiRequiredFields.add("modifiers");
    openapiRequiredFields.add("name_short");
    openapiRequiredFields.add("name");
    openapiRequiredFields.add("run_result_format");
    openapiRequiredFields.add("run_time_format");
    openapiRequiredFields.add("scoring_enable_cones");
    openapiRequiredFields.add("scoring_cones_prompt_note");
    openapiRequiredFields.add("scoring_enable_gates");
    openapiRequiredFields.add("scoring_cones_gate_is_dnf");
    openapiRequiredFields.add("scoring_enable_manual_penalty");
    openapiRequiredFields.add("enable_distance_scoring");
    openapiRequiredFields.add("no_time_means_slowest_in_class");
    openapiRequiredFields.add("scoring_type");
    openapiRequiredFields.add("scoring_enable_dnf");
  }

 /**
  * Validates the JSON Element and throws an exception if issues found
  *
  * @param jsonElement JSON Element
  * @throws IllegalArgumentException if the JSON Element is invalid with respect to EventTypeSchema
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // Because openapiRequiredFields holds 17 keys, a null element always throws here. Through
      // the type adapter, nullSafe turns a JSON null into a null result before read is called, so
      // this branch is reached only by direct calls.
      if (jsonElement == null) {
        if (!EventTypeSchema.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format("The required field(s) %s in EventTypeSchema is not found in the empty JSON string", EventTypeSchema.openapiRequiredFields.toString()));
        }
      }

      // reject any field in the JSON string that is not defined in the schema
      for (Map.Entry<String, JsonElement> entry : jsonElement.getAsJsonObject().entrySet()) {
        // Unknown keys are rejected before required keys are checked, so {"extra": 1} reports
        // extra even though required keys are missing too. A top-level array or primitive fails
        // earlier, because getAsJsonObject throws Gson's IllegalStateException.
        if (!EventTypeSchema.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format("The field `%s` in the JSON string is not defined in the `EventTypeSchema` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }
      // check to make sure all required properties/fields are present in the JSON string
      for (String requiredField : EventTypeSchema.openapiRequiredFields) {
        // Tests only that the key exists in the object. It runs after the unknown-key loop, so
        // both kinds of error are never reported together.
        if (jsonElement.getAsJsonObject().get(requiredField) == null) {
          throw new IllegalArgumentException(String.format("The required field `%s` is not found in the JSON string: %s", requiredField, jsonElement.toString()));
        }
      }
        // After the presence loop, each jsonObj.get call below for a required key returns a
        // non-null element, so the type checks need no null guard.
        JsonObject jsonObj = jsonElement.getAsJsonObject();
      // validate the required field `classes` (array)
      if (!jsonObj.get("classes").isJsonArray()) {
        throw new IllegalArgumentException(String.format("Expected the field `classes` to be an array in the JSON string but got `%s`", jsonObj.get("classes").toString()));
      } else {
        // The value is confirmed to be an array at this point, so getAsJsonArray cannot fail. An
        // empty array passes with no item checks.
        JsonArray jsonArrayclasses = jsonObj.getAsJsonArray("classes");
        // validate array items
        for (int i = 0; i < jsonArrayclasses.size(); i++) {
          // Each item goes through CompClassSchema's own validator in index order. The first
          // invalid item throws and stops the rest, so the error names the first failing item
          // only.
          CompClassSchema.validateJsonElement(jsonArrayclasses.get(i));
        };
      }
      // validate the required field `default_questions` (array)
      if (!jsonObj.get("default_questions").isJsonArray()) {
        throw new IllegalArgumentException(String.format("Expected the field `default_questions` to be an array in the JSON string but got `%s`", jsonObj.get("default_questions").toString()));
      } else {
        JsonArray jsonArraydefaultQuestions = jsonObj.getAsJsonArray("default_questions");
        // validate array items
        for (int i = 0; i < jsonArraydefaultQuestions.size(); i++) {
          // Items are checked by QuestionSchema's validator. Any exception it throws propagates
          // unchanged out of this method.
          QuestionSchema.validateJsonElement(jsonArraydefaultQuestions.get(i));
        };
      }
      // validate the required field `modifiers` (array)
      if (!jsonObj.get("modifiers").isJsonArray()) {
        throw new IllegalArgumentException(String.format("Expected the field `modifiers` to be an array in the JSON string but got `%s`", jsonObj.get("modifiers").toString()));
      } else {
        JsonArray jsonArraymodifiers = jsonObj.getAsJsonArray("modifiers");
        // validate array items
        for (int i = 0; i < jsonArraymodifiers.size(); i++) {
          // Same per-item pass as classes and default_questions, delegated to ClassModifierSchema.
          ClassModifierSchema.validateJsonElement(jsonArraymodifiers.get(i));
        };
      }
      // isJsonPrimitive accepts strings, numbers and booleans, so "name_short": 5 passes while an
      // object or array fails. Only these five string keys and the three array keys get a shape
      // check; required Boolean keys and all optional keys do not.
      if (!jsonObj.get("name_short").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `name_short` to be a primitive type in the JSON string but got `%s`", jsonObj.get("name_short").toString()));
      }
      if (!jsonObj.get("name").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `name` to be a primitive type in the JSON string but got `%s`", jsonObj.get("name").toString()));
      }
      if (!jsonObj.get("run_result_format").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `run_result_format` to be a primitive type in the JSON string but got `%s`", jsonObj.get("run_result_format").toString()));
      }
      if (!jsonObj.get("run_time_format").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `run_time_format` to be a primitive type in the JSON string but got `%s`", jsonObj.get("run_time_format").toString()));
      }
      // Last check: once it passes, the method returns normally and the adapter converts the
      // element into fields.
      if (!jsonObj.get("scoring_type").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `scoring_type` to be a primitive type in the JSON string but got `%s`", jsonObj.get("scoring_type").toString()));
      }
  }

  /**
   * Delegates to the shared Gson instance from JSON. Validation happens only if that instance uses
   * the adapter made by CustomTypeAdapterFactory.
   */
  public static EventTypeSchema fromJson(String jsonString) throws IOException {
    return JSON.getGson().fromJson(jsonString, EventTypeSchema.class);
  }

  /**
   * Serializes through the same shared Gson instance; no validation runs on the way out.
   */
  public String toJson() {
    return JSON.getGson().toJson(this);
  }

  /**
   * Gson calls create for each type it needs an adapter for. This factory wraps the default
   * reflective handling of EventTypeSchema so that every read is validated first.
   */
  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       // Returning null tells Gson that this factory does not handle the type, so Gson asks the
       // next registered factory.
       if (!EventTypeSchema.class.isAssignableFrom(type.getRawType())) {
         return null; // this class only serializes 'EventTypeSchema' and its subtypes
       }
       // Converts between the token stream and JsonElement trees; used both to buffer input and to
       // write output.
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       // getDelegateAdapter(this, ...) skips this factory and returns the next adapter for
       // EventTypeSchema. Asking for a normal adapter here would return this wrapper again and
       // recurse without end.
       final TypeAdapter<EventTypeSchema> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(EventTypeSchema.class));

       // nullSafe writes a null value as JSON null and reads JSON null as a null result, without
       // calling write or read below.
       return (TypeAdapter<T>) new TypeAdapter<EventTypeSchema>() {
           @Override
           public void write(JsonWriter out, EventTypeSchema value) throws IOException {
             // Builds the tree with the delegate adapter, then writes it out unchanged. Missing
             // required values are not checked on this path.
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public EventTypeSchema read(JsonReader in) throws IOException {
             // Reads the whole object into memory before any checks, because validation needs
             // every key at once.
             JsonElement jsonElement = elementAdapter.read(in);
             // Throws before any field is set, so invalid input never yields a partly filled
             // object.
             validateJsonElement(jsonElement);
             // Converts the already-checked tree with the delegate adapter, which fills the fields
             // by their @SerializedName keys.
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }
}
