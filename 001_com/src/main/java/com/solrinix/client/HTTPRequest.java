/*
 * Builds the body of an HTTP request in one of two modes: a single serializable argument fixed at
 * construction, or a multipart form of string and file items added with addItem. The first addItem
 * creates the item list and a random boundary, and from then on getContentType and
 * getContentLength describe exactly the body that writeItemsContentToStream produces. Either
 * getRequestMethodArgument method writes that body, closes the stream and sets streamIsClosed,
 * after which no more items can be added. releaseResource closes any buffer left open and deletes
 * the temporary file.
 */
package com.solrinix.client;

import com.solrinix.swing.ComboItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.FileNameMap;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * 
 * HTTP请求对象
 * 
 */
public class HTTPRequest {

    /**
     * Optional progress listener, given a running byte count while file items are copied.
     */
    private HTTPRequestMonitor monitor;

    protected Object arg;

    /**
     * Buffer used by the no-argument getRequestMethodArgument: a byte array for small bodies,
     * otherwise a stream onto tempFileForStream, which releaseResource deletes.
     */
    private OutputStream stream;

    private File tempFileForStream;

    private boolean streamIsClosed;

    /**
     * Created on the first addItem with 43 bytes; while it is null the request is in
     * single-argument mode.
     */
    private byte boundary[];

    private static final byte CRLF[] = { 13, 10 };

    /**
     * ComboItem entries in the order they were added; getId holds the field name and getName the
     * String or File value.
     */
    private List items;

    /**
     * Creates a multipart request whose fields are added with addItem(...)
     */
    public HTTPRequest() {

    }

    /**
     * 新建一个HTTP请求对象，参数只能用该方法来定义，而不能使用addItem(...)方法
     * 
     * @param argumentUsedByServer
     */
    public HTTPRequest(Object argumentUsedByServer) {
        // Null is accepted and acts like the no-argument constructor, so addItem still works
        // afterwards.
        if (argumentUsedByServer != null && !(argumentUsedByServer instanceof Serializable))
            throw new IllegalArgumentException("arg is not be serializable");
        arg = argumentUsedByServer;
    }

    public synchronized void addItem(String id, String value) {
        checkState();
        items.add(new ComboItem(id, value));
    }

    /**
     * The file must exist and not be a directory when it is added; its length is read again by
     * getContentLength and its bytes when the body is written.
     */
    public synchronized void addItem(String id, File value) {
        if (value == null || !value.exists() || value.isDirectory())
            throw new IllegalArgumentException();
        checkState();
        items.add(new ComboItem(id, value));
    }

    /**
     * Rejects items in single-argument mode or after the body has been written, then lazily
     * creates the list and the boundary.
     */
    private void checkState() {
        if (arg != null)
            throw new IllegalStateException("Can't call on instance HTTPRequest(Object)");
        if (streamIsClosed)
            throw new IllegalStateException(
                    "Can't call after that the method #getRequestMethodArgument() has been called");
        if (items == null)
            items = new ArrayList(2);
        if (boundary != null)
            return;
        // Layout is 29 filler bytes, two fixed bytes, then 12 random bytes (43 - 31).
        boundary = new byte[43];
        int i;
        for (i = 0; i < 29; i++)
            boundary[i] = 45;

        boundary[i++] = 85;
        boundary[i++] = 83;
        byte randomBytes[] = new byte[boundary.length - i];
        Random random = new Random();
        random.nextBytes(randomBytes);
        for (int j = 0; j < randomBytes.length; j++) {
            byte randomByte = randomBytes[j];
            // A random byte outside 48..122, or one that is not a letter or digit, is replaced by
            // one fixed byte, so the random tail holds only letters and digits.
            if (randomByte < 48 || randomByte > 122 || !Character.isLetterOrDigit(randomByte))
                randomByte = 120;
            boundary[i++] = randomByte;
        }

    }

    public String getContentType() {
        // The header value leaves out the first two boundary bytes. The body writes all 43 bytes
        // on each delimiter line, so those two bytes serve as the prefix that the multipart format
        // puts before the boundary.
        if (boundary != null)
            return (new StringBuilder("multipart/form-data; boundary=")).append(
                    new String(boundary, 2, boundary.length - 2)).toString();
        // In single-argument mode the type depends only on whether the argument is an InputStream.
        return arg instanceof InputStream ? "application/octet-stream" : "application/x-java-object";
    }

    /**
     * Mirrors writeItemsContentToStream byte for byte, using the same default-charset encoding, so
     * the two must change together. Example: one item a=b gives 43+2+40+2 for the delimiter and
     * header, 2+1 for the blank line and value, and 2 to end the part; the closing adds 43+2+2,
     * for 139 in all. Returns -1 in single-argument mode.
     */
    public int getContentLength() {
        if (boundary != null) {
            int c = 0;
            ComboItem item;
            // The loop update adds the CRLF that ends each part.
            for (Iterator iterator = items.iterator(); iterator.hasNext(); c += CRLF.length) {
                item = (ComboItem) iterator.next();
                String name = (String) item.getId();
                Object value = item.getName();
                c += boundary.length;
                c += CRLF.length;
                c += getDisposition(value, name).length;
                c += CRLF.length;
                if (value instanceof String) {
                    c += CRLF.length;
                    c += ((String) value).getBytes().length;
                } else if (value instanceof File) {
                    File file = (File) value;
                    c += getFileTypeStringBytes(file).length;
                    c += CRLF.length;
                    c += CRLF.length;
                    c = (int) (c + file.length());
                }
            }

            c += boundary.length;
            // The two-byte suffix written after the last boundary to close the body.
            c += 2;
            c += CRLF.length;
            return c;
        } else {
            return -1;
        }
    }

