/*
 * Sends one HTTP request through URLConnection and returns the response as a string, optionally
 * copying the raw bytes to a local file. doAction writes timeout and proxy settings into JVM-wide
 * system properties, then hands off to doGet or doPost. Both open the connection, apply the
 * caller's headers, check the content type, stream the body byte by byte into a text buffer and/or
 * the file from getFile, and decode the text with getCharset. Failures come back as "Could not
 * ..." strings rather than exceptions. localPath must be set before doAction for the file copy to
 * happen.
 */
package com.cj.yql;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class GetPost {

	/**
	 * Null means the response is only returned as text; otherwise getFile treats it as an existing
	 * directory or as the target file path.
	 */
	private String localPath;

	public GetPost() {
		localPath = null;
	}

	public void setLocalPath(String s) {
		localPath = s;
	}

	public String getLocalPath() {
		return localPath;
	}

	public String doAction(String method, String requiredUrl,
			Hashtable paramTable, Hashtable headerTable, String body,
			String proxyHost, String proxyPort, int timeout) {
		// The timeout is also written into JVM-wide system properties, which the JDK reads only
		// when it makes its first connection, so doGet and doPost give it to their own connection.
		// A timeout of zero or less leaves the current values as they are.
		if (timeout > 0) {
			Properties props = System.getProperties();
			props.put("sun.net.client.defaultConnectTimeout", "" + timeout);
			props.put("sun.net.client.defaultReadTimeout", "" + timeout);
			System.setProperties(props);
		}
		// Proxy properties are set only when both host and port are given and are never cleared,
		// so they stay in effect for later requests anywhere in the JVM.
		if (proxyHost != null && proxyPort != null) {
			Properties props = System.getProperties();
			props.put("proxySet", "true");
			props.put("proxyHost", proxyHost);
			props.put("proxyPort", proxyPort);
			System.setProperties(props);
		}

		// Any other method, compared case-insensitively, is posted, so "post" and "PUT" both reach
		// doPost; method must be non-null.
		if ("GET".equals(method.toUpperCase())) {
			return doGet(requiredUrl, headerTable, timeout);
		} else {
			return doPost(requiredUrl, paramTable, headerTable, body, timeout);
		}
	}

	private String doPost(String requiredUrl, Hashtable paramTable,
			Hashtable headerTable, String defaultBody, int timeout) {
		URL url = null;
		InputStream dataIn = null;
		OutputStream out = null;
		URLConnection urlConnection = null;
		PrintWriter outPrint = null;
		String params = "";
		StringBuffer response = new StringBuffer("");
		String cType = null;

		// Keys are joined unencoded and values are URL-encoded with the platform charset, in
		// Hashtable enumeration order rather than insertion order; {a: "x y", b: "1"} can give
		// "b=1&a=x+y".
		if (paramTable != null) {
			Enumeration keyList = paramTable.keys();
			String key = null;
			while (keyList.hasMoreElements()) {
				if (params.length() > 0) {
					params += "&";
				}
				key = (String) keyList.nextElement();
				params += key + "=";
				params += URLEncoder.encode((String) paramTable.get(key));
			}
		}
		// With no params, defaultBody is sent unchanged as the request body.
		if (params.length() == 0) {
			params = defaultBody;
		}

		try {
			url = new URL(requiredUrl);
			urlConnection = url.openConnection();
			if (timeout > 0) {
				urlConnection.setConnectTimeout(timeout);
				urlConnection.setReadTimeout(timeout);
			}
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(false);
			// Headers from headerTable are set afterwards, so an entry under the same key replaces
			// this content type.
			urlConnection.setRequestProperty("content-type",
					"application/x-www-form-urlencoded");
			if (headerTable != null) {
				Enumeration keyList = headerTable.keys();
				String key = null;
				while (keyList.hasMoreElements()) {
					key = (String) keyList.nextElement();
					urlConnection.setRequestProperty(key,
							(String) headerTable.get(key));
				}
			}
			// The body is written and the writer closed before the response is touched below,
			// since reading the content type completes the request.
			outPrint = new PrintWriter(urlConnection.getOutputStream());
			outPrint.print(params);
			outPrint.close();
		} catch (Exception e) {
			return "Could not post data to " + requiredUrl;
		}

		try {
			cType = urlConnection.getContentType();
			boolean isOkToRead = false;
			// A missing content type and JSON count as text. Non-text data with no localPath returns
			// the marker without reading the body. With localPath set, the marker is returned and the
			// raw bytes are saved to the file.
			if (cType == null || cType.startsWith("text")
					|| cType.startsWith("application/json")) {
				isOkToRead = true;
			}
			if (!isOkToRead && localPath == null) {
				// can't process
				return "non-text data";
			}
			if (!isOkToRead) {
				response.append("non-text data");
			}

			try {
				dataIn = new BufferedInputStream(
						urlConnection.getInputStream());
				// The local file is created only after the response stream opened, so a failed
				// request leaves no new file.
				if (localPath != null) {
					File file = getFile(requiredUrl, cType, localPath);
					out = new BufferedOutputStream(new FileOutputStream(file));
				}
				int inChar = -1;
				// The bytes are decoded with the charset of the content type, UTF-8 where it names
				// none.
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				// Each byte goes to the text buffer when the type is readable and to the file when
				// localPath is set; the buffered streams keep single-byte reads cheap.
				while ((inChar = dataIn.read()) >= 0) {
					if (isOkToRead) {
						text.write(inChar);
					}
					if (localPath != null) {
						out.write(inChar);
					}
				}
				// For non-text data the buffer stays empty, so the response remains just the
				// marker.
				response.append(text.toString(getCharset(cType)));
			} catch (Exception e) {
				// A partly written file is left on disk; only the streams are closed.
				close(dataIn, out);
				return "Could not read/save response from " + requiredUrl;
			}

			if (dataIn != null) {
				dataIn.close();
			}
			if (out != null) {
				// flush ensures the buffered tail of the file is written before close.
				out.flush();
				out.close();
			}
		} catch (Exception e) {
			return "Could not read response from " + requiredUrl;
		}

		return response.toString();
	}

	/**
	 * Same flow as doPost without a request body: no output is enabled and no content type is
	 * sent.
	 */
	private String doGet(String requiredUrl, Hashtable headerTable, int timeout) {
		URL url = null;
		InputStream dataIn = null;
		OutputStream out = null;
		URLConnection urlConnection = null;
		StringBuffer response = new StringBuffer("");
		String cType = null;

		try {
			url = new URL(requiredUrl);
			urlConnection = url.openConnection();
			if (timeout > 0) {
				urlConnection.setConnectTimeout(timeout);
				urlConnection.setReadTimeout(timeout);
			}
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(false);
			if (headerTable != null) {
				Enumeration keyList = headerTable.keys();
				String key = null;
				while (keyList.hasMoreElements()) {
					key = (String) keyList.nextElement();
					urlConnection.setRequestProperty(key,
							(String) headerTable.get(key));
				}
			}
		} catch (Exception e) {
			// Only URL parsing and connection setup fail here; network errors surface later when
			// the content type is read and return "Could not read response".
			return "Could not connect to " + requiredUrl;
		}

		try {
			cType = urlConnection.getContentType();
			boolean isOkToRead = false;
			if (cType == null || cType.startsWith("text")
					|| cType.startsWith("application/json")) {
				isOkToRead = true;
			}
			if (!isOkToRead && localPath == null) {
				// can't process
				return "non-text data";
			}
			if (!isOkToRead) {
				response.append("non-text data");
			}

			try {
				dataIn = new BufferedInputStream(
						urlConnection.getInputStream());
				if (localPath != null) {
					File file = getFile(requiredUrl, cType, localPath);
					out = new BufferedOutputStream(new FileOutputStream(file));
				}
				int inChar = -1;
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				while ((inChar = dataIn.read()) >= 0) {
					if (isOkToRead) {
						text.write(inChar);
					}
					if (localPath != null) {
						out.write(inChar);
					}
				}
				response.append(text.toString(getCharset(cType)));
			} catch (Exception e) {
				close(dataIn, out);
				return "Could not read/save response from " + requiredUrl;
			}

			if (dataIn != null) {
				dataIn.close();
			}
			if (out != null) {
				out.flush();
				out.close();
			}
		} catch (Exception e) {
			return "Could not read response from " + requiredUrl;
		}

		return response.toString();
	}

	/**
	 * Close the response stream and the local file, where open, after a read or save failed
	 */
	private void close(InputStream dataIn, OutputStream out) {
		try {
			if (dataIn != null) {
				dataIn.close();
			}
			if (out != null) {
				out.close();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * The charset that the content type names, UTF-8 where it names none
	 */
	private String getCharset(String type) {
		// "charset=" is searched in a lowercased copy but cut from the original; "text/xml;
		// Charset=\"ISO-8859-1\"" gives "ISO-8859-1" after splitting at ";" and removing quotes.
		// An unknown name makes decoding throw, reported as a read/save failure.
		int iFind = (type == null) ? -1 : type.toLowerCase().indexOf("charset=");
		if (iFind < 0) {
			return "UTF-8";
		}
		return type.substring(iFind + 8).split(";")[0].replace("\"", "").trim();
	}

	/**
	 * When defPath is not an existing directory it is used as the file path as it is.
	 */
	private File getFile(String url, String type, String defPath) {
		File file = new File(defPath);
		if (file.isDirectory()) {
			int iFind = url.lastIndexOf("/");
			String fileName = url;
			if (iFind > 0 && iFind != url.length() - 1) {
				fileName = url.substring(iFind + 1);
			}
			iFind = fileName.indexOf("?");
			if (iFind > 0) {
				fileName = fileName.substring(0, iFind);
			}
			// Only names without a dot get an extension, so "yql" with "text/xml" becomes
			// "yql.xml".
			if (fileName.indexOf(".") < 0) {
				if (type != null) {
					iFind = type.indexOf("/");
					// The extension ends before the parameters, so "text/xml; charset=UTF-8" adds ".xml".
					if (iFind > 0 && iFind != type.length() - 1) {
						fileName += "." + type.substring(iFind + 1).split(";")[0].trim();
					}
				}
			}
			String folder = defPath;
			String separator = System.getProperty("file.separator");
			// A separator is added only when the path ends with neither the platform separator nor
			// "/".
			if (!folder.endsWith(separator) && !folder.endsWith("/")) {
				folder += separator;
			}
			file = new File(folder + fileName);
		}
		return file;
	}
}
