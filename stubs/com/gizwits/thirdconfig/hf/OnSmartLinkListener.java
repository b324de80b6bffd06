package com.gizwits.thirdconfig.hf;

/**
 * Stand-in for the HF smart-link library (not served here): what a smart-link run reports.
 */
public interface OnSmartLinkListener {
    void onLinked(SmartLinkedModule module);

    void onCompleted();

    void onTimeOut();
}
