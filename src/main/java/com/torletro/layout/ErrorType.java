/*
 * Five package-private error categories, from cloud storage to device storage.
 */
package com.torletro.layout;

enum ErrorType {
    CLOUD_STORAGE,
    NETWORK_ISSUE,
    ACESS_TOKEN,
    LICENSE_EXPIRED,
    DEVICE_STORAGE 
}
