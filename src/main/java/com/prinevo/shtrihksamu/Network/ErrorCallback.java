/*
 * Receives a failed request, either as an HTTP error status wrapped in an Exception or as a thrown
 * exception.
 */
package com.prinevo.shtrihksamu.Network;

public interface ErrorCallback {

    void onFailure(Exception e);
}
