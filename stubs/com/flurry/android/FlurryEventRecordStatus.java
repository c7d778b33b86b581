/*
 * Stand-in for the Flurry Analytics SDK: whether an event was taken.
 */
package com.flurry.android;

public enum FlurryEventRecordStatus {
    kFlurryEventFailed,
    kFlurryEventRecorded
}
