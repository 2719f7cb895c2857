/*
 * Stand-in for the part of Android that runs this app's services. Under Robolectric,
 * startService and startForegroundService only record their intents and bindService hands over
 * whatever binder was registered. This host creates the service that each recorded intent names
 * (one instance per class, as Android keeps it), delivers the intent to its onStartCommand, lets
 * the services' worker threads and the main looper run, and destroys a service that stopped itself
 * once its work is done. The services handed to the constructor are created at once and bound
 * through their own binders. Robolectric also records each bindService intent among the started
 * ones; an intent without an action to one of those services is such a bind and is not delivered.
 */
package host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class AndroidHost {
	private final Application application = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final Set<String> bound = new HashSet<>();
	private int startId;

	@SafeVarargs
	public AndroidHost(Class<? extends Service>... boundServices) {
		for (Class<? extends Service> service : boundServices) {
			ServiceController<? extends Service> controller = Robolectric.buildService(service).create();
			ComponentName component = new ComponentName(application, service);
			bound.add(component.getClassName());
			services.put(component.getClassName(), controller);
			shadowOf(application).setComponentNameAndServiceForBindService(component, controller.get().onBind(new Intent().setComponent(component)));
		}
	}

	/**
	 * Runs the main looper, the recorded starts and the services' worker threads until none has
	 * anything left to do, for at most ten seconds.
	 */
	public void run() {
		until(() -> !step());
	}

	/**
	 * Runs until the condition holds, for at most ten seconds.
	 */
	public void waitFor(BooleanSupplier condition) {
		until(() -> {
			step();
			return condition.getAsBoolean();
		});
	}

	/**
	 * Ends the app's process: destroys every service.
	 */
	public void stop() {
		for (ServiceController<? extends Service> controller : services.values()) {
			// Each service's onDestroy runs here, unlike Android, which calls no onDestroy when it
			// kills an app's process.
			controller.destroy();
		}
		services.clear();
	}

	/**
	 * One pass, which waits for no worker thread: runs the main looper, delivers the recorded
	 * starts, and destroys the services that stopped themselves once all are idle. Returns whether
	 * anything is left to do.
	 */
	public boolean step() {
		shadowOf(Looper.getMainLooper()).idle();
		boolean busy = false;
		for (Intent intent = shadowOf(application).getNextStartedService(); intent != null; intent = shadowOf(application).getNextStartedService()) {
			deliver(intent);
			busy = true;
		}
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			busy |= looper != Looper.getMainLooper() && !shadowOf(looper).isIdle();
		}
		if (!busy) {
			for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> i = services.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry<String, ServiceController<? extends Service>> entry = i.next();
				if (!bound.contains(entry.getKey()) && shadowOf(entry.getValue().get()).isStoppedBySelf()) {
					entry.getValue().destroy();
					i.remove();
				}
			}
		}
		return busy || !shadowOf(Looper.getMainLooper()).isIdle();
	}

	private static void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("Timed out");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void deliver(Intent intent) {
		String name = intent.getComponent().getClassName();
		if (bound.contains(name) && intent.getAction() == null) {
			return;
		}
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null) {
			try {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name, controller);
		}
		controller.withIntent(intent).startCommand(0, ++startId);
	}
}
