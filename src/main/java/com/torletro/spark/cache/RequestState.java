/*
 * Lists the lifecycle states a thumbnail request can be in.
 */
package com.torletro.spark.cache;

enum RequestState {
	Prepared,
	Generating,
	Finished,
	Canceled,
	Failed,
	Timeout
}
