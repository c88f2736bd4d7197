package unnamed;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; serviceRef gives them the service itself. The reference is weak,
 * so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
