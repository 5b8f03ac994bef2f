/*
 * Wraps an incoming document entity with a selection flag that starts false. The entity is fixed
 * at construction, and the boxed flag can also be set to null.
 */
package com.prinevo.shtrihksamu.List.Item;

import com.prinevo.shtrihksamu.Network.Models.IncomingDocs;

public class ListItemDocNew{

    private Boolean checked = false;
    private final IncomingDocs.IncomingDocEntity doc;

    public ListItemDocNew(IncomingDocs.IncomingDocEntity doc){
        this.doc = doc;
    }

    public Boolean getChecked(){
        return checked;
    }
    public void setChecked(Boolean checked){
        this.checked = checked;
    }

    public IncomingDocs.IncomingDocEntity getDoc(){
        return doc;
    }

}
