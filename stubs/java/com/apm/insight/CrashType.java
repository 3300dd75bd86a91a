package com.apm.insight;

/**
 * Stand-in for another maker's crash-reporting library (com.apm.insight), written from its callers:
 * the kinds of crash a handler is registered for.
 */
public enum CrashType {
    BLOCK,
    DART
}
