// Stand-in for the AppLovin MAX SDK entry: initialises at once on the main thread, logs events, opens a plain debugger dialog.
package com.applovin.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;
    private static WeakReference<Activity> lastActivity = new WeakReference<>(null);
    private final Context context;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinEventService eventService = new AppLovinEventService();

    private AppLovinSdk(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk(context);
        if (context instanceof Activity) lastActivity = new WeakReference<>((Activity) context);
        return instance;
    }

    /** The one instance, for the stand-in's ad objects. */
    public static synchronized AppLovinSdk peekInstance() {
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinEventService getEventService() {
        return eventService;
    }

    public void initialize(AppLovinSdkInitializationConfiguration config, SdkInitializationListener listener) {
        Log.i("AppLovinSdk", "initialize " + config);
        String country = Locale.getDefault().getCountry();
        // Reports the device locale's country and does no network setup, unlike AppLovin, which
        // gets the country from its servers, though the listener still runs later on the main
        // thread.
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(() -> country));
    }

    public void showMediationDebugger() {
        Log.i("AppLovinSdk", "showMediationDebugger");
        Activity activity = lastActivity.get();
        if (activity != null) {
            new AlertDialog.Builder(activity).setTitle("Mediation Debugger").show();
        }
    }
}
