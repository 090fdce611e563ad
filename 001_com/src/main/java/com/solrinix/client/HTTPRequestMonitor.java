/*
 * Receives callbacks for a request; HTTPRequest reports running per-file upload byte counts
 * through notifyOutputBytes.
 */
package com.solrinix.client;

/**
 * 
 * 监测HTTP请求的上传和接收的数据
 * 
 */

public interface HTTPRequestMonitor {

    public void notifyOutputBytes(int bytes);

    public void notifyOutputEnd();

    public void notifyInputOneObject(Object object);

    public void notifyEndRequest(ObjectFromServlet response);

}
