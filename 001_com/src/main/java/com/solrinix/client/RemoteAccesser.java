package com.solrinix.client;

import com.solrinix.util.ResourceLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A RemoteAccesser is used to send objects to Server and require objects from Server.
 * The simplest process is 
 * <PRE>
 *     RemoteAccesser.setRootServlet(serverURL);
 *     RemoteAccesser.setUser(userName);
 *     RemoteAccesser.commitRequest(type, opration, argument);
 * </PRE>
 */
public class RemoteAccesser {
	private static final String FAIL_TO_CONNECT = ResourceLoader.getString("failToConnect");
	private static final String NOT_FIND_SERVLET = ResourceLoader.getString("cannotFindServlet");
	/**
	 * default servlet URL;
	 */
	public static final String DEFAULT_SERVLET_ROOT = "http://localhost:8080/";
	private static final int MAX_SERVICE = 10;

	private static List<RemoteAccesser> instances = null;
	private transient Cookie cookie2, cookie0;
	private URL serverURL;
	private int connectTimeout, readTimeout;
	private static String user = null;
	/**
	 * Defined login call catalog uses by servlet
	 */
	private static final int CATALOG_LOGIN = -1;

	RemoteAccesser() {
	}

	/**
	 * Create a RemoteAccesser by root URL of servlet
	 * 
	 * @param url  root URL of servlet(<code>javax.servlet.http.HTTPServlet</code>)
	 */
	public RemoteAccesser(String url) {
		try {
			this.serverURL = new URL(url);
		} catch (MalformedURLException ex) {
			throw new IllegalArgumentException(ex.getMessage());
		}
	}

	/**
	 * Call this method to set default servlet URL
	 * 
	 * @param url
	 *            URL of Servlet
	 */
	public static synchronized void setRootServlet(String url) {
		if (instances == null)
			instances = new ArrayList<RemoteAccesser>(1);
		else if (instances.size() > 0) {
			RemoteAccesser old = instances.get(0);
			if (old.serverURL.toExternalForm().equals(url))
				return;
			instances.set(0, new RemoteAccesser(url));
			return;
		}
		instances.add(new RemoteAccesser(url));
	}

	/**
	 * Counts of servlet URL what associated with system
	 * @return counts of servlet URL. 
	 */
	public static int countServletURLs() {
		return instances != null ? instances.size() : 0;
	}

	/**
	 * Call this method to set user name
	 * 
	 * @param user
	 *            user name
	 */
	public static void setUser(String user) {
		RemoteAccesser.user = user;
	}

	/**
	 * Add a servlet URL to communicate with another server.
	 * At most 10 services are kept, further ones will be refused.
	 * 
	 * @param serviceURL
	 *            URL of servlet
	 * @return if success or not
	 */
	public static boolean addServiceURL(String serviceURL) {
		if (instances == null)
			throw new IllegalStateException("Not call <code>new ServletAcceser(String, String)");
		if (instances.size() >= MAX_SERVICE) {
			return false;
		} else {
			instances.add(new RemoteAccesser(serviceURL));
			return true;
		}
	}

	/**
	 * Get user name
	 * 
	 * @return user name set by {@link #setUser(String)}
	 */
	public static String getUser() {
		return user;
	}

	/**
	 * Get 0 index service's URL of servlet.
	 * 
	 * @return servlet URL
	 * @see #addServiceURL(String)
	 */
	public static String getServerURL() {
		return getServerURL(0);
	}

	/**
	 * Get specified index of service's URL of servlet.
	 * 
	 * @param index
	 *            index of service
	 * @return servlet URL
	 * @see #addServiceURL(String)
	 */
	public static String getServerURL(int index) {
		return instances.get(index).serverURL.toExternalForm();
	}

	/**
	 * Set specified index service's URL of servlet
	 * 
	 * @param index
	 *            index of service
	 * @param url
	 *            URL of servlet
	 */
	public static void setServerURL(int index, String url) {
		if (instances == null)
			throw new ArrayIndexOutOfBoundsException(0);
		instances.set(index, new RemoteAccesser(url));
	}

