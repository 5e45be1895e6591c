/*
 * Worker thread that takes one parcel from the daemon's queue, sends it as an HTTP request,
 * records the result in the parcel and reports it back. run works in a fixed order: beginActivity
 * raises the shared pendingCount under PeltenorServiceDaemon.lock, dispatchNextParcel picks and
 * processes a parcel, and finishActivity reports it, lowers the count and then either starts a
 * successor or releases the wake lock and may stop the service. currentParcel carries the parcel
 * from dispatch to reporting, and null means there is nothing to report. A parcel found in the
 * daemon's cache is answered from there, and one met without network or on low battery is failed
 * or requeued.
 */
package com.peltenor.service.daemon;

import android.util.Log;

import com.peltenor.service.parcel.PeltenorCloudError;
import com.peltenor.service.parcel.RequestParcel;
import com.peltenor.service.parcel.RequestParcel.NoConnectionReaction;
import com.peltenor.service.parcel.RequestParcel.ParamsType;
import com.peltenor.service.parcel.RequestParcel.ResultCode;
import com.peltenor.service.parcel.RequestParcel.Type;
import com.peltenor.service.parcel.service.LoginParcel;
import com.peltenor.service.prefs.StoreConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

class SendToServerThread extends Thread {

	/**
	 * Daemon whose queue, cache, counters, session and HTTP connection manager are shared by every
	 * worker started from it.
	 */
	final PeltenorServiceDaemon daemon;
	/**
	 * Parcel that finishActivity will report; it stays null when the queue was empty, and it is
	 * reset to null whenever the parcel goes back into the queue.
	 */
	private RequestParcel currentParcel = null;

	public SendToServerThread(PeltenorServiceDaemon daemon_) {
		super("PeltenorServiceDaemon.SendToServerAsync"); //$NON-NLS-1$
		daemon = daemon_;
	}

	@Override
	public void run() {
		// Every increment made in beginActivity is matched by one decrement in finishActivity, and
		// the wake lock is released only when that count gets back to 0, so the three steps must
		// run together and in this order.
		beginActivity();
		dispatchNextParcel();
		finishActivity();
	}

	private void beginActivity() {
		int count;
		synchronized (PeltenorServiceDaemon.lock) {
			// Post-increment, so count is the number of workers that were active before this one;
			// a value of 0 means this is the first.
			count = daemon.pendingCount++;
		}
		// the first worker takes the wake lock
		if (count <= 0
				&& PeltenorServiceDaemon.actionWakeLock != null
				&& PeltenorServiceDaemon.actionWakeLock.isHeld() == false) {
			PeltenorServiceDaemon.actionWakeLock.acquire();
		}
	}

	/**
	 * Fills a POST or PUT body from the parcel's parameters, either as a UTF-8 JSON string or as a
	 * UTF-8 URL-encoded form; any other ParamsType leaves the request without a body.
	 */
	private void setRequestBody(final HttpEntityEnclosingRequestBase httpRequest,
			final RequestParcel parcel, ParamsType paramsType)
			throws UnsupportedEncodingException {
		String jsonString;
		switch (paramsType) {
		case PostJSONBody:
			jsonString = parcel.getParametersAsJSON().toString();

			StringEntity paramsEncoded = null;
			paramsEncoded = new StringEntity(jsonString, "UTF-8");//$NON-NLS-1$
			paramsEncoded.setContentEncoding("UTF-8");//$NON-NLS-1$
			paramsEncoded.setContentType("application/json");//$NON-NLS-1$

			httpRequest.setEntity(paramsEncoded);
			Log.v("PeltenorServiceDaemon", "JSON params: " + jsonString); //$NON-NLS-1$ //$NON-NLS-2$
			break;

		case PostNameValuePair:
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			parcel.insertPostParameters(nameValuePairs);
			httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			break;
		}
	}

	/**
	 * Sends the whole file when the start position is 0, or else a stream from the start position
	 * to the end of the file; for example, a 1000-byte file with start 400 sends 600 bytes. A
	 * missing file, or a start at or past the file's length, sets no body, but the Content-Type
	 * header is still added.
	 */
	private void setFileBody(final HttpEntityEnclosingRequestBase httpRequest,
			final RequestParcel parcel) throws IOException {
		HttpEntity entity;
		File file = new File(parcel.getLocalFilePath());
		long startPosition = parcel.getStartPosition();
		if (file.exists() && startPosition < file.length()) {
			if (parcel.getStartPosition() == 0) {
				entity = new FileEntity(file, parcel.getContentType());
				httpRequest.setEntity(entity);
			} else {
				// resume the upload from the start position
				InputStream in = new BufferedInputStream(new FileInputStream(file));
				in.skip(startPosition);
				entity = new InputStreamEntity(in, file.length()
						- startPosition);
				httpRequest.setEntity(entity);
			}
		}
		Log.v("PeltenorServiceDaemon", //$NON-NLS-1$
				"insertFileData:contentType " + parcel.getContentType()); //$NON-NLS-1$
		httpRequest.addHeader("Content-Type", parcel.getContentType()); //$NON-NLS-1$ 
	}

