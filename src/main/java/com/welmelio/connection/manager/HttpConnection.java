/*
 * Runs a single configurable HTTP request on a worker thread and turns the response body into an
 * object, bitmap, drawable or stream. Callers set the method, headers, parameters, raw body,
 * timeouts and retry delays through chained setters, then call request, which hands the object to
 * ConnectionManager.instance; run does the network work. Each stage goes through sendStatus, which
 * forwards a ConnectionManager status code or queues it while paused. Results and errors are kept
 * in fields for later reading through the getters.
 */
package com.welmelio.connection.manager;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.simpleframework.xml.core.Persister;

@SuppressWarnings(value = { "hiding", "unchecked" })
public class HttpConnection implements Runnable {

	public enum Method {
		POST, GET, OPTIONS, HEAD, PUT, DELETE, TRACE
	};

	public enum ResponseFormat {
		XML, JSON, BIT_MAP, DRAWABLE, INPUT_STREAM, NONE, FILE
	}

	public enum RawType {
		XML, JSON
	}

	// The 2xx codes below are the only statuses run accepts; any other status makes run report an
	// error carrying that status.
	public static final int STATUS_CODE_OK = 200;
	public static final int STATUS_CODE_OK_CREATED = 201;
	public static final int STATUS_CODE_OK_ACCEPTED = 202;
	public static final int STATUS_CODE_OK_NO_CONTENT = 204;

	public static final int STATUS_CODE_SOLICITUD_INCORRECTA = 400;
	public static final int STATUS_CODE_NO_AUTORIZADO = 401;
	public static final int STATUS_CODE_PROHIBIDO = 403;
	public static final int STATUS_CODE_NO_ENCONTRADO = 404;
	public static final int STATUS_CODE_ALREADY_EXIST = 409;
	public static final int STATUS_CODE_ERROR_INTERNO_SERVIDOR = 500;
	public static final int STATUS_CODE_SERVICIO_NO_DISPONIBLE = 503;

	// Same value as STATUS_CODE_SOLICITUD_INCORRECTA, so the two cannot be told apart by value.
	public static final int STATUS_CODE_BAD_PARAMS = 400;

	// The negative codes are set locally and never come from a server: -1001 for a socket timeout,
	// -1000 when there is no context or no network, and -1 when a failure happens before a
	// response code was read.
	public static final int STATUS_TIME_OUT = -1001;

	public static final int STATUS_NO_CONNECTION = -1000;

	public final static int STATUS_ERROR = -1;

	private Map<String, String> mRequestHeaders;

	private String mRawParams;

	protected Map<String, String> mRequestParams;

	protected ResponseFormat mResponseFormat;

	private Method mMethod;

	// Connect timeout in milliseconds, passed to setConnectTimeout on each attempt.
	private int mTimeOut = 10000;

	// Read timeout in milliseconds, passed to setReadTimeout on each attempt.
	private int mReadTimeOut = 5000;

	private long mTimeRequest;

	private long mTimeStart;

	private long mTimeEnd;

	protected String mUrl;

	private Object mReceivedData;

	private Map<String, List<String>> mReceivedHeaders;

	protected Object mPayload;

	private ConnectionDataFilter mFilterData;

	// Held weakly; if the context has been collected, run reports STATUS_NO_CONNECTION instead of
	// connecting.
	private WeakReference<Context> mContext;

	// Status passed with the last reported error, which can be an HTTP code or one of the negative
	// local codes.
	private int mError;

	private int mResponseCode;

	private Exception mException;

	protected Class<?> mClazz;

	private boolean isRequested;

	private boolean isAlive;

	private boolean isCancelled;

	protected File mFile;

	private boolean mIsPaused;

	private Stack<Integer> pendingStatuses = new Stack<Integer>();

	// Delays in milliseconds to wait before each retry; null means a single attempt.
	private long[] mRetries = null;

	// Index of the next delay in mRetries; reset at the start of each run.
	private int mRetryIdx = 0;

	private List<ConnectionListener> mListeners = new ArrayList<ConnectionListener>();

	public HttpConnection(Context context, Object payload, String url) {
		this(context, payload, url, ResponseFormat.JSON, null);
	}

	public HttpConnection(Context context, Object payload, String url,
			ConnectionListener listener) {
		this(context, payload, url, ResponseFormat.JSON, listener);
	}

