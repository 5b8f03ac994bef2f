/*
 * Receives the decoded body of a successful request as R; HTTPClient invokes it on the UI thread.
 */
package com.prinevo.shtrihksamu.Network;

public interface ResponseCallback<R> {

    void onResponse(R response);
}
