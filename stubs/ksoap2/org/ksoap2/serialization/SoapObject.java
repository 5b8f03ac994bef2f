/*
 * Small replacement for ksoap2-android (not served here): an XML element with attributes, simple
 * properties (child elements holding text) and nested SoapObjects, written in the order added.
 */
package org.ksoap2.serialization;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SoapObject {
    private final String namespace;
    private final String name;
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    // PropertyInfo or SoapObject
    private final List<Object> children = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    /** The name is written as given, so "xmlns:x" declares a prefix and "x:type" uses one. */
    public SoapObject addAttribute(String name, Object value) {
        attributes.put(name, value);
        return this;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        children.add(propertyInfo);
        return this;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo propertyInfo = new PropertyInfo();
        propertyInfo.setName(name);
        propertyInfo.setValue(value);
        return addProperty(propertyInfo);
    }

    public SoapObject addSoapObject(SoapObject soapObject) {
        children.add(soapObject);
        return this;
    }

    public void write(XmlSerializer writer) throws IOException {
        writer.startTag(namespace, name);
        for (Map.Entry<String, Object> attribute : attributes.entrySet()) {
            writer.attribute(null, attribute.getKey(), String.valueOf(attribute.getValue()));
        }
        for (Object child : children) {
            if (child instanceof SoapObject) {
                ((SoapObject) child).write(writer);
            } else {
                PropertyInfo property = (PropertyInfo) child;
                writer.startTag(null, property.getName());
                if (property.getValue() != null) writer.text(property.getValue().toString());
                writer.endTag(null, property.getName());
            }
        }
        writer.endTag(namespace, name);
    }
}
