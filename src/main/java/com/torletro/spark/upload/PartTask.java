package com.torletro.spark.upload;

/**
 * One part of a multi-part upload.
 */
interface PartTask extends Runnable {
}
