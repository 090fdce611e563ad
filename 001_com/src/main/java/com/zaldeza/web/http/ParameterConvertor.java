/*
 * Re-decodes a request parameter from the request's character encoding into the response's. The
 * string's chars are turned back into bytes with the request encoding, or ISO-8859-1 when the
 * request names none, and are then decoded with the response encoding.
 */
package com.zaldeza.web.http;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A convertor convert some parameters to the system's using.
 * 
 */
public class ParameterConvertor {

    public static String convertString(HttpServletRequest request, String source, HttpServletResponse response) {
        if (source == null || source.length() == 0)
            return source;
        String sourceEncoding = request.getCharacterEncoding();
        String targetEncoding = response.getCharacterEncoding();
        if (sourceEncoding == null)
            sourceEncoding = "iso8859-1";
        // Null, empty or same-encoding input comes back unchanged; an unsupported encoding is
        // printed, and the string is returned as it was.
        if (!sourceEncoding.equals(targetEncoding))
            try {
                source = new String(source.getBytes(sourceEncoding), targetEncoding);
            } catch (UnsupportedEncodingException ex) {
                System.err.println(ex + "caught in ParameterConvertor#convertString");
            }
        return source;
    }

    private ParameterConvertor() {
    }
}
