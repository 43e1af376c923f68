/*
 * Builds and sends one call to the app's web service and reports the outcome. The constructor maps
 * a request type to URL path segments and an HTTP method. execute builds the URL from those
 * segments plus requiredArguments and the sorted parameters, checks connectivity, sends the
 * request and parses the reply as JSON. It passes the result or an error message to the delegate
 * when the delegate implements CBDWebServiceRequestInterface. Callers must set parameters,
 * requiredArguments and, when queuing is enabled, book before calling execute, because the URL is
 * built inside execute and a queued request reads book.bookId.
 */
package com.brarenor.cbdreader.Helper;

import android.content.Context;
import android.net.Uri;

import com.brarenor.cbdreader.CBDReader;
import com.brarenor.cbdreader.Model.Book;
import com.brarenor.cbdreader.Model.PendingWebServiceRequest;
import com.j256.ormlite.dao.Dao;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;

public class CBDWebServiceRequest implements CBDWebServiceRequestInterface {
	public CBDReaderWebRequestType requestType;
	public Context delegate;
	public Book book;
	public boolean isPendingWebServiceRequestEnabled = false;
	private String URLString;

	/**
	 * A TreeMap, so query parameters are always emitted in ascending key order.
	 */
	public TreeMap<String, String> parameters = new TreeMap<String, String>();

	/**
	 * Scheme and host come from system properties when set, otherwise from the defaults given
	 * here.
	 */
	private String scheme = System.getProperty("cbd.scheme", "https");

	private String host = System.getProperty("cbd.host", "ebook-service.example");

	private String basePath = "/ws";
	private String accessibility = "public";
	private String category;
	private String object;
	private String action;
	private String HTTPMethod;
	private String postBody;
	private String responseString;
	private String domain;
	/**
	 * Extra path segments appended in order after object and action, without any encoding.
	 */
	public String[] requiredArguments;

	public CBDWebServiceRequest(CBDReaderWebRequestType type, Context d) {
		this.domain = type.getDomain();
		// POST unless the case below switches the type to GET.
		this.HTTPMethod = "POST";
		this.delegate = d;
		this.requestType = type;
		
		// Types that set no action, such as LOGIN, SEARCH, GET_LATEST_VERSION and GET_DEMO_EBOOKS,
		// leave it null, and generateURLString then skips that segment.
		switch (type) {
		case LOGIN:
			this.category = "user";
			this.object = "login";
			break;
		case GET_LIBRARY:
			this.category = "user";
			this.object = "library";
			this.action = "get";
			break;
		// Builds the same path as GET_LIBRARY; execute tells the two apart only when choosing the
		// library sync error message.
		case GET_UPDATE:
			this.category = "user";
			this.object = "library";
			this.action = "get";
			break;
		case GET_EBOOK_METADATA:
			this.category = "ebook";
			this.object = "metadata";
			this.action = "get";
			break;
		case GET_XHTML_ITEM:
			this.category = "ebook";
			this.object = "xhtml";
			this.action = "get";
			break;
		case GET_CSS_ITEM:
			this.category = "ebook";
			this.object = "css";
			this.action = "get";
			break;
		case GET_TOC_ELEMENTS:
			this.category = "ebook";
			this.object = "toc";
			this.action = "get";
			break;
		case GET_BOOKMARKS:
			this.category = "user";
			this.object = "position";
			this.action = "get-bookmarks";
			break;
		case GET_CURRENT_POSITION:
			this.category = "user";
			this.object = "position";
			this.action = "get-current-position";
			break;
		case CREATE_POSITION:
			this.category = "user";
			this.object = "position";
			this.action = "create";
			this.HTTPMethod = "GET";
			break;
		case REMOVE_POSITION:
			this.category = "user";
			this.object = "position";
			this.action = "remove";
			this.HTTPMethod = "GET";
			break;
		case SEARCH:
			this.category = "ebook";
			this.object = "search";
			this.HTTPMethod = "GET";
			break;
		case GET_IMAGE_CONTENT:
			this.category = "product";
			this.object = "image";
			this.action = "get";
			break;
		case GET_RELATED_BOOKS:
			this.category = "ad";
			this.object = "ebookupsell";
			this.action = "get";
			break;
		case GET_REPEATED_IMAGES:
			this.category = "ebook";
			this.object = "image";
			this.action = "get-repeated-images";
			break;
		case GET_LATEST_VERSION:
			this.category = "client";
			this.object = "get-latest-version";
			break;
		case GET_DEMO_EBOOKS:
			this.category = "demoebooklist";
			this.object = "get";
			break;
		case ADD_DEMO_EBOOK:
			this.category = "user";
			this.object = "library";
			this.action = "add-demo-ebook";
			break;
		case GET_INACTIVES:
			this.category = "user";
			this.object = "library";
			this.action = "get-inactives";
			break;
		case CREATE_NOTE:
			this.category = "user";
			this.object = "note";
			this.action = "create";
			this.HTTPMethod = "GET";
			break;
		case SET_NOTE:
			this.category = "user";
			this.object = "note";
			this.action = "set";
			this.HTTPMethod = "GET";
			break;
		case REMOVE_NOTE:
			this.category = "user";
			this.object = "note";
			this.action = "remove";
			this.HTTPMethod = "GET";
			break;
		default:
			this.category = "ping";
			break;
		}
	}

