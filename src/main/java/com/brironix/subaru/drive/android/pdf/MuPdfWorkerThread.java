/*
 * Background thread with its own Looper that runs posted Runnables one at a time in arrival order.
 * Once run has installed the handler, it sets _ready and notifies the signal object passed to the
 * constructor. A post made before that point logs an error and drops the Runnable.
 */
package com.brironix.subaru.drive.android.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brironix.subaru.drive.android.debug.log.DpsLog;
import com.brironix.subaru.drive.android.debug.log.DpsLogCategory;

public class MuPdfWorkerThread extends Thread
{
    private Handler _handler      = null;
    private boolean _ready        = false;
    private Object  _readySignal  = null;

    public MuPdfWorkerThread(Object signalObj)
    {
        _readySignal = signalObj;
    }

    public synchronized boolean isReady()
    {
        return (_ready);
    }

    public synchronized void post(Runnable r)
    {
        if (_handler == null)
        {
            DpsLog.e(DpsLogCategory.PDF, "MuPdfWorkerThread._handler is null");
        }
        else
        {
            Message m = _handler.obtainMessage();
            // Code 0 is the only message kind handleMessage acts on; other codes are ignored.
            m.what = 0;
            m.obj = r;

            _handler.sendMessage(m);
        }
    }

    @Override
    public void run()
    {
        this.setName("MuPdfWorkerThread");

        // ensure a message loop with a message handler.
        Looper.prepare();
        _handler = new Handler()
        {
            @Override
            public void handleMessage(Message m)
            {
                switch (m.what)
                {
                    case 0:
                        Runnable r = (Runnable) m.obj;
                        r.run();
                        break;
                }
            }
        };

        _ready = true;
        // notify requires holding the signal object's monitor, the same one the constructor waits
        // on.
        synchronized (_readySignal)
        {
            _readySignal.notify();
        }

        Looper.loop();
    }
}
