/*
 * Small replacement for ksoap2-android (not served here): a SOAP fault answer, its message the
 * fault string.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public final String faultstring;

    public SoapFault(String faultstring) {
        super(faultstring);
        this.faultstring = faultstring;
    }
}