	/**
	 * Commit request to default servlet and wait response from specifie
	 * service as synchronous call.
	 * 
	 * @param type
	 *            type of arg
	 * @param opr
	 *            specified operation at servletURL
	 * @return object from servlet
	 * @see #commitRequest(int, int, int, Object, boolean)
	 */
	public static ObjectFromServlet commitRequest(int type, int opr, Object data) {
		return commitRequest(0, type, opr, data, true);
	}

	/**
	 * Commit request to specified index service and wait for response. To
	 * cancel processing, interrupt the calling thread.
	 * 
	 * @param index
	 *            index of service
	 * @param type
	 *            type of arg
	 * @param opr
	 *            specified operation at servletURL
	 * @param data
	 *            object to provide as server
	 * @return object from servlet
	 * @see #commitRequest(int, int, int, Object, boolean)
	 */
	public static ObjectFromServlet commitRequest(int index, int type, int opr, Object data) {
		return commitRequest(index, type, opr, data, true);
	}

	/**
	 * Commit request to the default servlet.
	 * 
	 * @param type
	 *            type of arg
	 * @param opr
	 *            specified operation at servletURL
	 * @param data
	 *            object to provide as server
	 * @param doInput
	 *            need server return value or no return
	 * @return object from servlet
	 * @see #commitRequest(int, int, int, Object, boolean)
	 */
	public static ObjectFromServlet commitRequest(int type, int opr, Object data, boolean doInput) {
		return commitRequest(0, type, opr, data, doInput);
	}

	/**
	 * Commit request to destination servlet.
	 * 
	 * @param index
	 *            index of service
	 * @param type
	 *            type of arg
	 * @param opr
	 *            specified operation at servletURL
	 * @param data
	 *            object to provide as server
	 * @param doInput
	 *            need server return value or no return
	 * @return object from servlet
	 * @see #addServiceURL(String)
	 */
	public static ObjectFromServlet commitRequest(int index, int type, int opr, Object data,
			boolean doInput) {
		if ((index < 0) || (index >= instances.size()))
			throw new IllegalArgumentException("Not defined service " + index);
		if (type == CATALOG_LOGIN)
			throw new IllegalArgumentException("type can't be defined to " + type);
		return instances.get(index).commitRequestInternal(type, opr, data, doInput);
	}

	/**
	 * login
	 * 
	 * @param opr
	 *            operation
	 * @param data
	 *            data
	 * @return result
	 * @see #commitRequest(int, int, Object, boolean)
	 */
	public static ObjectFromServlet login(int opr, Object data) {
		return login(0, opr, data);
	}

