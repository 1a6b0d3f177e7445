/*
 * Names the two app listings a view can filter by: installed or archived.
 */
package app.archive.model;

public enum AppFilter {
    INSTALLED,
    ARCHIVED,
}
