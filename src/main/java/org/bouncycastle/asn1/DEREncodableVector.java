/*
 * Keeps DEREncodable objects in insertion order in a Vector, appending with add and reading back
 * by zero-based index.
 */
package org.bouncycastle.asn1;

import java.util.Vector;

public class DEREncodableVector {
    Vector<DEREncodable>  v = new Vector<DEREncodable>();
    
    public void add(
        DEREncodable    obj)
    {
      v.addElement(obj);
    }
    
    public DEREncodable get(
        int     i)
    {
        return (DEREncodable)v.elementAt(i);
    }
    
    public int size() {
      return v.size();
    }
}
