/*
 * Holds the fields of a saved document shown in the saved-docs list: scan counts, a compare state,
 * and flags for selection and unloading. Four string getters return "-" in place of null, and
 * setDocDate and setCagentName store "-" for null, so the adapter's sorts and date parsing always
 * get a non-null string. id, documentId and compareState have no fallback and come back null until
 * they are set.
 */
package com.prinevo.shtrihksamu.List.Item;

public class ListItemDocSaved{

    private String id;
    private String documentId;
    private String docNum;
    private String docDate;
    private String cagentName;
    private String operationDate;
    /**
     * Counts start at zero; the adapter shows them as scanned / total.
     */
    private int codesCount = 0;
    private int scannedCount = 0;
    /**
     * No default value, so this stays null until set; the adapter switches on it for docs that are
     * not unloaded.
     */
    private CompareState compareState;

    private boolean isChecked = false;
    private boolean isUnloaded;

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setUnloaded(boolean unloaded) {
        isUnloaded = unloaded;
    }

    public boolean isUnloaded() {
        return isUnloaded;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public void setCodesCount(int codesCount) {
        this.codesCount = codesCount;
    }

    public int getCodesCount() {
        return codesCount;
    }

    public void setScannedCount(int scannedCount) {
        this.scannedCount = scannedCount;
    }

    public int getScannedCount() {
        return scannedCount;
    }

    public void setDocNum(String docNum) {
        this.docNum = docNum;
    }

    public String getDocNum() {
        return docNum == null ? "-" : docNum;
    }

    public void setDocDate(String docDate) {
        this.docDate = docDate == null ? "-" : docDate;
    }

    public String getDocDate() {
        return docDate == null ? "-" : docDate;
    }

    public void setCagentName(String cagentName) {
        this.cagentName = cagentName == null ? "-" : cagentName;
    }

    public String getCagentName() {
        return cagentName == null ? "-" : cagentName;
    }

    public void setCompareState(CompareState compareState) {
        this.compareState = compareState;
    }

    public CompareState getCompareState() {
        return compareState;
    }

    public void setOperationDate(String operationDate) {
        this.operationDate = operationDate;
    }

    public String getOperationDate() {
        return operationDate == null ? "-" : operationDate;
    }

    /**
     * The adapter shows counts for NOT_SCANNED but only "-" for NONE.
     */
    public enum CompareState{
        NONE,
        NOT_SCANNED,
        SUCCESS,
        ERROR
    }

}
