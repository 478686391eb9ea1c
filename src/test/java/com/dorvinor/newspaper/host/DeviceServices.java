package com.dorvinor.newspaper.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host's part: a device below targetSdk 21 resolves an implicit service intent through the
 * manifest, creates the one service and hands its binder to every client. Robolectric refuses
 * implicit service intents and never creates a bound service, so this does it.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class DeviceServices extends ShadowContextImpl {

	private static Application sApplication;
	private static Service sService;

	public static Service getService() {
		return sApplication == RuntimeEnvironment.getApplication() ? sService : null;
	}

	@Override
	protected void validateServiceIntent(Intent intent) {
		Application application = RuntimeEnvironment.getApplication();
		if (intent.getComponent() == null) {
			ResolveInfo info = application.getPackageManager().resolveService(intent, 0);
			if (info != null) {
				intent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
			}
		}
		super.validateServiceIntent(intent);
		if (sApplication != application || sService == null) {
			sApplication = application;
			try {
				Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Service.class);
				sService = Robolectric.buildService(serviceClass, intent).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			shadowOf(application).setComponentNameAndServiceForBindService(intent.getComponent(),
					sService.onBind(intent));
		}
	}
}
