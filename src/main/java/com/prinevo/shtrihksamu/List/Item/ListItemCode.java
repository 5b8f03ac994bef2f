/*
 * Holds one scanned code string and its check state, which starts as NONE. Equality and hash use
 * only the raw code field, so two items with the same code are equal whatever their states, and
 * two items with a null code are equal too.
 */
package com.prinevo.shtrihksamu.List.Item;

import java.util.Objects;

public class ListItemCode {

    private CodeState codeState = CodeState.NONE;

    private String code;

    public void setCodeState(CodeState codeState) {
        this.codeState = codeState;
    }

    public CodeState getCodeState() {
        return codeState;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * The "nodata" fallback applies only here; equals and hashCode still compare the raw field.
     */
    public String getCode() {
        return code == null ? "nodata" : code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ListItemCode that = (ListItemCode) o;
        return Objects.equals(code, that.code);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(code);
    }

    public enum CodeState{
        NONE,
        SUCCESS,
        ERROR
    }
}
