/*
 * Stands in for the ksoap2 library (org.ksoap2.serialization.SoapSerializationEnvelope), which
 * Maven Central does not serve. Writes a SOAP 1.1 envelope around bodyOut (its properties are
 * leaves: text, base64 for a byte array, xsi:nil for null) and reads an answer into bodyIn: the
 * Body's element as a SoapObject, or a SoapFault.
 */
package org.ksoap2.serialization;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope {
	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public Object bodyOut;
	public Object bodyIn;

	public void setOutputSoapObject(SoapObject soapObject) {
		bodyOut = soapObject;
	}

	/**
	 * The answer's SoapObject; a fault answer is thrown.
	 */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault)
			throw (SoapFault) bodyIn;
		// This stub returns bodyIn itself, unlike ksoap2, which returns its only property, or a
		// Vector when there are several.
		return bodyIn;
	}

	public void write(OutputStream out) throws IOException, XmlPullParserException {
		XmlSerializer s = XmlPullParserFactory.newInstance().newSerializer();
		s.setOutput(out, "UTF-8");
		s.startDocument("UTF-8", null);
		s.setPrefix("soap", ENV);
		s.setPrefix("xsi", XSI);
		s.startTag(ENV, "Envelope");
		s.startTag(ENV, "Body");
		SoapObject obj = (SoapObject) bodyOut;
		s.setPrefix("n0", obj.getNamespace());
		s.startTag(obj.getNamespace(), obj.getName());
		PropertyInfo info = new PropertyInfo();
		for (int i = 0; i < obj.getPropertyCount(); i++) {
			obj.getPropertyInfo(i, info);
			s.startTag("", info.name);
			if (info.value == null)
				s.attribute(XSI, "nil", "true");
			else if (info.value instanceof byte[])
				s.text(Base64.encodeToString((byte[]) info.value, Base64.NO_WRAP));
			else
				s.text(info.value.toString());
			s.endTag("", info.name);
		}
		s.endTag(obj.getNamespace(), obj.getName());
		s.endTag(ENV, "Body");
		s.endTag(ENV, "Envelope");
		s.endDocument();
	}

	public void parse(InputStream in) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser p = factory.newPullParser();
		p.setInput(in, null);
		p.nextTag();
		p.require(XmlPullParser.START_TAG, ENV, "Envelope");
		p.nextTag();
		p.require(XmlPullParser.START_TAG, ENV, "Body");
		p.nextTag();
		boolean fault = ENV.equals(p.getNamespace()) && "Fault".equals(p.getName());
		SoapObject body = (SoapObject) readElement(p, true);
		if (fault)
			bodyIn = new SoapFault(String.valueOf(body.getProperty("faultstring")));
		else
			bodyIn = body;
	}

	/**
	 * Reads the element the parser stands on: a SoapObject when it has child elements (or always,
	 * with asObject), null when nil, else its text.
	 */
	static Object readElement(XmlPullParser p, boolean asObject) throws IOException, XmlPullParserException {
		boolean nil = "true".equals(p.getAttributeValue(XSI, "nil"));
		String namespace = p.getNamespace();
		String name = p.getName();
		SoapObject obj = asObject ? new SoapObject(namespace, name) : null;
		StringBuilder text = new StringBuilder();
		while (p.next() != XmlPullParser.END_TAG) {
			if (p.getEventType() == XmlPullParser.START_TAG) {
				if (obj == null)
					obj = new SoapObject(namespace, name);
				obj.addProperty(p.getName(), readElement(p, false));
			} else if (p.getEventType() == XmlPullParser.TEXT) {
				text.append(p.getText());
			}
		}
		if (obj != null)
			return obj;
		// Text comes back as a String here; ksoap2 gives a SoapPrimitive.
		return nil ? null : text.toString();
	}
}