	private String generateURLString() {

		String urlString = this.scheme + "://" + this.host
				+ this.basePath + "/" + this.accessibility + "/" + this.domain
				+ "/" + this.category;
		
		String[] components = { this.object, this.action };
		for (String pathComponent : components) {
			if (pathComponent != null)
				urlString += "/" + pathComponent;
		}

		if (requiredArguments != null) {
			for (String pathComponent : requiredArguments) {	
				urlString += "/" + pathComponent;				
			}
		}
		
		if (!this.parameters.isEmpty()) {
			Object[] keys = parameters.keySet().toArray();

			String queryString = "";
			// Every pair gets a leading "&" and the first one is cut off below, so {b=2, a=1}
			// becomes "a=1&b=2".
			for (Object argumentName : keys) {
				String pair = Uri.encode((String) argumentName) + "="
						+ Uri.encode(this.parameters.get(argumentName));
				queryString += "&" + pair;
			}
			queryString = queryString.substring(1, queryString.length());

			// POST sends the query as the request body and leaves the URL without a query string;
			// any other method appends it after "?".
			if ("POST".equals(this.HTTPMethod)) {
				this.postBody = queryString;
			} else {
				// Each name and value is percent-encoded on its own, so "q=a b&c" becomes
				// "q=a%20b%26c".
				urlString += "?" + queryString;
			}
		}
		return urlString;
	}

	/**
	 * Replays every queued URL with the method it was queued with and no body (its parameters are
	 * in the URL), and deletes each one that the server answered; the rest stay queued.
	 */
	public void executePendingWebServiceRequests() {

		// delegate must be non-null, since the database helper is reached through its application
		// context.
		CBDReader application = (CBDReader) this.delegate
				.getApplicationContext();

		try {
			Dao<PendingWebServiceRequest, Integer> pendingWebServiceRequestDao = application.dbh
					.getPendingWebServiceRequestDao();
			List<PendingWebServiceRequest> pendingWebServiceRequests = pendingWebServiceRequestDao
					.queryForAll();
			for (PendingWebServiceRequest pendingWebServiceRequest : pendingWebServiceRequests) {
				String pendingURLString = pendingWebServiceRequest.url;

				// Rows queued before the method was stored replay with this request's method.
				String method = pendingWebServiceRequest.type != null ? pendingWebServiceRequest.type : this.HTTPMethod;
				// A null reply, from a network error or an out-of-memory read, keeps the row for
				// the next replay. Any non-null reply deletes it, even one that is not valid JSON.
				if (this.urlRequest(pendingURLString, method, null) != null) {
					pendingWebServiceRequestDao.delete(pendingWebServiceRequest);
				}
			}
		} catch (SQLException e) {
			
		}
	}

