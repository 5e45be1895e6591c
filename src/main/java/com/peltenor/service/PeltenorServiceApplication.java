package com.peltenor.service;

import android.app.Application;

import com.a.a.a.a.b.b;
import com.a.a.b.ImageLoader;
import com.a.a.b.h;
import com.a.a.b.d.a;
import com.lantemex.util.d;

import java.io.File;

public class PeltenorServiceApplication extends Application {
	@Override
    public void onCreate() {
        super.onCreate();
        ImageLoader loader = ImageLoader.a();
        int width = getResources().getDisplayMetrics().widthPixels,
            height = getResources().getDisplayMetrics().heightPixels;
        // A null result selects the configuration without the file-based size below.
        File file = d.a(this);
        if(file == null) {
        	// Takes 4 * 1024 * 1024 = 4,194,304, twice the value used when a file is available.
        	loader.a(new h(getApplicationContext())
                .a(width, height)
                .a(5)
                .b(3)
                .a()
                .a(new com.a.a.a.b.a.d(4 * 1024 * 1024))
                .a(new a(this, 5*1000, 30*1000) )
                .a(com.a.a.b.DisplayImageOptions.A())
                .b());
        }
        else {
	        loader.a(new h(getApplicationContext())
	        .a(width, height)
            .a(5)
            .b(3)
	        .a()
			.a(new com.a.a.a.b.a.d(2 * 1024 * 1024))
			.a(new com.a.a.a.a.a.b(file, 300 * 1024 * 1024))
			.a(new b())
			.a(new a(this, 5*1000, 30*1000) )
            .a(com.a.a.b.DisplayImageOptions.A())
			.b());
        }
    }
}
