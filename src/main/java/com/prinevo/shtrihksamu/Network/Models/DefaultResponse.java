/*
 * Holds a numeric result and an error message read from a response; the setters are private, so
 * outside code can only read the two values.
 */
package com.prinevo.shtrihksamu.Network.Models;

public class DefaultResponse {
    private int result;
    private String error;

    public int getResult() {
        return result;
    }

    public String getError() {
        return error;
    }

    private void setError(String error) {
        this.error = error;
    }

    private void setResult(int result) {
        this.result = result;
    }
}
