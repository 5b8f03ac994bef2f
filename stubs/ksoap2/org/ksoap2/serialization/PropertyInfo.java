/*
 * Small replacement for ksoap2-android (not served here): a named value of a SoapObject.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
    private String name;
    private Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
