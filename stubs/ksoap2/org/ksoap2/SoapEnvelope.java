/*
 * Small replacement for ksoap2-android (not served here): org.ksoap2.SoapEnvelope with the
 * members the app calls. It writes a SOAP 1.1 envelope and reads the answer's body.
 */
package org.ksoap2;

import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /** The request's body element. */
    public Object bodyOut;
    /** The answer's body element: a SoapObject, or a SoapFault. */
    public Object bodyIn;

    /** Only SOAP 1.1 (VER11) is written. */
    public SoapEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("i", XSI);
        writer.setPrefix("d", XSD);
        writer.setPrefix("c", ENC);
        writer.setPrefix("v", ENV);
        writer.startTag(ENV, "Envelope");
        writer.startTag(ENV, "Header");
        writer.endTag(ENV, "Header");
        writer.startTag(ENV, "Body");
        writeBody(writer);
        writer.endTag(ENV, "Body");
        writer.endTag(ENV, "Envelope");
    }

    protected void writeBody(XmlSerializer writer) throws IOException {
    }

    /** Reads the first element of the answer's Body into bodyIn. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG && "Body".equals(parser.getName())) break;
        }
        if (parser.getEventType() != XmlPullParser.START_TAG) throw new XmlPullParserException("No SOAP Body");
        parser.nextTag();
        if ("Fault".equals(parser.getName())) {
            String faultString = null;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT
                    && !(event == XmlPullParser.END_TAG && "Fault".equals(parser.getName()))) {
                if (event == XmlPullParser.START_TAG && "faultstring".equals(parser.getName())) {
                    faultString = parser.nextText();
                }
            }
            bodyIn = new SoapFault(faultString);
        } else {
            bodyIn = new SoapObject(parser.getNamespace(), parser.getName());
        }
    }
}
