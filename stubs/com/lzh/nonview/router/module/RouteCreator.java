package com.lzh.nonview.router.module;

import java.util.Map;

/**
 * Replacement for the lzh router library (not served here): a creator of route rules, each route
 * URI (scheme://host/path) to its rule.
 */
public interface RouteCreator {
    Map<String, ActivityRouteRule> createActivityRouteRules();
}
