/*
 * Mutable settings: the module name that prefixes calls, plus current and initial filters.
 */
package com.torletro.widget;

public final class ModuleConfig {
    public String moduleName = "";
    public MediaFilter currentFilter = MediaFilter.All;
    public MediaFilter initialFilter = MediaFilter.All;
}
