/*
 * Replaces parts of Robolectric's ContextImpl so that startService and bindService reach real
 * instances of the app's services. Both paths resolve the intent through the package manager, then
 * fetch or build the service from one static cache keyed by class name. startService posts
 * onStartCommand to the main looper with a rising start id. bindService registers the service's
 * onBind result with the application shadow before delegating to the base behaviour.
 */
package com.samsung;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's part in starting and binding the app's own services, which Robolectric leaves out:
 * implicit service intents are refused only from targetSdk 21 on, as Android does, and the service
 * that an intent resolves to is created once, started on the main looper or bound through its own
 * onBind binder.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowHostContextImpl extends ShadowContextImpl {

    /**
     * Keyed by service class name and cleared whenever the running Application object changes,
     * which service() detects through sApplication.
     */
    private static final Map<String, Service> sServices = new HashMap<String, Service>();
    private static Application sApplication = null;
    /**
     * Never reset, so every onStartCommand in the run gets a distinct, increasing id.
     */
    private static int sStartId = 0;

    @Implementation
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
            super.validateServiceIntent(service);
        }
    }

    @Implementation
    protected ComponentName startService(final Intent intent) {
        final ComponentName name = resolve(intent);
        if (name != null) {
            // Posting instead of calling directly means onStartCommand runs only when the main
            // looper is idled, after startService has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    service(name, intent).onStartCommand(intent, 0, ++sStartId);
                }
            });
        }
        return super.startService(intent);
    }

    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
        ComponentName name = resolve(intent);
        if (name != null) {
            // Registering the binder for this exact intent is what lets the base bindService below
            // hand it to the connection; onBind is called anew on every bindService call.
            shadowOf(RuntimeEnvironment.getApplication())
                    .setComponentNameAndServiceForBindServiceForIntent(intent, name, service(name, intent).onBind(intent));
        }
        return super.bindService(intent, conn, flags);
    }

    private static ComponentName resolve(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        // A null result means no declared service matches the intent; start and bind then fall
        // through to the base behaviour without creating anything.
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private static Service service(ComponentName name, Intent intent) {
        if (sApplication != RuntimeEnvironment.getApplication()) {
            // A new application is a new process: its services are created anew.
            sServices.clear();
            sApplication = RuntimeEnvironment.getApplication();
        }
        Service service = sServices.get(name.getClassName());
        if (service == null) {
            try {
                // The service is built with the intent of its first start or bind, and only
                // onCreate runs here; a class name missing from the classpath surfaces as
                // IllegalStateException.
                service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            sServices.put(name.getClassName(), service);
        }
        return service;
    }
}
