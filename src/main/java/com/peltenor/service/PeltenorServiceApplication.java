/*
 * Configures the ImageLoader singleton once, when the application is created, before the app's
 * activities start and can display images. Both branches share the thread pool, memory bitmap
 * limits and download timeouts and differ only in caching. Without a disk cache folder, images
 * stay in a 4 MB memory cache; with one, memory drops to 2 MB and a 300 MB disk cache is added.
 */
package com.peltenor.service;

import android.app.Application;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.lantemex.util.DiskCacheFolder;

import java.io.File;

public class PeltenorServiceApplication extends Application {
	@Override
    public void onCreate() {
        super.onCreate();
        ImageLoader loader = ImageLoader.getInstance();
        // Bitmaps kept in memory are limited to the screen size in pixels.
        int width = getResources().getDisplayMetrics().widthPixels,
            height = getResources().getDisplayMetrics().heightPixels;
        File file = DiskCacheFolder.get(this);
        if(file == null) {
        	// Five loader threads run at priority 3, and a download gives up after 5,000 ms to
        	// connect or 30,000 ms to read. The memory limit is 4 × 1024 × 1024 = 4,194,304 bytes.
        	loader.init(new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCacheExtraOptions(width, height)
                .threadPoolSize(5)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache(4 * 1024 * 1024))
                .imageDownloader(new BaseImageDownloader(this, 5*1000, 30*1000) )
                .defaultDisplayImageOptions(com.nostra13.universalimageloader.core.DisplayImageOptions.createSimple())
                .build());
        }
        else {
	        // The 300 MB disk limit is 314,572,800 bytes, and cached file names are the hash code
	        // of the image URI.
	        loader.init(new ImageLoaderConfiguration.Builder(getApplicationContext())
	        .memoryCacheExtraOptions(width, height)
            .threadPoolSize(5)
            .threadPriority(3)
	        .denyCacheImageMultipleSizesInMemory()
			.memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
			.discCache(new com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache(file, 300 * 1024 * 1024))
			.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
			.imageDownloader(new BaseImageDownloader(this, 5*1000, 30*1000) )
            .defaultDisplayImageOptions(com.nostra13.universalimageloader.core.DisplayImageOptions.createSimple())
			.build());
        }
    }
}
