/*
 * Sets up a Robolectric device for tests: install registers the package, its launcher activity and
 * this provider, then call answers with the weather and config given to install, ignoring method,
 * arg and extras, until uninstall deletes the package and unregisters the authority.
 */
package com.brinedor.weather.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the main weather app (package com.brinedor.temperature.weather), another program.
 * install makes it present on the Robolectric device: the package, enabled, with a launcher
 * activity, and this provider under the authority the widget calls, which answers with the
 * weather and settings install was given.
 */
public class MainWeatherApp extends ContentProvider {

    public static final String PACKAGE = "com.brinedor.temperature.weather";
    public static final String AUTHORITY = PACKAGE + ".ipc";

    private WeatherSetModel weather;
    private WeatherConfig config;

    public static void install(Context context, WeatherSetModel weather, WeatherConfig config) {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.enabled = true;
        packageManager.installPackage(info);
        ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);

        MainWeatherApp app = Robolectric.setupContentProvider(MainWeatherApp.class, AUTHORITY);
        app.weather = weather;
        app.config = config;
    }

    public static void uninstall(Context context) {
        shadowOf(context.getPackageManager()).deletePackage(PACKAGE);
        ShadowContentResolver.registerProviderInternal(AUTHORITY, null);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle answer = new Bundle();
        answer.putParcelable("INTENT_KEY_DATA", weather);
        answer.putSerializable("INTENT_KEY_CONFIG", config);
        return answer;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
