/*
 * Base for the app's IntentServices. In onCreate it starts Crashlytics through Fabric, and builds
 * it with a disabled core when Prefs reports that crash reporting is off, so subclasses only need
 * to call super.onCreate() first.
 */
package com.garberix.filemanager.services;

import android.app.IntentService;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.garberix.filemanager.utils.Prefs;

import io.fabric.sdk.android.Fabric;

public abstract class AbstractSimpleIntentService extends IntentService {

	public AbstractSimpleIntentService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		if (Prefs.isCrashReportingDisabled(this)) {
			final CrashlyticsCore crashlyticsCore = new CrashlyticsCore.Builder().disabled(true).build();
			Fabric.with(this, new Crashlytics.Builder().core(crashlyticsCore).build());
		}
		else {
			Fabric.with(this, new Crashlytics());
		}
	}
}
