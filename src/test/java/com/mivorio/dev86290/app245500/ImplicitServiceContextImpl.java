/*
 * A shadow of the context implementation that skips the service-intent check when the app targets
 * an SDK below 21, so implicit action intents can start or bind services; at 21 and above the
 * usual check still runs.
 */
package com.mivorio.dev86290.app245500;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host part: Android lets an app that targets an SDK below 21 start and bind services by
 * implicit action intents, which Robolectric refuses whatever the target.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ImplicitServiceContextImpl extends ShadowContextImpl {

    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
            super.validateServiceIntent(service);
        }
    }
}
