/*
 * Reads and updates registration records, kept as a serialized Vector of Vectors inside the first
 * entry of a zip file. loadContent reads and caches the list on first use. passFirst, loginTimes
 * and checkStatus scan the cached records, skipping any whose element 0 is Boolean.TRUE, and write
 * the whole list back through writeContent when they change it. fetchRegisterInfo runs checkStatus
 * and copies what it found into a UserInfoData under reg.* keys.
 */
package com.zaldeza.security;

import com.solrinix.purview.data.UserInfoData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * 负责注册信息的存取和解释
 * 
 * 
 */
public class RegInfoStore {

    File fileStore;

    private long lastModifiedTime;

    public RegInfoStore() {
        // Uses a fixed file name relative to the working directory.
        this(new File(new String(new char[] { 'u', 's', 'u', 'n', '.', 'r', 'g', 's' })));
    }

    public RegInfoStore(File fileStore) {
        this.fileStore = fileStore;
        // Captured once so that writeContent can put this modification time back after saving.
        this.lastModifiedTime = fileStore.lastModified();
    }

    public void fetchRegisterInfo(UserInfoData data) throws SecurityException, IOException {
        Map map = new HashMap();
        int i;
        try {
            // An IOException while reading becomes one SecurityException message, and any other
            // exception becomes another.
            i = checkStatus(map);
        } catch (IOException ioexception) {
            throw new SecurityException("无法读取注册文件");
        } catch (Exception exception) {
            throw new SecurityException("无效注册文件");
        }
        if (i == -1)
            throw new SecurityException("找不到注册文件");
        // A -2 result still copies the login-user count and valid-user entries, which may be null.
        if (i != -2) {
            data.put("reg.info", map.get("reg.info"));
            // Holds checkStatus's code: 1 while inside the date range, otherwise the number from
            // element 4 of the record reached.
            data.put("reg.expire", new Integer(i));
        }
        data.put("reg.loginUserCnt", map.get("reg.loginUserCnt"));
        data.put("reg.validUser", map.get("reg.validUser"));
    }

    public void passFirst(String passString) throws IOException {
        Vector vector = loadContent();
        if (vector == null)
            return;
        boolean flag = false;
        // Marks the first unused record whose element 3 equals passString (ignoring case) as used,
        // and saves. flag ends true when unused records were checked and none matched, which
        // throws; with no unused records or no file, the method returns quietly.
        for (int j = 0; j < vector.size(); j++) {
            Vector vector1 = (Vector) vector.get(j);
            if (Boolean.TRUE.equals(vector1.get(0)))
                continue;
            if (passString != null && passString.equalsIgnoreCase((String) vector1.get(3))) {
                vector1.set(0, Boolean.TRUE);
                writeContent(vector, true);
                flag = false;
                break;
            }
            flag = true;
        }

        if (flag)
            throw new RuntimeException("注册码不匹配");
        else
            return;
    }

    public Integer loginTimes(boolean truePlusOne) throws IOException {
        int i = 0;
        Integer integer = null;
        Integer integer1 = null;
        Vector vector = loadContent();
        if (vector == null)
            return integer1;
        // Uses the first unused record that has at least 10 elements and returns element 8 minus
        // the absolute value of element 9. Example: 5 and 2 with truePlusOne stores 3 and returns
        // 2. Returns null when there is no file, no such record, or element 8 is null.
        for (int j = 0; j < vector.size(); j++) {
            Vector vector1 = (Vector) vector.get(j);
            if (Boolean.TRUE.equals(vector1.get(0)))
                continue;
            if (vector1.size() < 10)
                continue;
            integer = (Integer) vector1.get(8);
            integer1 = (Integer) vector1.get(9);
            i = integer1 != null ? Math.abs(integer1.intValue()) : 0;
            if (truePlusOne) {
                i++;
                vector1.set(9, new Integer(i));
                writeContent(vector, true);
            }
            break;
        }

        return integer != null ? new Integer(integer.intValue() - i) : null;
    }

    /**
     * Named values for the element-4 code read in checkStatus: 1 lets the scan go on to later
     * records, and 0 stops the inner scan.
     */
    public static final int FAIL_LOGIN_OVER_DATE = 0;

    public static final int VALID_OVER_DATE = 1;

    /**
     * Cache filled by loadContent; once it is set, later changes to the file on disk are not read
     * again.
     */
    private transient Vector fileContent;

