/*
 * Holds a result code, an error message and a list of documents with their codes, with public
 * getters and private setters. Each entry carries ids, a title, a number, two dates and a list of
 * code strings. Unlike IncomingDocs.IncomingDocEntity, these getters return null fields as they
 * are, with no "-" in their place, so callers must handle null themselves.
 */
package com.prinevo.shtrihksamu.Network.Models;

import java.util.ArrayList;

public class IncomingDocsContentResponse {

    private int result;
    private String error;
    private ArrayList<IncomingDocCodes> docsCodes;

    public int getResult() {
        return result;
    }

    public String getError() {
        return error;
    }

    public ArrayList<IncomingDocCodes> getDocsCodes() {
        return docsCodes;
    }

    private void setResult(int result) {
        this.result = result;
    }

    private void setError(String error) {
        this.error = error;
    }

    private void setDocsCodes(ArrayList<IncomingDocCodes> docsCodes) {
        this.docsCodes = docsCodes;
    }

    /**
     * Only id and codes have setters, and both are private; the other fields are only ever read.
     */
    public static class IncomingDocCodes {
        private String id;
        private String subject_id_title;
        private String doc_num;
        private String doc_date;
        private String operation_date;
        private ArrayList<String> codes;
        private String document_id;

        public String getId() {
            return id;
        }

        public String getDocument_id() {
            return document_id;
        }

        public ArrayList<String> getCodes() {
            return codes;
        }

        public String getSubject_id_title() {
            return subject_id_title;
        }

        public String getDoc_num() {
            return doc_num;
        }

        public String getDoc_date() {
            return doc_date;
        }

        public String getOperation_date() {
            return operation_date;
        }

        private void setId(String id) {
            this.id = id;
        }

        private void setCodes(ArrayList<String> codes) {
            this.codes = codes;
        }

    }

}