	// Every request starts as a GET that expects JSON and carries a form-urlencoded Content-Type
	// header, so mRequestHeaders is non-null from here on.
	public HttpConnection(Context context, Object payload, String url,
			ResponseFormat responseFormat, ConnectionListener listener) {
		if (listener != null) {
			mListeners.add(listener);
		}
		this.mPayload = payload;
		this.mTimeRequest = System.currentTimeMillis();
		this.mUrl = url;
		this.mMethod = Method.GET;
		this.mContext = new WeakReference<Context>(context);
		this.mResponseFormat = responseFormat;
		this.isCancelled = false;
		this.addRequestHeader(HeadersProperties.ContentType,
				"application/x-www-form-urlencoded");
	}

	public HttpConnection addConnectionListener(ConnectionListener listener) {
		mListeners.add(listener);
		return this;
	}

	public Context getContext() {
		return mContext.get();
	}

	public long getTimeRequest() {
		return mTimeRequest;
	}

	public HttpConnection setTimeRequest(long timeRequest) {
		this.mTimeRequest = timeRequest;
		return this;
	}

	public long getTimeStart() {
		return mTimeStart;
	}

	public HttpConnection setTimeStart(long timeStart) {
		this.mTimeStart = timeStart;
		return this;
	}

	public long getTimeEnd() {
		return mTimeEnd;
	}

	public String getUrl() {
		return mUrl;
	}

	public HttpConnection setTimeEnd(long timeEnd) {
		this.mTimeEnd = timeEnd;
		return this;
	}

	public HttpConnection setRetries(long[] mRetries) {
		this.mRetries = mRetries;
		return this;
	}

	// Sleeps for the next delay before answering true. For example, with {1000, 3000} the first
	// failure waits 1 s, the second waits 3 s, and after the third failure the loop stops, giving
	// three attempts in all.
	private boolean canRetry() {
		boolean canRetry = (mRetries != null) && (mRetryIdx < mRetries.length);
		if (canRetry) {
			try {
				Thread.sleep(mRetries[mRetryIdx++]);
			} catch (InterruptedException e) {
			}
		}
		return canRetry;
	}

	private void resetRetries() {
		mRetryIdx = 0;
	}

	// True only once no retry delays are left, so intermediate failures are not reported. It is
	// checked before canRetry advances the index; with {1000, 3000} only the third failure reaches
	// onConnectionError.
	private boolean notifyError() {
		return (mRetries == null) || (mRetryIdx >= mRetries.length);
	}

	public HttpConnection setPayload(Object payload) {
		this.mPayload = payload;
		return this;
	}

