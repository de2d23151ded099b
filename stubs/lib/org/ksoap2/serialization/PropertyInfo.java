/*
 * Stands in for the ksoap2 library (org.ksoap2.serialization.PropertyInfo), which Maven Central
 * does not serve. Only what the app uses: the name and value of one property of a SoapObject.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
	public String name;
	public Object value;
}
