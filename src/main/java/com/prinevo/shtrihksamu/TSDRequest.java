/*
 * Holds four string fields, kiz, number_tsd, title_tsd and pachage_name, each with a getter and
 * setter named exactly after the field in lower case. Nothing is validated, and every field starts
 * null.
 */
package com.prinevo.shtrihksamu;

/**
 * One code line of a pack sent to the KSAMU server by SendTSDS.
 */
public class TSDRequest {
    private String kiz;
    private String number_tsd;
    private String title_tsd;
    private String pachage_name;

    public String getkiz() {
        return kiz;
    }

    public void setkiz(String kiz) {
        this.kiz = kiz;
    }

    public String getnumber_tsd() {
        return number_tsd;
    }

    public void setnumber_tsd(String number_tsd) {
        this.number_tsd = number_tsd;
    }

    public String gettitle_tsd() {
        return title_tsd;
    }

    public void settitle_tsd(String title_tsd) {
        this.title_tsd = title_tsd;
    }

    public String getpachage_name() {
        return pachage_name;
    }

    public void setpachage_name(String pachage_name) {
        this.pachage_name = pachage_name;
    }
}