	/**
	 * logout
	 * 
	 */
	public static void logout() {
		try {
			if ((user != null) && getServerURL(0) != null) {
				commitRequest(-2, 1, null, true); // logout catalog
				user = null;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * login
	 * 
	 * @param index
	 *            specified index of service
	 * @param opr
	 *            operation
	 * @param data
	 *            data
	 * @return result
	 * @see #addServiceURL(String)
	 * @see #commitRequest(int, int, Object, boolean)
	 */
	public static ObjectFromServlet login(int index, int opr, Object data) {
		if ((index < 0) || (index >= instances.size()))
			throw new IllegalArgumentException("Not defined service " + index);
		return instances.get(index).commitRequestInternal(CATALOG_LOGIN, opr, data, true);
	}

	/**
	 * Set connection timeout, default value is to be determined by underlying
	 * implementation.
	 * 
	 * @param value
	 *            timeout; values not above 0 keep the default.
	 */
	public void setConnectTimeout(int value) {
		connectTimeout = value;
	}

	/**
	 * Set read timeout, default value is to be determined by underlying
	 * implementation.
	 * 
	 * @param value
	 *            timeout; values not above 0 keep the default.
	 */
	public void setReadTimeout(int value) {
		readTimeout = value;
	}

	/**
	 * Set default connection timeout, default value is to be determined by
	 * underlying implementation.
	 * 
	 * @param index
	 *            specified index of service
	 * @param value
	 *            timeout
	 */
	public static void setConnectTimeout(int index, int value) {
		if ((index < 0) || (index >= instances.size()))
			throw new IllegalArgumentException("Not defined service " + index);
		instances.get(index).connectTimeout = value;
	}

	/**
	 * Set read timeout, default value is to be determined by underlying
	 * implementation.
	 * 
	 * @param index
	 *            specified index of service
	 * @param value
	 *            timeout; values not above 0 keep the default.
	 */
	public static void setReadTimeout(int index, int value) {
		if ((index < 0) || (index >= instances.size()))
			throw new IllegalArgumentException("Not defined service " + index);
		instances.get(index).readTimeout = value;
	}
	
	public ObjectFromServlet commitRequestInternal(int catalog, int opr, Object arg, boolean doInput) {
		if (this.serverURL == null)
			throw new IllegalStateException("Please set servlet URL");
		if (user == null) {
			Thread.dumpStack();
			throw new IllegalStateException("Please set user");
		}
		HttpURLConnection conn = null;
		ObjectFromServlet result = new ObjectFromServlet();

		// Exchange information by HTTP protocal
		try {
			conn = (HttpURLConnection) serverURL.openConnection();
			if (connectTimeout > 0)
				conn.setConnectTimeout(connectTimeout);
			if (readTimeout > 0)
				conn.setReadTimeout(readTimeout);
			conn.setDoOutput(true);
		} catch (ClassCastException ex) {
			throw new IllegalArgumentException("Only support HTTP protocal");
		} catch (IOException ex) {
			result.setReturnedValue(ex.toString() + " caught when openning connection");
			return result;
		}
		// Set send data, if it is Serializable will sended directly, or after
		// execute method HTTPRequest#getRequestMethodArgument
		HTTPRequest request = null;
		HTTPRequestMonitor monitor = null;
		boolean argIsInputStream = false;
		int contentLength = -1;
		String contentType;
		if (arg instanceof HTTPRequest) {
			request = (HTTPRequest) arg;
			monitor = request.getProgressMonitor();
			contentType = request.getContentType();
			contentLength = request.getContentLength();
			if ("application/octet-stream".equals(contentType))
				argIsInputStream = true;
		} else {
			argIsInputStream = arg instanceof InputStream;
			if (!argIsInputStream && (arg != null) && !(arg instanceof Serializable)) {
				result.setReturnedValue("arg is not be serializable object or InputStream");
				return result;
			}
			contentType = argIsInputStream ? "application/octet-stream"
					: "application/x-java-object";
			if (argIsInputStream) {
				try {
					contentLength = ((InputStream) arg).available();
				} catch (IOException ex) {	}
			}
		}
		String error = null;
		ObjectOutputStream out = null;
		ObjectInputStream oi = null;
		conn.setRequestProperty("USUN_AS_CATALOG", Integer.toString(catalog, 36));
		conn.setRequestProperty("USUN_AS_OPR", Integer.toString(opr, 36));
		conn.setRequestProperty("Content-Type", contentType);
		if (!doInput) {
			conn.setRequestProperty("USUN_AS_NO_RETURN", Integer.toString(1));
		}
		conn.setDoInput(true);
		conn.setUseCaches(false);
		setFixedHeader(conn); // set header field 
		InputStream rawInput = null;
		int responseCode = -1;
		Thread thread = Thread.currentThread();
	    exchange: try {
			try { // for get input's TimeOutException
				if (contentLength > 0) {
					try { // Set as fixed content length for java VM 1.4 above
						String version = System.getProperty("java.version");
						if (version.compareTo("1.4") >= 0) {
							Method method = conn.getClass().getMethod(
									"setFixedLengthStreamingMode", int.class);
							method.invoke(conn, new Integer(contentLength));
							conn.setDoInput(doInput);
			}
					} catch (Exception ex) {
						System.err.println(ex);
					}
				}
				// ---- Send information to server ----
				OutputStream rawOutput = conn.getOutputStream(); // may throw
																	// exception
				if ("application/x-java-object".equals(contentType)) {
					ByteArrayOutputStream buffer = null;
					boolean direct = false;
					if (rawOutput instanceof ByteArrayOutputStream) {
						buffer = (ByteArrayOutputStream) rawOutput;
						direct = true;
					} else
						buffer = new ByteArrayOutputStream(512);
					out = new ObjectOutputStream(buffer);
					int realBytesSend = 0;
					if (!thread.isInterrupted()) {
						out.writeObject((request == null) ? arg : request.getRequestMethodArgument(null));
						realBytesSend = buffer.size();
					}
					if (!direct) {
						if (!thread.isInterrupted())
							buffer.writeTo(rawOutput);
						buffer.reset();
						rawOutput.close();
					}
					if ((monitor != null) && !thread.isInterrupted())
						monitor.notifyOutputBytes(realBytesSend);
					out.close();
					out = null;
				} else {
					if (!argIsInputStream) { // request writes its own content
						try {
							request.getRequestMethodArgument(rawOutput);
						} catch (Exception ex) {
							request.releaseResource();
							result.setReturnedValue((ex.getMessage() != null) ? ex.getMessage()
									: ex.toString());
							break exchange;
						} finally {
							rawOutput.close();
						}
					} else {
						InputStream input = (InputStream) ((request == null) ? arg
								: request.getRequestMethodArgument(null));
						byte bytes[] = new byte[Math.max(Math.min(4096, input.available()), 64)];
						int len, realBytesSend = 0;
						while (!thread.isInterrupted() && (len = input.read(bytes)) > 0) {
							rawOutput.write(bytes, 0, len);
							realBytesSend += len;
							if (monitor != null)
								monitor.notifyOutputBytes(realBytesSend);
						}
						rawOutput.close();
				input.close();
			}
				}
				if (request != null)
					request.releaseResource();
				if (thread.isInterrupted())
					throw new InterruptedIOException();
				if (monitor != null)
					monitor.notifyOutputEnd();
				if (conn.getDoInput()) { // read response data to receive exception if server process error 
					rawInput = conn.getInputStream(); // may throw IOException
				}
				if (doInput && (rawInput != null)) {
					responseCode = conn.getResponseCode();
					result.setReturnedValue("应答代码：" + responseCode);
					result.setSuccess(responseCode == HttpURLConnection.HTTP_OK);
					String responseType = conn.getContentType();
					if ((responseType == null)
							|| !"application/x-java-object".equals(responseType)) {
						result.setReturnedValue("\u975eJava\u5bf9\u8c61\uff0c\u5199\u5165\u4e34\u65f6\u6587\u4ef6");
						// Need not server set this field for httpURLConnection
						contentLength = conn.getContentLength();
						long allBytesReaded = 0;
						byte bytesBatch[] = new byte[Math.max(Math.min(4096, contentLength), 64)];
						File tempFile = (monitor == null) ? File.createTempFile(
								"usun_AS_rs", null) : null;
						OutputStream fileOut = null;
						if (tempFile != null) {
							tempFile.deleteOnExit();
							fileOut = new FileOutputStream(tempFile);
						} else
							monitor.notifyInputOneObject(new Integer(contentLength));
						try {
							// 长度未知（-1，如分块传输）时读到流尾
							while (!thread.isInterrupted() && (contentLength < 0 || allBytesReaded < contentLength)) {
								int cnt = rawInput.read(bytesBatch);
								if (cnt <= 0)
									break; // Server interrupt early
								allBytesReaded += cnt;
								if (fileOut == null) {
									if (cnt == bytesBatch.length)
										monitor.notifyInputOneObject(bytesBatch);
									else {
										byte[] chunk = new byte[cnt];
										System.arraycopy(bytesBatch, 0, chunk, 0, chunk.length);
										monitor.notifyInputOneObject(chunk);
									}
								} else
									fileOut.write(bytesBatch, 0, cnt);
							} // end of while
						} finally {
							if (fileOut != null)
								fileOut.close();
						}
						if (fileOut != null) {
							result.setReturnedValue(tempFile);
						}
						break exchange;
					}
					// Using ObjectInputStream to read object
					oi = new ObjectInputStream(rawInput);
					for (;;) { // read objects until the first ObjectFromServlet,
								// other objects are passed to the monitor
						if (thread.isInterrupted())
							break;
						Object o = oi.readObject(); // may throw an exception
													// in the network problems.
						if (thread.isInterrupted())
							break;
						if (!(o instanceof ObjectFromServlet)) {
							if (monitor != null)
								monitor.notifyInputOneObject(o);
						} else {
							result = (ObjectFromServlet) o;
							if (!result.isSuccess() && (result.getReturnedValue() == null))
								System.err.println("\u670d\u52a1\u5668\u8fd4\u56de\u9519\u8bef\uff0c\u4f46\u662f\u6ca1\u6709\u9519\u8bef\u5185\u5bb9"); //$NON-NLS-1$
							break;
						}
					} // end of for
					oi.close();
		            oi = null;
				} else { // I don't care response
					if (rawInput != null)
					rawInput.close();
				result.setSuccess(true);
			}
			if (catalog == CATALOG_LOGIN) {
				storeCookieValue(conn);
			}
			} catch (ConnectException ex) {
				error = FAIL_TO_CONNECT;
			} catch (FileNotFoundException ex) {
				try {
					if (responseCode == -1)
						responseCode = conn.getResponseCode();
				} catch (Exception ex1) { }
				if ((responseCode == HttpURLConnection.HTTP_NOT_FOUND)
						|| (responseCode == HttpURLConnection.HTTP_GONE)) {
					error = MessageFormat.format(NOT_FIND_SERVLET, ex.getMessage());
				} else {
					try {
						error = (responseCode != -1) ? conn.getResponseMessage() : ex.toString();
						if (error == null)
							error = responseCode + " " + ex.toString();
					} catch (Exception ex1) {
		       error = ex1.toString();
					}
				}
			} catch (SocketTimeoutException ex) {
				error = "请求超时";
			} catch (Throwable ex) {
				ex.printStackTrace();
				if ((ex instanceof InterruptedException) || (ex instanceof InterruptedIOException))
					error = ex.toString();
				else { //  Other exception
					error = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
					try {
						byte chunk[] = new byte[512];
						int totalBytesRead = 0;
		                InputStream errorInput = conn.getErrorStream();
						if ( errorInput == null)
							errorInput = conn.getInputStream();
						if (errorInput != null) {  // Print server exception
							int cnt;
							while (!thread.isInterrupted() && ((cnt = errorInput.read(chunk)) > 0)) {
								totalBytesRead += cnt;
								if (totalBytesRead <= 1024) {
							System.out.print(new String(chunk, 0, cnt));
								}
							}
							if (totalBytesRead > 1024)
								System.out.println("...");
							errorInput.close();
						}
					} catch (Throwable ex1) {
		      ex1.printStackTrace();
					}
				}
			}
	    } catch (Throwable ex) {
	    }
		// ---- close resource ----
			try {
            if (out != null)
				out.close();
            if (oi != null)
				oi.close();
			else if (rawInput != null)
				rawInput.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		if ((error != null) || thread.isInterrupted()) {
			result.setSuccess(false);
			result.setReturnedValue((error != null) ? error : new InterruptedException());
		}
		if (monitor != null)
			monitor.notifyEndRequest(result);
		return result;
	}
	
	private void setFixedHeader (URLConnection conn) {
		conn.setRequestProperty("cc", "usun"); // may use on filter for mutlt url process
		conn.setRequestProperty("us", URLEncoder.encode(user));
		if (cookie0 != null)
			conn.setRequestProperty(cookie0.name, cookie0.value);
		else if (cookie2 != null)
			conn.setRequestProperty(cookie2.name, cookie2.value);
		conn.setRequestProperty("requestTS", Long.toHexString(new Date().getTime()));
	}
	
	private void storeCookieValue (URLConnection conn) {
		String value0 = cookieValue(conn.getHeaderField("Set-Cookie"));
		String value2;
		if (value0 != null) {
			if (cookie0 == null)
				cookie0 = new Cookie("Cookie", value0);
			else
				cookie0.value = value0;
		} else if ((value2 = cookieValue(conn.getHeaderField("Set-Cookie2"))) != null) {
			if (cookie2 == null)
				cookie2 =new Cookie("Cookie2", value2);
			else
				cookie2.value = value2;
		}
	}
	
	static String cookieValue (String cookieHeader) {
		if (cookieHeader == null)
			return null;
		int delim = cookieHeader.indexOf(';');
		if (delim != -1)
			return cookieHeader.substring(0, delim);
		else
			return cookieHeader;
	}
	
	static final class Cookie {
		String name, value;
		Cookie (String n, String v) {
			name = n;
			value = v;
		}
		
	}
}
