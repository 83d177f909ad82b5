// Stands in for WebLogic's com.bea.xbean.util.Base64 (WebLogic is not served): hands on to java.util.Base64.
package com.bea.xbean.util;

public final class Base64 {

    // no line breaks: SAMLLogon puts the encoding into an unquoted HTML attribute
    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    public static byte[] decode(byte[] data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}
