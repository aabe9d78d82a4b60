package com.brironix.subaru.drive.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * <code>AndroidServiceExecutor</code> is a wrapper around a Background Service. Tasks received
 * before the Service binding has been established are queued; afterwards they are handed to the
 * Service for execution.
 */
public final class AndroidServiceExecutor implements Executor {

    /**
     * True once bindService has succeeded. It stops later calls from binding again while the
     * connection is pending.
     */
    private boolean _connecting;
    private Context _context;
    // our service; the host for our asynchronous runnables
    private AndroidService _service;
    private ServiceConnection _serviceConnection;
    // a queue of waiting tasks if the executor receives them before the
    // service is connected
    private BlockingQueue<Runnable> _queue = new LinkedBlockingQueue<Runnable>();
    // currently running tasks on the executor
    private Set<Runnable> _runningTasks;

    public static final class AndroidService extends Service {
        public class Binder extends android.os.Binder {

        }

        private Executor _executor;
        private Binder _binder;

        @Override
        public IBinder onBind(Intent intent) {
            return _binder;
        }

        public void execute(Runnable runnable) {
            _executor.execute(runnable);
        }

    }

    /**
     * Synchronized so that a task cannot slip between the null check on _service and the queueing
     * step. Queued tasks wait until the connection is established and are not run here.
     */
    @Override
    synchronized public void execute(Runnable runnable) {
        if (_service != null) {
            _runningTasks.add(runnable);
            _service.execute(runnable);
        } else {
            _queue.add(runnable);
            if (!_connecting) {
                connectToAndroidService();
            }
        }
    }

    synchronized private void connectToAndroidService() {
        if (_service == null) {
            Intent serviceIntent = new Intent(_context, AndroidService.class);
            // BIND_AUTO_CREATE creates the service if it is not running. If binding fails the task
            // stays queued, _connecting stays false, and the next execute tries to bind again.
            if (!_context.bindService(serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE)) {
                throw new IllegalStateException("Unable to bind to background service!");
            }
            _connecting = true;
        }
    }
}
