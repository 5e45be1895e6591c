package com.peltenor.appcurl;

import android.app.Application;
import android.text.format.DateUtils;
import android.util.Log;

import com.nostra13.universalimageloader.core.download.HttpClientImageDownloader;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lantemex.util.DiskCacheFolder;


import java.io.File;
import java.util.LinkedList;

import me.kiip.sdk.Kiip;
import me.kiip.sdk.Kiip.OnContentListener;
import me.kiip.sdk.Kiip.OnSwarmListener;
import me.kiip.sdk.KiipFragmentCompat;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class AppCurlApplication extends Application implements OnContentListener, OnSwarmListener {
	public static final String TAG = AppCurlApplication.class.getSimpleName();

	public DefaultHttpClient httpClient;
	private ClientConnectionManager connectionManager;
	private HttpParams httpParams;

	/**
	 * SECOND_IN_MILLIS is 1000, so this is 20000 ms.
	 */
	public static final int MAX_SOCKET_TIMEOUT = (int) (20 * DateUtils.SECOND_IN_MILLIS);

	@Override
	public void onCreate() {
		super.onCreate();
		KiipFragmentCompat.setDefaultQueue(new LinkedList<>());
		Kiip kiip = Kiip.init(this, "YOUR_KIIP_APP_KEY", "YOUR_KIIP_APP_SECRET");
		kiip.setOnSwarmListener(this);
		kiip.setOnContentListener(this);
		Kiip.setInstance(kiip);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		this.httpParams = new BasicHttpParams();

		// The pool allows 30 connections in total and 30 per route, so a single host can take the
		// whole pool.
		this.httpParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 30);
		this.httpParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(30));

		this.httpParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

		this.httpParams.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

		// The same 20 s limit applies to connecting and to waiting for data.
		this.httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, MAX_SOCKET_TIMEOUT);
		this.httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, MAX_SOCKET_TIMEOUT);
		HttpProtocolParams.setVersion(this.httpParams, HttpVersion.HTTP_1_1);

		// A thread-safe manager lets one client be shared by the concurrent image downloads that
		// receive it below.
		this.connectionManager = new ThreadSafeClientConnManager(this.httpParams, schemeRegistry);
		DefaultHttpClient client = new DefaultHttpClient(connectionManager, httpParams);

		ImageLoader imageLoader = ImageLoader.getInstance();

		// Despite their names, both values are display dimensions in pixels.
		final int memoryClass = getResources().getDisplayMetrics().widthPixels;
		final int cacheSize = getResources().getDisplayMetrics().heightPixels;
		File cacheDir = DiskCacheFolder.get(this);

		com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder config = null;
		// Without a directory the chain passes 1024*1024*4 = 4,194,304. With one it passes
		// 2,097,152 plus the directory with a limit of 300*1024*1024 = 314,572,800.
		if (cacheDir == null) {
			config = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(getApplicationContext()).memoryCacheExtraOptions(memoryClass, cacheSize)
					.threadPoolSize(5).threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory().memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache(1024 * 1024 * 4))
					.imageDownloader(new com.nostra13.universalimageloader.core.download.SlowNetworkImageDownloader(new HttpClientImageDownloader(this, client)))
					.defaultDisplayImageOptions(com.nostra13.universalimageloader.core.DisplayImageOptions.createSimple());
		} else {
			config = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(getApplicationContext()).memoryCacheExtraOptions(memoryClass, cacheSize)
					.threadPoolSize(5).threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory().memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache(1024 * 1024 * 2))
					.discCache(new com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache(cacheDir, 300 * 1024 * 1024)).discCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator())
					.imageDownloader(new com.nostra13.universalimageloader.core.download.SlowNetworkImageDownloader(new HttpClientImageDownloader(this, client)))
					.defaultDisplayImageOptions(com.nostra13.universalimageloader.core.DisplayImageOptions.createSimple());
		}

		// Initialize the image loader with the configuration.
		imageLoader.init(config.build());

	}

	@Override
	public void onSwarm(Kiip kiip, String id) {
		Log.d(TAG, "onSwarm id=" + id);

	}

	@Override
	public void onContent(Kiip kiip, String content, int quantity, String transactionId, String signature) {
		Log.d(TAG, "onContent content=" + content + " quantity=" + quantity + " transactionId=" + transactionId + " signature=" + signature);

	}
}
