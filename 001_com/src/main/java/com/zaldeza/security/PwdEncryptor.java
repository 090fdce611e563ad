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
        String poker = null;
        try {
            poker = System.getProperty(CLASS_KEY);
        } catch (Exception _ex) {
        }
        try {
            PwdEncryptor pwdEncryptor = poker != null ? (PwdEncryptor) Class.forName(poker).newInstance()
                    : new PwdEncryptor();
            return pwdEncryptor.encyptPassword(password);
        } catch (Exception ex) {
            System.err.println(new StringBuffer().append(poker).append("::").append(ex).toString());
        }
        return new String(password).getBytes();
    }

    public byte[] encyptPassword(char password[]) {
        if (password == null)
            return null;
        byte abyte0[] = (new String(password)).getBytes();
        if (Arrays.equals(password, DEFAULT_PASSWORD.toCharArray()))
            return abyte0;
        try {
            MessageDigest messagedigest = MessageDigest.getInstance((new String(new char[] { 'S', 'H', 'A' })));
            byte abyte1[] = messagedigest.digest(abyte0);
            long l = 0L;
            int min = Math.min(abyte1.length, 8);
            for (int i = 0; i < min; i++)
                l += (long) (abyte1[i] + min & 0xff) << i * 8;

            abyte0 = Long.toString(l).getBytes();
        } catch (NoSuchAlgorithmException nosuchalgorithmexception) {
            nosuchalgorithmexception.printStackTrace();
        }
        return abyte0;
    }
}