	@Override
	public void run() {
		Context context = this.mContext.get();
		this.resetRetries();

		boolean ok;
		// Each attempt sends its own CONNECTION_START; CONNECTION_FINISH is sent once, after the
		// last attempt.
		do {
			ok = false;
			this.onConnectionStart();
			if (context != null
					&& ConnectionManager.checkInternetConnection(context)) {
				String url = this.mUrl;

				HttpURLConnection urlConnection = null;
				int status = STATUS_ERROR;
				try {
					disableConnectionReuseIfNecessary();
					if ((this.mMethod == Method.GET)
							&& (this.mRequestParams != null)) {
						// Parameters go into the query string only for GET; POST and PUT write
						// them into the body in writePostParams.
						url += "?" + formatHttpParams(this.mRequestParams);
					}
					URL connectURL = new URL(url);
					urlConnection = (HttpURLConnection) connectURL
							.openConnection();
					this.prepareRequestProperties(urlConnection);
					urlConnection.setDoInput(true);
					urlConnection.setRequestMethod(String.valueOf(mMethod));
					urlConnection.setConnectTimeout(this.mTimeOut);
					urlConnection.setReadTimeout(this.mReadTimeOut);
					switch (this.mMethod) {
					case GET:
						break;
					case POST:
					case PUT:
						urlConnection.setDoOutput(true);
						this.writePostParams(urlConnection);
						break;
					default:
					}
					// getHeaderFields makes HttpURLConnection send the request and read the
					// response headers, so the header status is sent before the response-code
					// status.
					this.onConnectionHeader(urlConnection.getHeaderFields());
					status = urlConnection.getResponseCode();
					this.onConnectionResponse(status);
					if (status != STATUS_CODE_OK
							&& status != STATUS_CODE_OK_CREATED
							&& status != STATUS_CODE_OK_ACCEPTED
							&& status != STATUS_CODE_OK_NO_CONTENT) {
						// Thrown so that the generic catch reports the error with the server
						// status already stored in status.
						throw new RuntimeException(
								"Se ha obtenido un código de estado del servidor diferente al 200 o 201 o 202(códigos de OK)");
					}

					// The whole body is buffered in memory first, so it can be parsed and then
					// copied again to mFile.
					ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
					InputStream is = urlConnection.getInputStream();

					int byteInt;
					while ((byteInt = is.read()) > -1) {
						byteBuffer.write(byteInt);
					}

					ByteArrayInputStream bais = new ByteArrayInputStream(
							byteBuffer.toByteArray());
					// XML and JSON parsing need mClazz set by request. NONE and FILE leave
					// mReceivedData as it was.
					switch (this.mResponseFormat) {
					case XML:
						Persister ps = new Persister();
						mReceivedData = ps.read(mClazz, bais);
						break;
					case JSON:
						mReceivedData = new Gson().fromJson(
								new InputStreamReader(bais), mClazz);
						break;
					case BIT_MAP:
						mReceivedData = BitmapFactory.decodeStream(bais);
						break;
					case DRAWABLE:
						mReceivedData = new BitmapDrawable(bais);
						break;
					case INPUT_STREAM:
						mReceivedData = new ByteArrayInputStream(
								byteBuffer.toByteArray());
						break;
					default:
						break;
					}
					this.onConnectionComplete(mReceivedData);
					// ok is set before the file copy, so the loop ends even if the copy then
					// throws and the error is reported.
					ok = true;

					// The body is copied only into a file that already exists; its contents are
					// replaced.
					if (this.mFile != null && mFile.exists()) {
						int length;
						byte[] buffer = new byte[1024];
						OutputStream output = new FileOutputStream(this.mFile);
						bais = new ByteArrayInputStream(
								byteBuffer.toByteArray());
						while ((length = bais.read(buffer)) > 0) {
							output.write(buffer, 0, length);
						}
						output.close();
					}
				} catch (SocketTimeoutException ste) {
					// Timeouts are reported with STATUS_TIME_OUT rather than the status variable.
					this.notifyError(ste, STATUS_TIME_OUT);
				} catch (Exception e) {
					System.out.println("error json");
					// status is still STATUS_ERROR here if the failure came before getResponseCode
					// returned.
					this.notifyError(e, status);
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			} else {
				notifyError("Network not available", STATUS_NO_CONNECTION);
			}
		} while (!ok && canRetry());
		this.onConnectionFinish(mPayload);
	}

	// Joins lines without their line terminators and closes the given stream.
	private static String convertInputStreamToString(InputStream inputStream)
			throws IOException {
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		while ((line = bufferedReader.readLine()) != null) {
			result += line;
		}
		inputStream.close();
		return result;
	}

	// The result is kept in mRawParams, which writePostParams sends in place of the parameter map.
	// The Content-Type header is not changed here. XML serialization failures are rethrown as
	// RuntimeException with the cause attached.
	public HttpConnection setRawParams(Object pojo, RawType type) {
		switch (type) {
		case XML: {
			ByteArrayOutputStream xmlOutput = new ByteArrayOutputStream();
			try {
				Persister xmlPersister = new Persister();
				xmlPersister.write(pojo, xmlOutput);
			} catch (Exception e) {
				throw new RuntimeException(
						"Se ha producido un error al parsear a xml el objeto pasado como parámetro",
						e);
			}
			this.mRawParams = xmlOutput.toString();
			break;
		}
		case JSON:
			this.mRawParams = new Gson().toJson(pojo);
			break;
		default:
			break;
		}
		return this;
	}

	// Clears the cancelled flag and stamps the request time before handing this object to
	// ConnectionManager; fileDestination may be null for no copy.
	public void request(Class<?> clazz, File fileDestination) {
		this.mTimeRequest = System.currentTimeMillis();
		mClazz = clazz;
		this.isCancelled = false;
		this.isRequested = true;
		this.mFile = fileDestination;
		ConnectionManager.instance.doRequest(this);
	}

	public void request(Class<?> clazz) {
		this.request(clazz, null);
	}

	// Sends CONNECTION_FINISH straight away, whether or not run has already sent one or sends one
	// later.
	public void cancel() {
		ConnectionManager.instance.cancel(this);
		this.isCancelled = true;
		this.onConnectionFinish(this.mPayload);
	}

	public Object getPayLoad() {
		return this.mPayload;
	}

	public boolean isCancelled() {
		return this.isCancelled;
	}

	public boolean isAlive() {
		return this.isAlive;
	}

	public boolean isRequested() {
		return this.isRequested;
	}

	// Sends gzip when enabled and identity otherwise, replacing any earlier Accept-Encoding value.
	public HttpConnection enableCompression(boolean enable) {
		this.addRequestHeader("Accept-Encoding", enable ? "gzip" : "identity");
		return this;
	}

	public HttpConnection setFile(File file) {
		this.mFile = file;
		return this;
	}

	public File getFile() {
		return this.mFile;
	}

	// Adds an HTTP Basic Authorization header holding user:password in Base64 without line breaks;
	// getBytes uses the platform default charset.
	public void setAutenticationParams(String user, String password) {
		String credentials = user + ":" + password;
		String base64EncodedCredentials = Base64.encodeToString(
				credentials.getBytes(), Base64.NO_WRAP);
		this.addRequestHeader("Authorization", "Basic "
				+ base64EncodedCredentials);
	}

	public Object getResponse() {
		return this.mReceivedData;
	}

	public Map<String, String> getRequestHeaders() {
		return mRequestHeaders;
	}

	public HttpConnection addRequestHeader(String key, String value) {
		if (mRequestHeaders == null)
			this.mRequestHeaders = new HashMap<String, String>();
		this.mRequestHeaders.put(key, value);
		return this;
	}

	// Only the key is used; the value argument is ignored.
	public HttpConnection removeRequestHeader(String key, String value) {
		if (mRequestHeaders != null)
			this.mRequestHeaders.remove(key);
		return this;
	}

	public HttpConnection addRequestHeader(HeadersProperties head,
			String headValue) {
		this.addRequestHeader(head.toString(), headValue);
		return this;
	}

	public HttpConnection removeRequestHeader(HeadersProperties head,
			String headValue) {
		this.removeRequestHeader(head.toString(), headValue);
		return this;
	}

	public HttpConnection removeRequestParam(String id) {
		if (this.mRequestParams != null) {
			this.mRequestParams.remove(id);
		}
		return this;
	}

	public HttpConnection addRequestParam(String id, String value) {
		if (this.mRequestParams == null) {
			this.mRequestParams = new HashMap<String, String>();

		}
		this.mRequestParams.put(id, value);
		return this;
	}

	public HttpConnection setMethod(Method method) {
		this.mMethod = method;
		return this;
	}

	public HttpConnection setResponse(ResponseFormat format) {
		this.mResponseFormat = format;
		return this;
	}

	public Method getMethod() {
		return mMethod;
	}

	public boolean isRunning() {
		return ConnectionManager.instance.isRunning(this);
	}

	// Reads the whole stream through a 256-char buffer and returns null rather than an empty
	// string for an empty stream; the stream is not closed.
	public static String InputStream2String(InputStream is) throws Exception {
		BufferedReader in = null;
		in = new BufferedReader(new InputStreamReader(is));
		char[] buff = new char[256];
		StringBuilder buff2 = new StringBuilder();
		int read;
		while ((read = in.read(buff)) != -1)
			buff2.append(buff, 0, read);
		String resultstring = (buff2.length() > 0) ? buff2.toString() : null;
		return resultstring;
	}

	public HttpConnection setRequestHeaders(Map<String, String> requestHeaders) {
		this.mRequestHeaders = requestHeaders;
		return this;
	}

	public Map<String, String> getRequestParams() {
		return mRequestParams;
	}

	public String getRawParams() {
		return this.mRawParams;
	}

	public HttpConnection setConnectionTimeOut(int connectionTimeOut) {
		this.mTimeOut = connectionTimeOut;
		return this;
	}

	public HttpConnection setReadTimeOut(int readTimeOut) {
		this.mReadTimeOut = readTimeOut;
		return this;
	}

	public HttpConnection setRequestParams(Map<String, String> requestParams) {
		this.mRequestParams = requestParams;
		return this;
	}

	public HttpConnection setConnectionDataFilter(ConnectionDataFilter filter) {
		this.mFilterData = filter;
		return this;
	}

	// On SDK levels below FROYO this turns off HTTP keep-alive for the whole process through a
	// system property.
	protected HttpConnection disableConnectionReuseIfNecessary() {
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
		return this;
	}

	// Reports only when no retries are left, so one failed request produces at most one
	// CONNECTION_ERROR.
	protected void notifyError(Exception e, int status) {
		if (this.notifyError()) {
			this.onConnectionError(this.mPayload, e, status);
		}
	}

	protected void notifyError(String msg, int status) {
		this.notifyError(new Exception(msg), status);
	}

	// mRawParams wins over mRequestParams when both are set. With neither, no body is written and
	// Content-Length is set to 0.
	protected void writePostParams(HttpURLConnection urlConnection)
			throws Exception {
		OutputStreamWriter out = null;
		if ((this.mRequestParams != null) || (mRawParams != null)) {
			String httpParams = (mRawParams == null) ? formatHttpParams(this.mRequestParams)
					: this.mRawParams;

			out = new OutputStreamWriter(urlConnection.getOutputStream(),
					"UTF-8");
			out.write(httpParams);
			out.close();
		} else {
			urlConnection.setRequestProperty("Content-Length",
					String.valueOf(0));
		}
	}

	// The argument is only checked for null; the entries are read from mRequestParams. Values are
	// URL-encoded as UTF-8, keys are not, and null values are skipped. For example, {a="x y",
	// b=null} gives "a=x+y". Pair order follows HashMap iteration.
	protected String formatHttpParams(Map<String, String> params)
			throws UnsupportedEncodingException {
		String encodedParams = null;

		if (params != null) {
			Iterator<String> it = this.mRequestParams.keySet().iterator();
			StringBuffer buffer = new StringBuffer();
			int i = 0;
			while (it.hasNext()) {
				String key = it.next();
				String value = this.mRequestParams.get(key);
				if (value != null) {
					String encodedValue = URLEncoder.encode(value, "UTF-8");
					if (i > 0) {
						buffer.append("&");
					}
					buffer.append(key);
					buffer.append("=");
					buffer.append(encodedValue);
					i++;
				}
			}
			encodedParams = buffer.toString();
		}
		return encodedParams;
	}

	// Copies every stored header onto the connection; this must run before the connection is
	// opened for the headers to be sent.
	protected void prepareRequestProperties(HttpURLConnection urlConnection) {
		Iterator<String> it = this.mRequestHeaders.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			urlConnection.setRequestProperty(key, this.mRequestHeaders.get(key));
		}
	}

