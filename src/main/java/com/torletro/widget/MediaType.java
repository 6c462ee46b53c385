/*
 * Media kinds; TopBar picks the cloud view name by Music versus the others.
 */
package com.torletro.widget;

public enum MediaType {
    Music,
    Video,
    Photo
}
