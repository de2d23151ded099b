/*
 * Stands in for the ksoap2 library (org.ksoap2.serialization.SoapObject), which Maven Central
 * does not serve. Only what the app uses: an element with an ordered list of named properties.
 * In a request a property is a value, null or a byte array; in an answer it is a String, null
 * (xsi:nil) or a nested SoapObject.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {
	private final String namespace;
	private final String name;
	private final ArrayList<PropertyInfo> properties = new ArrayList<PropertyInfo>();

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

	public SoapObject addProperty(String name, Object value) {
		PropertyInfo info = new PropertyInfo();
		info.name = name;
		info.value = value;
		properties.add(info);
		return this;
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public Object getProperty(int index) {
		return properties.get(index).value;
	}

	/**
	 * The first property of that name; null when there is none or it is nil.
	 */
	public Object getProperty(String name) {
		for (PropertyInfo info : properties) {
			if (info.name.equals(name))
				return info.value;
		}
		// A missing name gives null in this stub, unlike ksoap2, which throws a RuntimeException.
		return null;
	}

	public void getPropertyInfo(int index, PropertyInfo info) {
		PropertyInfo p = properties.get(index);
		info.name = p.name;
		info.value = p.value;
	}
}
