/*
 * Stands in for Robolectric's own shadow of android.content.AsyncQueryHandler, which runs each
 * operation at once on the calling thread and calls onQueryComplete (and the other callbacks)
 * there too. On a phone the operation runs on the AsyncQueryHandler worker thread and its result
 * reaches the handler's own looper, so callers may start queries from any thread (the device
 * list does so from the HTTP worker). This shadow implements nothing: Android's own
 * AsyncQueryHandler runs, worker thread and all.
 */
package com.evdavel.standin;

import android.content.AsyncQueryHandler;

import org.robolectric.annotation.Implements;

@Implements(AsyncQueryHandler.class)
public class ShadowAsyncQueryHandler {
}