	/**
	 * Copies the response stream to the parcel's local path and marks success only if the file
	 * then exists and the body was gzipped or the file length equals the entity's content length.
	 * A null path, a copy error or a length mismatch fails with FileDownloadFailed.
	 */
	private void saveDownload(final HttpResponse httpResponse, InputStream in,
			boolean isGzipStream, final RequestParcel parcel) {
		if (parcel.getLocalFilePath() != null) {
			try {
				// A negative length, which stands for unknown, can never equal a file length, so a
				// plain download without a length ends as failed.
				long contentLength = httpResponse.getEntity().getContentLength();
				final InputStream bin = new BufferedInputStream(in, 0x4000);
				final OutputStream out = new FileOutputStream(
						parcel.getLocalFilePath());
				byte[] buf = new byte[8 * 1024];
				int readCount;
				while ((readCount = bin.read(buf)) != -1) {
					out.write(buf, 0, readCount);
				}
				out.flush();
				out.close();
				bin.close();
				// a gzipped body has no comparable content length
				File file = new File(parcel.getLocalFilePath());
				if (file.exists()
						&& (isGzipStream || file.length() == contentLength)) {
					parcel.setResultCode(ResultCode.Success);
				} else {
					parcel.setResultCode(ResultCode.Fail,
							PeltenorCloudError.FileDownloadFailed);
				}
			} catch (Exception e1) {
				Log.d("PeltenorServiceDaemon", "File downlowd error", e1); //$NON-NLS-1$ //$NON-NLS-2$
				parcel.setResultCode(ResultCode.Fail,
						PeltenorCloudError.FileDownloadFailed);
			}
		} else {
			parcel.setResultCode(ResultCode.Fail,
					PeltenorCloudError.FileDownloadFailed);
		}
	}

