/*
 * Stands in for the ksoap2 library (org.ksoap2.SoapFault), which Maven Central does not serve:
 * the Fault element of a SOAP 1.1 answer, with its faultstring.
 */
package org.ksoap2;

import java.io.IOException;

/**
 * Only faultstring is kept; ksoap2's SoapFault also carries faultcode, faultactor and detail.
 */
public class SoapFault extends IOException {
	public final String faultstring;

	public SoapFault(String faultstring) {
		super(faultstring);
		this.faultstring = faultstring;
	}
}
