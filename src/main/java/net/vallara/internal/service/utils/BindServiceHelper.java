package net.vallara.internal.service.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * helper class to bind to a service and get binder interface
 * Usage:
 * <code>
 * helper = new BindServiceHelper(context);
 * helper.bind(intent, new ServiceCallback() {
 *      public void onConnected(IBinder binder) {
 *          // service is connected
 *      }
 *
 *      public void onDisconnected() {
 *          // service is disconnected
 *      }
 * });
 * // or
 * helper.bind(intent, null, handler);
 * </code>
 */
public class BindServiceHelper {
    private final Context context;
    /**
     * Flipped only by compareAndSet in notifyConnected and notifyDisconnected, so each connect or
     * disconnect is reported once even if both death and disconnect callbacks arrive.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);

    private ServiceCallback listener;
    private IBinder binder;
    private Handler handler;
    /**
     * Fires when the service process dies; with onServiceDisconnected, the compareAndSet guard
     * stops a second disconnect report.
     */
    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Logger.debug(context, "service died, thread:" + Thread.currentThread().getName());
            notifyDisconnected();
        }
    };

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // Linking before storing the binder means that if linkToDeath throws, binder stays
                // unset and no connect is reported.
                service.linkToDeath(deathRecipient, 0);

                binder = service;
                notifyConnected(false);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug(context, "err:" + e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug(context, "ComponentName:" + name + " thread:" + Thread.currentThread().getName());
            notifyDisconnected();
        }
    };

    /**
     * create {@link BindServiceHelper}
     * @param context the context
     */
    public BindServiceHelper(Context context) {
        this.context = context;
    }

    private void notifyConnected(boolean again) {
        // The listener is posted on the false-to-true transition, so a repeat connect is dropped,
        // or again for a listener given to bind while the service is still connected.
        if (again || connected.compareAndSet(false, true)) {
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnected(binder);
                    }
                });
            }
        }
    }

    private void notifyDisconnected() {
        if (connected.compareAndSet(true, false)) {
            try {
                // Failure to unlink is ignored, so the binder is still cleared and the listener is
                // still told.
                binder.unlinkToDeath(deathRecipient, 0);
            } catch (Exception e) {
            }

            binder = null;
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDisconnected();
                    }
                });
            }
        }
    }

    /**
     * bind to service
     * @param intent intent to target service, all args ( class name, package name, action, etc)
     *               must in the intent
     * @param listener the listener to be called when service connected or disconnected
     */
    public void bind(Intent intent, ServiceCallback listener) {
        bind(intent, listener, null);
    }

    /**
     * same as {@link #bind(Intent, ServiceCallback)}, beside receive a handler.
     * @param intent intent to target service, all args ( class name, package name, action, etc)
     *               must in the intent
     * @param listener the listener to be called when service connected or disconnected, can be null
     * @param handler the callback handle to called on, can be null to use the calling thread's looper,
     *                or the main looper if the calling thread has none
     */
    public void bind(Intent intent, ServiceCallback listener, Handler handler) {
        this.listener = listener;
        this.handler = ServiceUtils.getHandler(handler);

        // Reuses a live binder without binding again; the new listener is told through its handler.
        if (connected.get() && this.binder != null) {
            // if still connected, direct call the callback
            notifyConnected(true);
        } else {
            // The connection object is shared across calls, so every bind reports through the same
            // callbacks.
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * service connect callback provide to {@link #bind(Intent, ServiceCallback)}
     */
    public interface ServiceCallback {
        /**
         * called when service is connected and receive the binder interface
         * @param binder the binder interface
         */
        void onConnected(IBinder binder);

        /**
         * called when the service is disconnected,
         * all operations to the service are invalid after disconnected.
         */
        void onDisconnected();
    }
}
