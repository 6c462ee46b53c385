/*
 * The two request kinds; HttpRequest builds anything but GET as a form POST.
 */
package com.torletro.mediacloud.network;

public enum HttpMethod {
    GET,
    POST
}
