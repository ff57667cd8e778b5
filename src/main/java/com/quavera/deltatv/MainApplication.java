/*
 * Application subclass that builds shared services once at startup and exposes them through public
 * fields. onCreate first lets the superclass run, then creates the main-thread Handler, starts
 * WorkService, prepares the image cache folder, and creates ChannelService, the VOD data source,
 * the web service and the image services. The injected fields it uses come from the Guice module
 * added in addApplicationModules. Activities reach these services by casting getApplication(), as
 * ChromeCastActivity does for renderingService and settings.
 */
package com.quavera.deltatv;

import android.os.Handler;

import com.quavera.deltatv.db.BooxDatabaseManager;
import com.quavera.deltatv.db.VODDataSource;
import com.quavera.deltatv.http.QvikHttpService;
import com.quavera.deltatv.image.ImageProvider;
import com.quavera.deltatv.service.ChannelService;
import com.quavera.deltatv.service.RenderingService;
import com.quavera.deltatv.service.WebServiceWrapper;
import com.quavera.deltatv.util.ImageService;
import com.quavera.deltatv.util.WorkService;
import com.google.inject.Inject;
import com.google.inject.Module;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import roboguice.application.RoboInjectableApplication;

/**
 * Application main entry point
 */
public class MainApplication extends RoboInjectableApplication {

    public static final double VOLUME_INCREMENT = 0.1;
    public static final SimpleDateFormat weekHourMinuteDate = new SimpleDateFormat("EEE HH:mm dd MMM yyyy");
    public static final SimpleDateFormat moteDateFormat = new SimpleDateFormat("EEE dd MMM HH:mm");
    /**
     * The static formats and, through BooxActivity.onResume, the default zone all use this zone,
     * so displayed times do not follow the device zone.
     */
    public static final TimeZone FINNISH_TZ = TimeZone.getTimeZone("EET");

    static {
        // Set here too, as the formats took the device's zone when they were made.
        weekHourMinuteDate.setTimeZone(FINNISH_TZ);
        moteDateFormat.setTimeZone(FINNISH_TZ);
    }

    public ImageProvider imageProvider;
    public ChannelService channelService;

    @Inject
    public BooxDatabaseManager databaseManager;

    @Inject
    private WebServiceWrapper webService;

    @Inject
    public RenderingService renderingService;

    @Inject
    public Settings settings;

    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, which runs on the main thread, so work posted to getHandler() runs
        // there; it is null before onCreate.
        this.handler = new Handler();

        WorkService.init(5);

        File cacheFolder = new File(getCacheDir(), "images/");
        // mkdirs makes the folder and any missing parents; an existing folder is left as is.
        cacheFolder.mkdirs();

        channelService = new ChannelService();
        VODDataSource.getInstance(this);

        webService.init();
        ImageService.init(cacheFolder, QvikHttpService.getInstance());
        imageProvider = new ImageProvider(this, "https://tv.example/html5/", settings);
    }

    // Roboguice override
    @Override
    protected void addApplicationModules(List<Module> modules) {
        modules.add(new BooxModule());
    }

    public Handler getHandler() {
        return handler;
    }
}
