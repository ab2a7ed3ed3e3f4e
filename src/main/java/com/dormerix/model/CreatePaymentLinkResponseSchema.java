/*
 * Declares no fields, so Gson deserialization into it keeps no JSON keys.
 */
package com.dormerix.model;

public class CreatePaymentLinkResponseSchema {
}
