/*
 * Common contract for filter choices: display text, a per-run match test, an all-choice flag, and
 * optional date or segment filters.
 */
package com.dormerix.timer.ui;

import com.dormerix.timer.objects.UIRunResult;
import com.dormerix.timing_core.lib.TimingDateFilter;
import com.dormerix.timing_core.lib.TimingSegmentFilter;

public interface FilterOption {
    String getDisplay();
    boolean matches(UIRunResult run);
    boolean isForAll();
    public TimingDateFilter getDateFilter();
    public TimingSegmentFilter getSegmentFilter();
}