	/**
	 * Sends the parcel to the server and stores the result in it.
	 * 
	 * @param parcel
	 * @return always false
	 */
	private boolean sendRequest(final RequestParcel parcel) {

		// Every exception, including one from the helpers or from status handling, ends in the
		// catches at the bottom: ServerTimedOut for a socket timeout, GeneralServerError for
		// anything else.
		try {
			synchronized (PeltenorServiceDaemon.lock) {
				// Counted under the shared lock because several workers can send at the same time.
				daemon.sendCount++;
			}
			DefaultHttpClient httpClient = new DefaultHttpClient(
					daemon.connectionManager, daemon.httpParams);

			String url;
			switch (parcel.getDomainType()) {
			case OperationAsURL:
				url = parcel.getOperation();
				break;
			default:
				// Every domain type other than OperationAsURL picks its base URL by enum ordinal,
				// so API_URLS must keep the same order as that enum; OperationAsURL takes the
				// operation itself as the full URL.
				url = StoreConfig.API_URLS[parcel.getDomainType().ordinal()]
						+ parcel.getOperation();
				break;
			}
			String params = null;
			switch (parcel.getParamsType()) {
			case Get:
				params = parcel.getParametersAsGet();
				break;
			case Rest:
				params = parcel.getParametersAsRest();
				break;
			}
			// Form and JSON parameter types add nothing to the URL, so the bare URL is used.
			if (params == null) {
				params = ""; //$NON-NLS-1$
			}

			HttpRequestBase request = null;
			HttpEntityEnclosingRequestBase httpRequest = null;
			// Only POST and PUT set httpRequest, the entity-enclosing request that setFileBody and
			// setRequestBody need.
			switch (parcel.getType()) {
			case Get:
				request = new HttpGet(url + params);
				break;
			case Post:
				request = httpRequest = new HttpPost(url + params);
				break;
			case Put:
				request = httpRequest = new HttpPut(url + params);
				break;
			case Delete:
				request = new HttpDelete(url + params);
				break;
			}
			Log.v("PeltenorServiceDaemon", //$NON-NLS-1$
					parcel.getParcelClassName() + ": " //$NON-NLS-1$
							+ request.getParams().toString() + url + params);

			// The token is sent only once the session reports being authenticated; until then,
			// requests go out without Authorization.
			if (daemon.session != null && daemon.session.isAuthenticated()) {
				request.addHeader("Authorization", "token " //$NON-NLS-1$ //$NON-NLS-2$
						+ daemon.session.getLoginToken());
			}
			request.addHeader("Accept-encoding", "gzip, compress"); //$NON-NLS-1$ //$NON-NLS-2$ 

			if (parcel.isFileParcel()) {
				switch (parcel.getType()) {
				case Post:
				case Put:
					setFileBody(httpRequest, parcel);
					break;
				case Get:
					break;
				}
			} else {
				ParamsType paramsType;
				switch (parcel.getType()) {
				case Post:
				case Put:
					paramsType = parcel.getParamsType();
					// A parcel that carries JSON parameters always gets a JSON body, whatever its
					// ParamsType says.
					if (parcel.getJSONParameters() != null) {
						paramsType = ParamsType.PostJSONBody;
					}
					setRequestBody(httpRequest, parcel, paramsType);
					break;
				case Get:
					break;
				}
			}
			HttpResponse httpResponse = httpClient.execute(request);
			if (httpResponse != null) {
				Log.v("PeltenorServiceDaemon", //$NON-NLS-1$
						parcel.getParcelClassName() + ": Server response: " //$NON-NLS-1$ 
								+ httpResponse.getStatusLine().toString());

				InputStream in = null;
				boolean isGzipStream = false;
				try {
					try {
						// A body stream is opened only for 200 and 404; other statuses leave in
						// null, and their body is consumed below.
						if (200 == httpResponse.getStatusLine().getStatusCode()
								|| 404 == httpResponse.getStatusLine()
										.getStatusCode()) {
							// Only a gzip Content-Encoding is unwrapped; any other encoding,
							// including compress, which the Accept header also offers, is passed
							// on as raw bytes.
							if (httpResponse.getEntity().getContentEncoding() != null
									&& httpResponse
											.getEntity()
											.getContentEncoding()
											.getValue()
											.equalsIgnoreCase("gzip")) { //$NON-NLS-1$
								isGzipStream = true;
								in = new GZIPInputStream(httpResponse.getEntity()
										.getContent());
							} else {
								in = httpResponse.getEntity().getContent();
							}
						}
					} catch (Exception e) {
						// no readable body, continue without one
					}

					switch (httpResponse.getStatusLine().getStatusCode()) {
					case 200:
						// A file GET writes the body to disk and, when the x-peltenor-metadata
						// header is present, takes that header as its response; any other 200
						// hands the body stream itself to the parcel.
						if (parcel.isFileParcel()
								&& Type.Get.equals(parcel.getType())) {
							saveDownload(httpResponse, in, isGzipStream, parcel);
							Header[] metadata = httpResponse
									.getHeaders("x-peltenor-metadata"); //$NON-NLS-1$
							if (metadata != null && metadata.length > 0) {
								parcel.setReponse(metadata[0].getValue());
							}
						} else {
							parcel.setResultCode(ResultCode.Success);
							parcel.setReponse(in);
						}
						break;
					case 204:
						parcel.setResultCode(ResultCode.Success);
						break;
					case 400:
					// 400 and 401 are both reported as an invalid login.
					case 401:
						parcel.setResultCode(ResultCode.Fail,
								PeltenorCloudError.InvalidLogin);
						break;
					case 403:
						// "orbidden" matches both "Forbidden" and "forbidden", which fail. Otherwise
						// the parcel is requeued, and clearing currentParcel keeps it from being
						// reported before it is retried.
						if (!httpResponse.getStatusLine().getReasonPhrase()
								.contains("orbidden")) { //$NON-NLS-1$
							// queue the parcel again and log in before it is retried
							daemon.enqueueParcel(parcel);
							currentParcel = null;
							// A LoginParcel is queued only if none is pending yet, so several
							// requeued parcels share one login.
							if (daemon.session != null
									&& daemon.hasPendingParcel(LoginParcel.class) == false) {
								daemon.enqueueParcel(new LoginParcel("com.peltenor.service", daemon.session)); //$NON-NLS-1$
							}
						} else {
							parcel.setResultCode(ResultCode.Fail,
									PeltenorCloudError.GeneralServerError);
						}
						break;
					case 404:
						parcel.setResultCode(ResultCode.Fail,
								PeltenorCloudError.NotFound);
						// The 404 body is still handed to the parcel along with the NotFound
						// error.
						parcel.setReponse(in);
						break;
					case 409:
						parcel.setResultCode(ResultCode.Fail,
								PeltenorCloudError.FileConflict);
						break;
					default:
						Log.e("PeltenorServiceDaemon", //$NON-NLS-1$
								"Server error: " + httpResponse.getStatusLine().getReasonPhrase()); //$NON-NLS-1$
						parcel.setResultCode(ResultCode.Fail,
								PeltenorCloudError.GeneralServerError);
					}
				} finally {
					// The stream closes once the switch is done, so setReponse must finish reading
					// it first. An unread body is consumed, which gives the connection back.
					if (in != null) {
						in.close();
					} else if (httpResponse.getEntity() != null) {
						httpResponse.getEntity().consumeContent();
					}
				}
			}
		} catch (SocketTimeoutException e) {
			Log.d("PeltenorServiceDaemon", "getDataFromServer", e);//$NON-NLS-1$ //$NON-NLS-2$
			parcel.setResultCode(ResultCode.Fail,
					PeltenorCloudError.ServerTimedOut);
		} catch (Exception e) {
			Log.d("PeltenorServiceDaemon", "getDataFromServer", e);//$NON-NLS-1$ //$NON-NLS-2$
			parcel.setResultCode(ResultCode.Fail,
					PeltenorCloudError.GeneralServerError);
		}
		return false;
	}

