/*
 * Small replacement for ksoap2-android (not served here): the envelope the app builds. Values are
 * written as plain text elements (implicit types). Mappings change nothing here: the app sends
 * SoapObjects, which are written as they are built.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;
    public boolean implicitTypes;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void addMapping(String namespace, String name, Class<?> clazz) {
    }

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        ((SoapObject) bodyOut).write(writer);
    }
}
