package com.cj.yql;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This is the class that implements the yql tag
 */
public class YqlTag extends BodyTagSupport {
	/**
	 * This shadows the inherited field. It is set only by setPageContext below, which does not
	 * call super.
	 */
	PageContext pageContext;
	/**
	 * TIMESTAMP and CACHEVALUE are the keys inside each cache entry. YQLCACHE is the attribute
	 * name of the cache table, and GET and other methods share it.
	 */
	private static final String TIMESTAMP = "1", CACHEVALUE = "2", YQLCACHE = "yqlchcj2010";

	private String id = null;
	private int ttl = 0;
	private String scope = "APPLICATION";
	private String localPath = null;
	private int timeout = -1;
	private String format = null;
	private String proxyHost = null, proxyPort = null;
	private Hashtable params = null;
	private Hashtable headers = null;
	private String sBody = null;

	/**
	 * Set the name of an optional proxy server to use for requests
	 */
	public void setProxyHost(String name) {
		proxyHost = name;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	/**
	 * Set the port of an optional proxy server to use for requests
	 */
	public void setProxyPort(String name) {
		proxyPort = name;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	/**
	 * Set the format (xml or json) for Yahoo
	 */
	public void setFormat(String name) {
		format = name;
	}

	public String getFormat() {
		return format;
	}

	/**
	 * Set the id to contain the result data
	 */
	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * Set the Cache TTL ( Time To Live ) for this data
	 */
	public void setTtl(int time) {
		ttl = time;
	}

	public int getTtl() {
		return ttl;
	}

	/**
	 * Set the scope for the cache ( default = APPLICATION )
	 */
	public void setScope(String scope) {
		// The scope is stored in upper case. Any value other than APPLICATION means the session
		// cache. A null scope throws NullPointerException.
		this.scope = scope.toUpperCase();
	}

	public String getScope() {
		return scope;
	}

	/**
	 * Set the path if we are to store the file locally
	 */
	public void setLocalPath(String name) {
		localPath = name;
	}

	public String getLocalPath() {
		return localPath;
	}

	/**
	 * Set a form name/value param for the request
	 */
	public void setParam(String name, String value) {
		if (params == null) {
			params = new Hashtable();
		}
		params.put(name, value);
	}

	/**
	 * Set a header name/value for the request
	 */
	public void setHeader(String name, String value) {
		if (headers == null) {
			headers = new Hashtable();
		}
		headers.put(name, value);
	}

	/**
	 * Set the page context for the tag
	 */
	public void setPageContext(PageContext page) {
		pageContext = page;
	}

	/**
	 * This runs before the body is evaluated, so params and headers set earlier are discarded.
	 */
	public void doInitBody() {
		// clear out the params and headers, if any
		params = null;
		headers = null;
	}

	/**
	 * Set the timeout for the request
	 */
	public void setTimeout(int time) {
		timeout = time;
	}

	public int getTimeout() {
		return timeout;
	}

	/**
	 * After the body has been read in, trim it and keep it as the query
	 */
	public int doAfterBody() {
		// If the tag has no body, this method is not called. sBody then stays null and doEndTag
		// throws. The body is cleared so the query text is not written to the page.
		BodyContent bc = getBodyContent();
		sBody = bc.getString();
		if (sBody == null) {
			sBody = "";
		} else {
			sBody = sBody.trim();
			bc.clearBody();
		}
		return (SKIP_BODY);
	}

	/**
	 * Make all the requests
	 */
	public int doEndTag() throws JspException {
		// Both a missing body and an empty or whitespace-only body are rejected.
		if (sBody == null) {
			throw (new JspException("Yql tag: could not get query"));
		}
		if (sBody.length() == 0) {
			throw (new JspException("Yql tag: could not get query"));
		}
		// The query is UTF-8 encoded. Only "json" adds a format; any other value leaves the
		// service default.
		String requiredUrl = "http://query.yahooapis.com/v1/public/yql?q="
				+ encode(sBody);
		if ("json".equalsIgnoreCase(format)) {
			requiredUrl = requiredUrl + "&format=json";
		}
		String result = null;
		// A ttl of zero or less disables the cache. The method is always GET, and doGet ignores
		// params and the body.
		if (ttl <= 0) {
			// no cache
			// create working tag class
			GetPost ya = new GetPost();
			if (localPath != null) {
				ya.setLocalPath(localPath);
			}

			result = ya.doAction("GET", requiredUrl, params, headers,
					sBody, proxyHost, proxyPort, timeout);

		} else {
			// use cache
			// create a string that identifies the request
			String uniqueValue = makeString(params, headers);
			// try to get the url and uniqueValue combination from the cache, if
			// it
			// is there
			result = getFromCache("GET", requiredUrl, uniqueValue, ttl, scope);
			// if we get a null value, there wasn't a match, so process data as
			// usual
			if (result == null) {
				// create working tag class
				GetPost ya = new GetPost();
				if (localPath != null) {
					ya.setLocalPath(localPath);
				}

				result = ya.doAction("GET", requiredUrl, params, headers,
						sBody, proxyHost, proxyPort, timeout);
				// GetPost's error texts ("Could not ...") are not cached, so the next page asks again.
				if (!result.startsWith("Could not ")) {
					putCache("GET", requiredUrl, uniqueValue, scope, result);
				}
			}
		}
		// With an id, the result goes into a page attribute; otherwise it is written to the
		// output.
		if (id != null) {
			pageContext.setAttribute(id, result, PageContext.PAGE_SCOPE);
		} else {
			try {
				pageContext.getOut().write(result);
			} catch (IOException ioe) {
				throw (new JspException("IO Error: " + ioe.getMessage()));
			}
		}
		// All attributes are reset after each use so a reused tag instance starts from defaults.
		dropData();
		return (EVAL_PAGE);
	}

	/**
	 * Release all of the allocated vars and objects
	 */
	public void release() {
		dropData();
	}

	/**
	 * Clean up all the values after the call
	 */
	private void dropData() {
		ttl = 0;
		sBody = null;
		id = null;
		localPath = null;
		scope = "APPLICATION";
		params = null;
		headers = null;
		timeout = -1;
		proxyHost = null;
		proxyPort = null;
	}

	/**
	 * This routine gets the data from the corresponding cache using the URL and
	 * UniqueValue as the key. It looks into the ServletContext for APPLICATION
	 * scope, otherwise into the Session. If it does not find the data or the
	 * data has expired, it returns a null
	 */
	private String getFromCache(String method, String url, String uniqueValue,
			int ttl, String scope) {
		// The GET and non-GET branches read the same attribute and behave identically.
		if (scope.equals("APPLICATION")) {
			if ("GET".equals(method.toUpperCase())) {
				// look into the Servlet Context for the url
				Hashtable getHash = (Hashtable) pageContext.getAttribute(
						YQLCACHE, PageContext.APPLICATION_SCOPE);
				if (getHash == null) {
					// didn't find the cache in the ServletContext
					return (null);
				}
				return (getFromCacheHash(getHash, url, uniqueValue, ttl));
			} else {
				// look into the Servlet Context for the url
				Hashtable postHash = (Hashtable) pageContext.getAttribute(
						YQLCACHE, PageContext.APPLICATION_SCOPE);
				if (postHash == null) {
					// didn't find the cache in the ServletContext
					return (null);
				}
				return (getFromCacheHash(postHash, url, uniqueValue, ttl));
			}
		} else {
			// see if we can get a session
			HttpSession session = pageContext.getSession();
			// if no session, get out
			if (session == null) {
				// With no session, every lookup is a miss.
				return (null);
			}
			if ("GET".equals(method.toUpperCase())) {
				// look into the Servlet Session for the url
				Hashtable getHash = (Hashtable) session.getAttribute(YQLCACHE);
				if (getHash == null) {
					// no url found so we are done, return null
					return (null);
				}
				return (getFromCacheHash(getHash, url, uniqueValue, ttl));
			} else {
				// look into the Servlet Session for the url
				Hashtable postHash = (Hashtable) session.getAttribute(YQLCACHE);
				if (postHash == null) {
					// no url found so we are done, return null
					return (null);
				}
				return (getFromCacheHash(postHash, url, uniqueValue, ttl));
			}
		}
	}

	/**
	 * This function puts additional data into the corresponding hash
	 */
	private void putCache(String method, String url, String uniqueValue,
			String scope, String value) {
		// use the ServletContext for APPLICATION scope, otherwise the Session
		if (scope.equals("APPLICATION")) {
			if ("GET".equals(method.toUpperCase())) {
				// look into the Servlet Context for the url
				Hashtable getHash = (Hashtable) pageContext.getAttribute(
						YQLCACHE, PageContext.APPLICATION_SCOPE);
				// if we cannot find a corresponding hash, then create one and
				// insert it into the ServletContext
				if (getHash == null) {
					pageContext.setAttribute(YQLCACHE, new Hashtable(),
							PageContext.APPLICATION_SCOPE);
				}
				// The attribute is read again so the entry goes into the table actually stored.
				putCacheHash((Hashtable) pageContext.getAttribute(YQLCACHE,
						PageContext.APPLICATION_SCOPE), url, uniqueValue, value);
			} else {
				// look into the Servlet Context for the url
				Hashtable postHash = (Hashtable) pageContext.getAttribute(
						YQLCACHE, PageContext.APPLICATION_SCOPE);
				// if we cannot find a corresponding hash, then create one and
				// insert it into the ServletContext
				if (postHash == null) {
					pageContext.setAttribute(YQLCACHE, new Hashtable(),
							PageContext.APPLICATION_SCOPE);
				}
				putCacheHash((Hashtable) pageContext.getAttribute(YQLCACHE,
						PageContext.APPLICATION_SCOPE), url, uniqueValue, value);
			}
		} else {
			// see if we can get a session
			HttpSession session = pageContext.getSession();
			// if no session, get out
			if (session == null) {
				// With no session, the result is not cached.
				return;
			}
			if ("GET".equals(method.toUpperCase())) {
				// look into the Servlet Session for the url
				Hashtable getHash = (Hashtable) session.getAttribute(YQLCACHE);
				// if we cannot find a corresponding hash, then create one and
				// insert it into the Session
				if (getHash == null) {
					// add the corresponding hashes to the Session
					getHash = new Hashtable();
					session.setAttribute(YQLCACHE, getHash);
				}
				putCacheHash(getHash, url, uniqueValue, value);
			} else {
				// look into the Servlet Session for the url
				Hashtable postHash = (Hashtable) session.getAttribute(YQLCACHE);
				// if we cannot find a corresponding hash, then create one and
				// insert it into the Session
				if (postHash == null) {
					// add the corresponding hashes to the Session
					postHash = new Hashtable();
					session.setAttribute(YQLCACHE, postHash);
				}
				putCacheHash(postHash, url, uniqueValue, value);
			}
		}
	}

	/**
	 * This gets a hash which corresponds to a URL in the specified cache
	 */
	private String getFromCacheHash(Hashtable cacheHash, String url,
			String uniqueValue, int ttl) {
		// look up the url in the hash specified by cacheHash
		Hashtable urlHash = (Hashtable) cacheHash.get(url);
		// Freshness is judged with the reading tag's ttl, so one entry can be fresh for one page
		// and stale for another.
		if (urlHash == null) {
			// no url found so we are done, return null
			return (null);
		}
		// url found, now lookup using uniqueValue to get the TIMESTAMP/DATA
		Hashtable dataHash = (Hashtable) urlHash.get(uniqueValue);
		if (dataHash == null) {
			// nothing found for uniqueValue, so return null
			return (null);
		}
		// find the TIMESTAMP
		Long lValue = (Long) dataHash.get(TIMESTAMP);
		// see if we are beyond ttl
		if ((lValue.longValue() + (ttl * 1000L)) < System
				.currentTimeMillis()) {
			// found hash, but too old so remove and return null
			urlHash.remove(uniqueValue);
			// ttl is in seconds, so with ttl 60 an entry stored at t ms is stale once t + 60000 <
			// now. ttl * 1000L is long arithmetic, so a large ttl does not wrap. The emptied urlHash
			// stays in cacheHash.
			return (null);
		} else {
			// in range, so get the value and return it
			String ans = (String) dataHash.get(CACHEVALUE);
			return (ans);
		}
	}

	/**
	 * This routine creates cache data from a hash specified by cacheHash
	 */
	private void putCacheHash(Hashtable cacheHash, String url,
			String uniqueValue, String value) {
		// look up the url in the hash specified by cacheHash
		Hashtable urlHash = (Hashtable) cacheHash.get(url);
		if (urlHash == null) {
			// no url found, so create a new hash
			urlHash = new Hashtable();
			// insert the new hash using the url
			cacheHash.put(url, urlHash);
		}
		// store the value and the timestamp
		Hashtable dataHash = new Hashtable();
		// This replaces any entry for the same url and key and restarts its age.
		dataHash.put(TIMESTAMP, new Long(System.currentTimeMillis()));
		dataHash.put(CACHEVALUE, value);
		urlHash.put(uniqueValue, dataHash);
	}

	/**
	 * This function creates a unique string based on param name/value pairs and
	 * header name/value pairs
	 */
	private String makeString(Hashtable params, Hashtable headers) {
		Enumeration e;
		// With nothing given, the result is "s". Keys are upper-cased, values are not, and pairs
		// are appended with no separator: ab=c and a=bc both give "sABc". The order follows
		// Hashtable enumeration.
		StringBuffer b = new StringBuffer("s");
		String key = null;
		if (params != null) {
			// get a list of keys from the parameters
			e = params.keys();
			while (e.hasMoreElements()) {
				key = (String) e.nextElement();
				b.append(key.toUpperCase());
				b.append((String) params.get(key));
			}
		}

		if (headers != null) {
			e = headers.keys();
			while (e.hasMoreElements()) {
				key = (String) e.nextElement();
				b.append(key.toUpperCase());
				b.append((String) headers.get(key));
			}
		}
		return (b.toString());
	}

	/**
	 * If encoding fails, the raw text is used.
	 */
	private String encode(String data) {
		String ans = null;
		try {
			ans = URLEncoder.encode(data, "UTF-8");
		} catch (Exception e) {
			ans = data;
		}
		return (ans);
	}
}