	/**
	 * A cache hit replaces the dequeued parcel with the cached one. Without network or on low
	 * battery the parcel is either failed or put back in the queue, and otherwise it is sent; the
	 * outcome is left in currentParcel for finishActivity.
	 */
	private void dispatchNextParcel() {
		try {
			currentParcel = daemon.dequeueParcel();
			// The connectivity check gets true when the queue is empty or the parcel is a file
			// transfer, and false for any other parcel.
			boolean isNetworkConnected = PeltenorServiceDaemon.isNetrowkConnected(
					daemon, currentParcel == null
					|| currentParcel.isFileParcel());
			if (currentParcel != null) {
				// a cached response for an equal parcel is answered without a request
				RequestParcel inCache = daemon.parcelCache
						.get(currentParcel);
				if (inCache != null) {
					currentParcel = inCache;
				} else if (isNetworkConnected == false
						|| daemon.batteryLow == true) {
					// Rejection needs an authenticated session; without one, even a Reject parcel
					// is requeued and waits.
					if (NoConnectionReaction.Reject.equals(currentParcel
							.getNoConnectionReaction())
							&& daemon.session != null && daemon.session.isAuthenticated()) {
						currentParcel.setResultCode(ResultCode.Fail,
								PeltenorCloudError.NoInternetConnection);
					} else {
						daemon.enqueueParcel(currentParcel);
						currentParcel = null;
					}
				} else {
					sendRequest(currentParcel);
				}
			}
		} catch (Exception e) {
			Log.d("PeltenorServiceDaemon", "SendToServerAsync", e); //$NON-NLS-1$ //$NON-NLS-2$
			// A parcel taken before the failure is still reported, so it reaches finishActivity as
			// a GeneralServerError rather than being lost.
			if (currentParcel != null) {
				currentParcel
						.setResultCode(ResultCode.Fail,
								PeltenorCloudError.GeneralServerError);
			}
		}
	}

	private void finishActivity() {
		if (currentParcel != null) {
			// The response is delivered before the counter drops, so the wake lock, if held, is
			// not released until the parcel has been reported.
			daemon.onParcelResponse(currentParcel, true);
		}
		int count = 0;
		synchronized (PeltenorServiceDaemon.lock) {
			// Keeps the value after decrementing and clamps it at 0; for example, with 3 active
			// workers count becomes 2, and a count already at 0 stays 0.
			count = daemon.pendingCount > 0 ? --daemon.pendingCount : (daemon.pendingCount = 0);
		}
		// start another worker while requests are queued, up to 10 at a time
		if (!daemon.pendingRequests.isEmpty()
				&& PeltenorServiceDaemon.isNetrowkConnected(daemon, false)
				&& daemon.batteryLow == false && count < 10) {
			// Each finishing worker starts at most one successor, which raises the counter again
			// in its own beginActivity, so queued parcels drain as a chain of workers.
			new SendToServerThread(daemon).start();
		} else if (count <= 0) {
			// no worker left: release the wake lock
			if (PeltenorServiceDaemon.actionWakeLock != null
					&& PeltenorServiceDaemon.actionWakeLock.isHeld()) {
				PeltenorServiceDaemon.actionWakeLock.release();
			}
			// The service stops only when stopping is enabled and the screen is off; otherwise it
			// keeps running idle.
			if (daemon.stopEnabled && daemon.isScreenOn() == false) {
				Log.d("PeltenorServiceDaemon", "Stopping service");//$NON-NLS-1$ //$NON-NLS-2$
				daemon.stopSelf();
			}
		}
	}
}
