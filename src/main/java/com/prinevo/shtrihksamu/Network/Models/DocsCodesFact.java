/*
 * Carries a list of entries, each pairing an id string with a list of code strings. The outer list
 * is both a public field and settable, and each entry exposes its id and codes through getters and
 * setters.
 */
package com.prinevo.shtrihksamu.Network.Models;

import java.util.ArrayList;

public class DocsCodesFact {

    public ArrayList<DocCodesFact> docs_codes_fact;

    public void setDocs_codes_fact(ArrayList<DocCodesFact> docs_codes_fact) {
        this.docs_codes_fact = docs_codes_fact;
    }

    public static class DocCodesFact {

        private String id;
        private ArrayList<String> codes_fact;

        public void setId(String id) {
            this.id = id;
        }

        public void setCodes_fact(ArrayList<String> codes_fact) {
            this.codes_fact = codes_fact;
        }

        public String getId() {
            return id;
        }

        public ArrayList<String> getCodes_fact() {
            return codes_fact;
        }
    }
}