	// With a filter set, mReceivedData is replaced by the filter's result before
	// CONNECTION_COMPLETE is sent.
	protected void onConnectionComplete(Object data) {
		if (this.mFilterData != null) {
			this.mReceivedData = this.mFilterData.filter(data);
		}
		this.sendStatus(ConnectionManager.CONNECTION_COMPLETE);
	}

	// While paused, statuses are queued instead of being passed to ConnectionManager. Synchronized
	// with resume, so no status is queued after resume has drained the queue.
	private synchronized void sendStatus(int status) {
		if (this.mIsPaused) {
			this.pendingStatuses.push(status);
		} else {
			ConnectionManager.instance.send(status, this);
		}
	}

	// Marks the request alive and stamps the start time for each attempt, including retries.
	protected void onConnectionStart() {
		this.mTimeStart = System.currentTimeMillis();
		this.isAlive = true;
		this.sendStatus(ConnectionManager.CONNECTION_START);
	}

	public int getErrorCode() {
		return this.mError;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public Exception getException() {
		return this.mException;
	}

	// The payload argument is not stored; only the status and exception are kept for getErrorCode
	// and getException.
	protected void onConnectionError(Object payload, Exception exception,
			int status) {
		this.mError = status;
		this.mException = exception;
		this.sendStatus(ConnectionManager.CONNECTION_ERROR);
	}

	protected void onConnectionResponse(int status) {
		this.mResponseCode = status;
		this.sendStatus(ConnectionManager.CONNECTION_RESPONSE);
	}

	protected void onConnectionHeader(Map<String, List<String>> headers) {
		this.mReceivedHeaders = headers;
		this.sendStatus(ConnectionManager.CONNECTION_HEADER);
	}

	public Map<String, List<String>> getHeaders() {
		return this.mReceivedHeaders;
	}

	// Clears both the alive and requested flags, so isRequested is false again after a finished or
	// cancelled request.
	protected void onConnectionFinish(Object payload) {
		this.mTimeEnd = System.currentTimeMillis();
		this.isAlive = false;
		this.isRequested = false;
		this.sendStatus(ConnectionManager.CONNECTION_FINISH);
	}

	// Statuses sent after this are queued by sendStatus until resume is called.
	public synchronized void pause() {
		this.mIsPaused = true;
	}

	public synchronized boolean isPaused() {
		return this.mIsPaused;
	}

	// Queued statuses are replayed oldest first. For example, queued 1, 4, 3 are sent as 1, 4, 3.
	public synchronized void resume() {
		this.mIsPaused = false;
		while (!this.pendingStatuses.isEmpty()) {
			this.sendStatus(this.pendingStatuses.remove(0));
		}
	}

	public List<ConnectionListener> getListeners() {
		return mListeners;
	}

}
