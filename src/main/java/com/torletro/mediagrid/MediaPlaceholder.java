/*
 * Empty final class with no members.
 */
package com.torletro.mediagrid;

public final class MediaPlaceholder {
}
