package org.bouncycastle.asn1;

/**
 * An element that DEREncodableVector holds.
 */
public interface DEREncodable {
}
