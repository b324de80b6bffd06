package com.gizwits.gizwifisdk.enumration;

/**
 * Stand-in for the Gizwits device SDK: the state of a device schedule.
 */
public enum GizScheduleStatus {
    GizScheduleSucceed,
    GizScheduleFailed
}
