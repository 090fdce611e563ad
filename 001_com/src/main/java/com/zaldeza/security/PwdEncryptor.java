/*
 * Encodes passwords one way. A static entry picks an encoder class named by a system property,
 * falling back to this class, and encyptPassword turns a char array into bytes. The default
 * encoding returns the raw bytes for the default password and, for any other password, a decimal
 * string folded from a message digest.
 */
package com.zaldeza.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * This class and it's subclass is used to encrypt the password with one way.
 * 
 */

public class PwdEncryptor {

    public static final String DEFAULT_PASSWORD = "admin";

    public static final String CLASS_KEY = "PwdEncryptor";

    public static final byte[] encyptBySubClass(char[] password) {
        String className = null;
        try {
            className = System.getProperty(CLASS_KEY);
        } catch (Exception ex) {
        }
        try {
            PwdEncryptor pwdEncryptor = className != null ? (PwdEncryptor) Class.forName(className).newInstance()
                    : new PwdEncryptor();
            return pwdEncryptor.encyptPassword(password);
        } catch (Exception ex) {
            // Any failure to read the property, load, cast or run the named class is printed here,
            // and the plain password bytes are returned instead.
            System.err.println(new StringBuffer().append(className).append("::").append(ex).toString());
        }
        return new String(password).getBytes();
    }

    public byte[] encyptPassword(char password[]) {
        if (password == null)
            return null;
        byte bytes[] = (new String(password)).getBytes();
        if (Arrays.equals(password, DEFAULT_PASSWORD.toCharArray()))
            return bytes;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance((new String(new char[] { 'S', 'H', 'A' })));
            byte digest[] = messageDigest.digest(bytes);
            long value = 0L;
            int min = Math.min(digest.length, 8);
            for (int i = 0; i < min; i++)
                value += (long) (digest[i] + min & 0xff) << i * 8;

            bytes = Long.toString(value).getBytes();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return bytes;
    }
}
