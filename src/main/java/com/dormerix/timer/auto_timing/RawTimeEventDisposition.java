/*
 * Labels what happened to a raw timing event, pairing each value with a display label and one of
 * three buckets. The three APPLIED_* values are applied, IGNORED_NO_CAR is the only orphan, and
 * DEBOUNCED_DUPLICATE and WRONG_EVENT both count as debounced.
 */
package com.dormerix.timer.auto_timing;

public enum RawTimeEventDisposition {

  APPLIED_AS_START("Applied - Start", Bucket.APPLIED),
  APPLIED_AS_FINISH("Applied - Finish", Bucket.APPLIED),
  APPLIED_AS_SPLIT("Applied - Split", Bucket.APPLIED),
  IGNORED_NO_CAR("Ignored - no car waiting", Bucket.ORPHAN),
  DEBOUNCED_DUPLICATE("Duplicate (debounced)", Bucket.DEBOUNCED),
  WRONG_EVENT("Different event", Bucket.DEBOUNCED);

  public enum Bucket { APPLIED, ORPHAN, DEBOUNCED }

  private final String label;
  private final Bucket bucket;

  RawTimeEventDisposition(String label, Bucket bucket) {
    this.label = label;
    this.bucket = bucket;
  }

  public String getLabel() { return label; }
  public Bucket getBucket() { return bucket; }
  /**
   * True only for IGNORED_NO_CAR.
   */
  public boolean isOrphan() { return bucket == Bucket.ORPHAN; }
}