    /**
     * 检查当前生效的注册项
     * 
     * @param map 存放读取到的注册信息
     * @return -1找不到注册文件, -2没有生效的注册项, 1在有效期内, 其他为过期注册项的处理标志
     */
    private int checkStatus(Map map) throws IOException {
        // Trace: A used, B started and ended with element 4 = 1, C started and not ended. A is
        // skipped; B gives j = 1, so C is examined, B is marked used, the scan stops at C with j =
        // 1, and the file is rewritten.
        boolean flag = false;
        int i = -1;
        Vector vector = loadContent();
        if (vector == null)
            return i;
        int j = -2;
        Date date = new Date();
        Vector vector1 = null;
        Date date1 = null;
        Date date2 = null;
        int k = 0;
        do {
            if (k >= vector.size())
                break;
            Vector vector2 = (Vector) vector.get(k);
            // Element 6 is overwritten by every record scanned, so the last one seen wins; for
            // element 7 only the first non-empty value is kept.
            if (vector2.size() > 6 && (vector2.get(6) instanceof Integer))
                map.put("reg.loginUserCnt", vector2.get(6));
            if (vector2.size() > 7 && !map.containsKey("reg.validUser"))
                if (vector2.get(7) != null && vector2.get(7).toString().length() > 0)
                    map.put("reg.validUser", vector2.get(7));
            if (Boolean.TRUE.equals(vector2.get(0))) {
                k++;
                continue;
            }
            date1 = (Date) vector2.get(1);
            // A null start date counts as already started; if the first unused record has not
            // started, vector1 is cleared and -2 is returned.
            if (date1 == null || date.compareTo(date1) >= 0) {
                vector1 = vector2;
                date2 = (Date) vector2.get(2);
                if (date2 == null || date.compareTo(date2) <= 0) {
                    j = 1;
                    break;
                }
                j = ((Number) vector2.get(4)).intValue();
                if (j != 1)
                    break;
                k++;
                // expired entries are marked as used while later ones have already started
                for (; k < vector.size(); k++) {
                    vector2 = (Vector) vector.get(k);
                    Date date3 = (Date) vector2.get(1);
                    if (date3 != null && date.compareTo(date3) < 0)
                        break;
                    ((Vector) vector.get(k - 1)).set(0, Boolean.TRUE);
                    flag = true;
                    date1 = date3;
                    date2 = (Date) vector2.get(2);
                    if (date2 == null || date.compareTo(date2) <= 0)
                        break;
                    j = ((Number) vector2.get(4)).intValue();
                    if (j == 0)
                        break;
                }
                vector1 = vector2;

                if (flag)
                    writeContent(vector, true);
                break;
            }
            vector1 = null;
            break;
        } while (true);
        if (vector1 != null) {
            if (vector1.size() > 6 && (vector1.get(6) instanceof Integer))
                map.put("reg.loginUserCnt", vector1.get(6));
            // Element 5 is a MessageFormat pattern where {0} is the start date and {1} the end
            // date.
            map.put("reg.info", (new MessageFormat((String) vector1.get(5))).format(new Object[] { date1, date2 }));
        }
        return j;
    }

    Vector loadContent() throws IOException {
        if (fileContent == null) {
            ObjectInputStream objectinputstream = null;
            try {
                ZipInputStream zipinputstream = new ZipInputStream(new FileInputStream(fileStore));
                // Only the first zip entry is read, whatever its name.
                zipinputstream.getNextEntry();

                objectinputstream = new ObjectInputStream(zipinputstream);
                Object obj = objectinputstream.readObject();
                // A missing file, an unknown class or a non-Vector object leaves the cache null,
                // which callers treat as no registration file; other IOExceptions propagate.
                if (obj instanceof Vector)
                    fileContent = (Vector) obj;
            } catch (ClassNotFoundException classnotfoundexception) {
                fileContent = null;
            } catch (FileNotFoundException filenotfoundexception) {
                fileContent = null;
            } finally {
                if (objectinputstream != null)
                    try {
                        objectinputstream.close();
                    } catch (IOException ioexception) {
                    }
            }
        }
        return fileContent;
    }

    void writeContent(Vector vector, boolean flag) throws IOException {
        ObjectOutputStream oos = null;
        try {
            // Replaces the whole file with a single entry holding the serialized list; closing oos
            // also closes the zip and file streams.
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(fileStore));
            zos.putNextEntry(new ZipEntry("a"));
            
            oos = new ObjectOutputStream(zos);
            oos.writeObject(vector);
            oos.flush();
        } finally {
            if(oos!=null){
                try {
                    oos.close();
                    if(flag){
                        // With flag true, the file's modification time is set back to the value
                        // read when this store was constructed; if closing fails, the error is
                        // ignored and the time is not reset.
                        fileStore.setLastModified(lastModifiedTime);
                    }
                } catch (IOException e) {
                    //ignore
                }
            }
        }
    }

}
