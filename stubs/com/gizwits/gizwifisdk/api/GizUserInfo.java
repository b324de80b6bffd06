package com.gizwits.gizwifisdk.api;

/**
 * Stand-in for the Gizwits device SDK: a cloud user's profile.
 */
public class GizUserInfo {
}
