package com.prinevo.shtrihksamu.Fragment;

import java.util.List;

/**
 * What IncomingCodesActivity asks of the tab that shows the scanned codes.
 */
public interface AdapterInteract {
    void notifyChanges();

    void scrollToLastItem();

    void removeItems(List<Integer> items);
}
