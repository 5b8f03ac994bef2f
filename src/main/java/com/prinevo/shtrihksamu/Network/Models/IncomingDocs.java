/*
 * Describes a list of incoming documents together with a numeric result and an error message. The
 * outer fields have package access and only getters, so code outside the package can only read
 * them. Each document entry substitutes "-" for a null title, date, number or operation date, so
 * those values can be shown without null checks.
 */
package com.prinevo.shtrihksamu.Network.Models;

import java.util.ArrayList;

public class IncomingDocs {
    int result;
    String error;

    public ArrayList<IncomingDocEntity> getDocs() {
        return docs;
    }

    ArrayList<IncomingDocEntity> docs;

    public int getResult() {
        return result;
    }

    public String getError() {
        return error;
    }

    public static class IncomingDocEntity {

        private String id;
        private String subject_id_title;
        private String doc_date;
        private String doc_num;
        /**
         * Stays 0 when the response carries no total.
         */
        private int codes_total;
        private String operation_date;

        private String document_id;

        /**
         * Null becomes "-" here and in the next three getters, while getId and getDocument_id
         * return null unchanged.
         */
        public String getSubject_id_title() {
            return subject_id_title != null ? subject_id_title : "-";
        }

        public String getDoc_date() {
            return doc_date != null ? doc_date : "-";
        }

        public String getDoc_num() {
            return doc_num != null ? doc_num : "-";
        }

        public String getOperation_date() {
            return operation_date != null ? operation_date : "-";
        }

        public int getCodes_total() {
            return codes_total;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setCodes_total(int codes_total) {
            this.codes_total = codes_total;
        }

        public void setSubject_id_title(String subject_id_title) {
            this.subject_id_title = subject_id_title;
        }

        public void setDoc_num(String doc_num) {
            this.doc_num = doc_num;
        }

        public String getDocument_id() {
            return document_id;
        }
    }


}
