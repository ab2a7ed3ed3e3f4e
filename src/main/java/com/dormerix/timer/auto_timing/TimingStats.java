package com.dormerix.timer.auto_timing;

/**
 * Counts reported by a timing device or the timing manager.
 */
public record TimingStats(int carsStarted) {
}
