/*
 * Callback a scan listener invokes to request the next decoded code.
 */
package com.prinevo.shtrihksamu.Utils.Scan;

public interface ProcessNextCode {
    void processNext();
}
