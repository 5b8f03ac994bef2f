/*
 * Request naming a list of ids and a type, both fixed by the constructor; the list reference is
 * stored as passed, and the getters are private.
 */
package com.prinevo.shtrihksamu.Network.Models;

import java.util.ArrayList;

public class IncomingDocsContentRequest {

    private final ArrayList<String> id;
    private final String type;

    public IncomingDocsContentRequest(ArrayList<String> id, String type) {
        this.type = type;
        this.id = id;
    }

    private ArrayList<String> getId() {
        return id;
    }

    private String getType() {
        return type;
    }
}
