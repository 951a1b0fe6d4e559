package dgirard.radar;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part for services, which Robolectric does not play: a start or a bind creates the
 * app's real service with the real intent, a start runs onStartCommand, a bind hands the service's
 * own binder to onServiceConnected (once: a repeat bind of a connection already connected to it
 * does not connect again), an unbind runs onUnbind, a stop (or the last unbind of a service that
 * was never started) destroys it, and ActivityManager.getRunningServices lists what runs. Each
 * call is played on the main looper, as the system does.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceHost extends ShadowContextImpl {

	private static final Map<ComponentName, Service> services = new LinkedHashMap<ComponentName, Service>();
	private static final Map<ComponentName, Boolean> started = new HashMap<ComponentName, Boolean>();
	private static final Map<ServiceConnection, Intent> bindings = new HashMap<ServiceConnection, Intent>();
	private static final Map<ServiceConnection, IBinder> connected = new HashMap<ServiceConnection, IBinder>();
	private static int startId;

	public static void reset() {
		services.clear();
		started.clear();
		bindings.clear();
		connected.clear();
		startId = 0;
	}

	/** The running instance of a service class, or null. */
	public static <T extends Service> T get(Class<T> cls) {
		for (Service service : services.values()) {
			if (cls.isInstance(service)) {
				return cls.cast(service);
			}
		}
		return null;
	}

	@Implementation
	@Override
	protected ComponentName startService(final Intent intent) {
		super.startService(intent);
		post(new Runnable() {
			public void run() {
				started.put(intent.getComponent(), true);
				service(intent).onStartCommand(intent, 0, ++startId);
			}
		});
		return intent.getComponent();
	}

	@Implementation
	@Override
	protected boolean stopService(final Intent intent) {
		super.stopService(intent);
		final boolean running = services.containsKey(intent.getComponent());
		post(new Runnable() {
			public void run() {
				started.remove(intent.getComponent());
				destroy(intent.getComponent());
			}
		});
		return running;
	}

	@Implementation
	@Override
	protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
		bindings.put(connection, intent);
		post(new Runnable() {
			public void run() {
				IBinder binder = service(intent).onBind(intent);
				if (bindings.get(connection) == intent && connected.put(connection, binder) != binder) {
					connection.onServiceConnected(intent.getComponent(), binder);
				}
			}
		});
		return true;
	}

	@Implementation
	@Override
	protected void unbindService(final ServiceConnection connection) {
		final Intent intent = bindings.remove(connection);
		connected.remove(connection);
		if (intent == null) {
			throw new IllegalArgumentException("Service not registered: " + connection);
		}
		post(new Runnable() {
			public void run() {
				Service service = services.get(intent.getComponent());
				if (service != null && !isBound(intent.getComponent())) {
					service.onUnbind(intent);
					if (!started.containsKey(intent.getComponent())) {
						destroy(intent.getComponent());
					}
				}
			}
		});
	}

	private static boolean isBound(ComponentName component) {
		for (Intent intent : bindings.values()) {
			if (component.equals(intent.getComponent())) {
				return true;
			}
		}
		return false;
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private static Service service(Intent intent) {
		ComponentName component = intent.getComponent();
		Service service = services.get(component);
		if (service == null) {
			try {
				Class<? extends Service> cls = Class.forName(component.getClassName(), true,
						RuntimeEnvironment.getApplication().getClassLoader()).asSubclass(Service.class);
				ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent);
				service = controller.get();
				services.put(component, service);
				publish();
				// Not controller.create(), which also runs the looper's queue: calls posted after this
				// one would run before the service is bound.
				service.onCreate();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return service;
	}

	private static void destroy(ComponentName component) {
		Service service = services.remove(component);
		if (service != null) {
			publish();
			service.onDestroy();
		}
	}

	private static void publish() {
		List<ActivityManager.RunningServiceInfo> infos = new ArrayList<ActivityManager.RunningServiceInfo>();
		for (ComponentName component : services.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = component;
			infos.add(info);
		}
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
	}
}
