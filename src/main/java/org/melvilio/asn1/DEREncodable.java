package org.melvilio.asn1;

/**
 * An element that DEREncodableVector holds.
 */
public interface DEREncodable {
}
