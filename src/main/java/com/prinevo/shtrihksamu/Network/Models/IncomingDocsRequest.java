/*
 * Request holding a start date and an end date as strings, set once by the constructor; the
 * getters are private, so no outside code reads the values back.
 */
package com.prinevo.shtrihksamu.Network.Models;

public class IncomingDocsRequest {

    private final String date_start;
    private final String date_end;

    public IncomingDocsRequest(String date_start, String date_end) {
        this.date_start = date_start;
        this.date_end = date_end;
    }

    private String getDate_end() {
        return date_end;
    }

    private String getDate_start() {
        return date_start;
    }

}