	/**
	 * Returns the parsed JSON object, or null when offline, when no reply came back or when the
	 * reply is not valid JSON.
	 */
	public JSONObject execute() {
		JSONObject results = null;
		String error = null;
		String urlString;
		if (URLString == null) {
			urlString = generateURLString();
		} else {
			urlString = URLString;
		}
		if (!NetworkAvailability.isConnected(delegate)) { // if we are not
															// connected to the
															// internet
			if (this.isPendingWebServiceRequestEnabled) { // if we are enabled
															// to create
															// pending web
															// service requests
				createPendingRequest(urlString); // then create a pending
													// request instead
			} else {
				error = "You are not connected to the internet. Please connect and try again";
			}
		} else { 
			// postBody was filled by generateURLString for a POST with parameters; otherwise it
			// stays null and no body is written.
			responseString = urlRequest(urlString, this.HTTPMethod, this.postBody);
			if (responseString != null) {
				try {
					// A reply that is not valid JSON counts as a failure and is queued in the same
					// way as a missing reply.
					results = new JSONObject(responseString);
				} catch (Exception e) {
					if (this.isPendingWebServiceRequestEnabled) {
						createPendingRequest(urlString);
					}
					error = "There was a problem connecting to our servers. Please try your request again.";
				}
			} else { 
				if (this.isPendingWebServiceRequestEnabled) {
					createPendingRequest(urlString);
				}
				error = "There was a problem processing your request. Please try again.";
				if (this.requestType == CBDReaderWebRequestType.GET_LIBRARY
						|| this.requestType == CBDReaderWebRequestType.GET_UPDATE) {

					error = "There was a problem syncing your library. Please try again.";
				}
				// For repeated images a failed fetch is silent: error is cleared, so the delegate
				// gets null results with no message.
				if (this.requestType == CBDReaderWebRequestType.GET_REPEATED_IMAGES) {
					error=null;
				}
			}
		}
		if (this.delegate != null) {
			// The callback only fires when the delegate implements the interface, so the cast in
			// didHearBackFromWebServiceRequest cannot fail from here.
			if(CBDWebServiceRequestInterface.class.isInstance(this.delegate)) {
				this.didHearBackFromWebServiceRequest(results, this.requestType, error);
			}
			
		}
		return results;
	}

	/**
	 * Returns the whole response body with line breaks removed, since readLine drops them, or null
	 * on any exception or when the buffer runs out of memory.
	 */
	private String urlRequest(String urlString, String method, String body){
		URL url;
		String response = null;
		
		try {
			url = new URL(urlString);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod(method);
			connection.setRequestProperty("Content-Language", "en-US");

			String versionName = "1.18";

			String defaultUserAgent = System.getProperty("http.agent");
			// The device's default agent string gets "android-cbdreader/1.18" appended after a
			// space.
			connection.setRequestProperty("User-Agent", defaultUserAgent + " android-cbdreader/" + versionName);

			connection.setUseCaches(false);

			connection.setConnectTimeout(10000);

			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			DataOutputStream outStream = new DataOutputStream(connection.getOutputStream());

			// Only a POST with a non-null body writes anything to the stream.
			if ("POST".equals(method) && body != null) {
				outStream.writeBytes(body);
			}
			outStream.close();

			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()), 8192);
			StringBuffer stringBuffer = new StringBuffer(32);
			String readLine;

			while ((readLine = reader.readLine()) != null) {
				try {
					stringBuffer.append(readLine);
				} catch (OutOfMemoryError e) {
					return null;
				}

			}
			reader.close();
			response = stringBuffer.toString();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return response;
	}

	/**
	 * Stores the URL and current method with book.bookId, so book must be set when queuing is
	 * enabled; a database error drops the request silently.
	 */
	public void createPendingRequest(String urlString) {
		CBDReader application = (CBDReader) this.delegate
				.getApplicationContext();
		PendingWebServiceRequest pendingWebServiceRequest = new PendingWebServiceRequest();
		pendingWebServiceRequest.bookId = this.book.bookId;
		pendingWebServiceRequest.url = urlString;
		pendingWebServiceRequest.type = this.HTTPMethod;

		try {
			Dao<PendingWebServiceRequest, Integer> pendingWebServiceRequestDao = application.dbh
					.getPendingWebServiceRequestDao();
			pendingWebServiceRequestDao.create(pendingWebServiceRequest);
		} catch (SQLException e) {

		}
	}

	@Override
	public void didHearBackFromWebServiceRequest(JSONObject response,
			CBDReaderWebRequestType requestType, String error) {
		// Called directly with a delegate that does not implement the interface, this cast throws
		// ClassCastException.
		CBDWebServiceRequestInterface wsi = (CBDWebServiceRequestInterface) this.delegate;
		wsi.didHearBackFromWebServiceRequest(response, requestType, error);
	}

}