    private byte[] getDisposition(Object value, String name) {
        String disposition = "Content-Disposition: form-data; name=\"" + name + "\"";
        if (value instanceof File) {
            File file = (File) value;
            String fileName = file.getName();
            disposition += "; filename=\"" + fileName + "\"";
        }
        return disposition.getBytes();
    }

    private byte[] getFileTypeStringBytes(File file) {
        String fileName = file.getName();
        // The content type is looked up from the file name in the JDK's file-name map, with
        // application/octet-stream when nothing matches.
        FileNameMap fileNameMap = HttpURLConnection.getFileNameMap();
        String fileType = fileNameMap.getContentTypeFor(fileName);
        if (fileType == null)
            fileType = "application/octet-stream";
        fileType = (new StringBuilder("Content-Type: ")).append(fileType).toString();
        return fileType.getBytes();
    }

    /**
     * Writes the multipart items to the given stream and closes it.
     * 
     * @param target
     *            the stream receiving the request body
     * @return the stream when items were added, otherwise the argument given
     *         to the constructor.
     */
    public synchronized Object getRequestMethodArgument(OutputStream target) {
        // Streams the body straight to the caller's stream and returns that stream; any failure is
        // printed and rethrown as a RuntimeException carrying only the message.
        if (items != null)
            try {
                writeItemsContentToStream(items.iterator(), target);
                target.write(boundary);
                target.write(new byte[] { 45, 45 });
                target.write(CRLF);
                target.close();
                streamIsClosed = true;
                return target;
            } catch (Exception exception) {
                exception.printStackTrace();
                throw new RuntimeException(exception.getMessage());
            }
        else
            return arg;
    }

    public synchronized Object getRequestMethodArgument() {
        // Buffers the body and returns an InputStream over it. Bodies over 4096 bytes by
        // getContentLength go to a new temporary file, replacing one from an earlier call; smaller
        // bodies go to a byte array sized to the exact length.
        if (items != null)
            try {
                InputStream inputstream = null;
                int contentLength = getContentLength();
                if (contentLength > 4096) {
                    if (tempFileForStream != null)
                        tempFileForStream.delete();
                    tempFileForStream = File.createTempFile("usun_AS_rq", null, null);
                    if (stream != null)
                        stream.close();
                    stream = new FileOutputStream(tempFileForStream);
                } else {
                    stream = new ByteArrayOutputStream(contentLength);
                }
                writeItemsContentToStream(items.iterator(), stream);
                stream.write(boundary);
                stream.write(new byte[] { 45, 45 });
                stream.write(CRLF);
                stream.close();
                streamIsClosed = true;
                // tempFileForStream is set only on the large path here, so it decides how the
                // written body is read back.
                if (tempFileForStream != null)
                    inputstream = new FileInputStream(tempFileForStream);
                else
                    inputstream = new ByteArrayInputStream(((ByteArrayOutputStream) stream).toByteArray());
                return inputstream;
            } catch (Exception exception) {
                exception.printStackTrace();
                throw new RuntimeException(exception.getMessage());
            }
        else
            return arg;
    }

    /**
     * Each part is the boundary, CRLF, the Content-Disposition line and CRLF. Strings then get a
     * blank line and their bytes; files get their Content-Type line, a blank line and their
     * contents. Each part ends with CRLF.
     */
    private void writeItemsContentToStream(Iterator iter, OutputStream outputstream) throws IOException {
        while (iter.hasNext()) {
            ComboItem item = (ComboItem) iter.next();
            String name = (String) item.getId();
            Object value = item.getName();
            outputstream.write(boundary);
            outputstream.write(CRLF);
            outputstream.write(getDisposition(value, name));
            outputstream.write(CRLF);
            if (value instanceof String) {
                outputstream.write(CRLF);
                outputstream.write(((String) value).getBytes());
            } else if (value instanceof File) {
                File file = (File) value;
                outputstream.write(getFileTypeStringBytes(file));
                outputstream.write(CRLF);
                outputstream.write(CRLF);
                FileInputStream fileinputstream = null;
                int realBytesSend = 0;
                try {
                    fileinputstream = new FileInputStream(file);
                    // The read buffer is the file's available() count clamped to 64..4096 bytes.
                    int bufferSize = fileinputstream.available();
                    bufferSize = Math.min(bufferSize, 4096);
                    bufferSize = Math.max(bufferSize, 64);
                    byte bytes[] = new byte[bufferSize];
                    int len = 0;
                    while ((len = fileinputstream.read(bytes)) > 0) {
                        outputstream.write(bytes, 0, len);
                        realBytesSend += len;
                        // The count passed is cumulative for the current file only and restarts at
                        // 0 for the next file.
                        if (monitor != null)
                            monitor.notifyOutputBytes(realBytesSend);
                    }
                } finally {
                    if (fileinputstream != null)
                        fileinputstream.close();
                }
            }
            outputstream.write(CRLF);
        }
    }

    /**
     * Release outputStream and temp file
     */
    public synchronized void releaseResource() {
        // Exceptions from closing or deleting are ignored; streamIsClosed is set in every case, so
        // addItem fails afterwards.
        try {
            if (stream != null) {
                if (!streamIsClosed) {
                    stream.close();
                    streamIsClosed = true;
                }
                stream = null;
            }
            if (tempFileForStream != null) {
                tempFileForStream.delete();
                tempFileForStream = null;
            }
        } catch (Exception ex) {
        }
        streamIsClosed = true;
    }

    /**
     * Set a HTTP request monitor.
     * 
     * @param monitor
     */
    public void setProgressMonitor(HTTPRequestMonitor monitor) {
        this.monitor = monitor;
    }

    public HTTPRequestMonitor getProgressMonitor() {
        return monitor;
    }
}
