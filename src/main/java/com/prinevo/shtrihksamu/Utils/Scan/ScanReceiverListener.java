/*
 * Receives each decoded code with a callback that continues the batch.
 */
package com.prinevo.shtrihksamu.Utils.Scan;

public interface ScanReceiverListener {
    void onDataReceived(String code, ProcessNextCode nextCodeCallback);
}
