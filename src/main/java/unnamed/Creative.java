/*
 * A plain holder of one creative's fields, which other classes fill and read directly.
 */
package unnamed;

/**
 * One creative of a splash ad: its run time (seconds), render type and file URL.
 */
final class Creative {
    long startTime;
    long endTime;
    String renderType;
    String url;
}
