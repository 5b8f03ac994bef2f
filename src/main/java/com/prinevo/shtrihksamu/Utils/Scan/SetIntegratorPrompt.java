/*
 * Supplies the prompt text shown by the camera scanner screen.
 */
package com.prinevo.shtrihksamu.Utils.Scan;

public interface SetIntegratorPrompt {
    String getPrompt();
}
