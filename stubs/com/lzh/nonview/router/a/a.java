package com.lzh.nonview.router.a;

import java.util.Map;

/**
 * Replacement for the lzh router library (not served here), under the single-letter name the app
 * implements: a creator of route rules, each route URI (scheme://host/path) to its rule.
 */
public interface a {
    Map<String, b> a();
}
