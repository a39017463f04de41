/*
 * Base class for a bound Android service that does its work on a private HandlerThread. onCreate
 * starts the thread, which runs the handleSetupService hook once its looper is ready and the
 * handleReleaseService hook after the looper quits. onBind creates one shared binder on first use.
 * Each connection to another service becomes an IInterface through createInterface, is stored in
 * connections under the component's short name, and has onConnected or onDisconnected posted to
 * the worker thread. onDestroy quits and joins the thread, then clears all state.
 */
package com.cylara.utils;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;

import com.zallevan.client.api.dispatch.DispatchConcatLogHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ServiceEx extends Service implements ServiceConnection, Handler.Callback
{
    private HandlerThread handlerThread = null;
    /**
     * Used as the worker thread's name in onCreate, so a subclass must set it before onCreate runs
     * for the thread to carry that name.
     */
    public String tag = "ServiceEx";
    public Handler handler = null;
    public IBinder binder = null;
    public final Map<String, IInterface> connections = new ConcurrentHashMap<String, IInterface>();

    abstract public IBinder createBinder();

    abstract public IInterface createInterface(ComponentName name, IBinder service);

    public void onConnected(ComponentName name, IInterface service)
    {
    }

    public void onDisconnected(ComponentName name, IInterface service)
    {
    }

    public void handleSetupService()
    {
        Log.info(this.tag, "--> handleSetupService");
    }

    public void handleReleaseService()
    {
        Log.info(this.tag, "--> handleReleaseService");
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        if (this.binder == null)
        {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating a binder.
            synchronized (this)
            {
                if (this.binder == null)
                    this.binder = this.createBinder();
            }
        }

        return this.binder;
    }

    @Override
    public void onCreate()
    {
        Log.info("ServiceEx", this.tag + " enter.");
        super.onCreate();

        if (this.handlerThread == null)
        {
            this.handlerThread = new HandlerThread(this.tag)
            {
                @Override
                public void onLooperPrepared()
                {
                    ServiceEx.this.handleSetupService();
                }

                @Override
                public void run()
                {
                    // super.run returns only after the looper quits, so the release hook runs on
                    // the worker thread after the last handled message.
                    super.run();
                    ServiceEx.this.handleReleaseService();
                }
            };

            this.handlerThread.start();
            // getLooper blocks until the new thread has created its looper. handleSetupService
            // runs before the loop starts, so messages sent through handler are handled only after
            // setup.
            this.handler = new Handler(this.handlerThread.getLooper(), this);
        }
        Log.info("ServiceEx", this.tag + " leave.");
    }

    @Override
    public void onDestroy()
    {
        Log.info("ServiceEx", this.tag + " enter.");

        if (this.handlerThread != null)
        {
            try
            {
                // quit discards pending messages, so queued onConnected or onDisconnected
                // callbacks may never run; join then waits up to 6000 ms for handleReleaseService
                // to finish.
                this.handlerThread.quit();
                this.handlerThread.join(6000);
            } catch (Exception e)
            {
                e.printStackTrace();
                Log.error(this.tag, e.toString());
            } finally
            {
                this.handler.removeCallbacksAndMessages(null);
                this.connections.clear();
                this.binder = null;
                this.handlerThread = null;
                this.handler = null;
            }
        }

        super.onDestroy();
        Log.info("ServiceEx", this.tag + " leave.");
    }

    @Override
    public void onServiceConnected(final ComponentName name, IBinder binder)
    {
        String target = name.toShortString();
        Log.info(this.tag, "onServiceConnected" + target);
        final IInterface service = createInterface(name, binder);

        // Nothing is stored or posted when createInterface returns null or the handler does not
        // exist, so no onDisconnected call follows for that component.
        if (service != null && handler != null)
        {
            connections.put(target, service);

            // A message built with a Runnable makes the handler run it directly instead of passing
            // it to handleMessage, so onConnected runs on the worker thread.
            handler.sendMessage(Message.obtain(null, new Runnable()
            {
                @Override
                public void run()
                {
                    ServiceEx.this.onConnected(name, service);
                }
            }));
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name)
    {
        String target = name.toShortString();
        DispatchConcatLogHelper.logConcatStrings("onServiceDisconnected", target, this.tag);

        // Only components stored by onServiceConnected lead to an onDisconnected call; because the
        // entry is removed here, a repeated disconnect is ignored.
        final IInterface service = connections.remove(target);

        if (service != null)
        {
            // Read into a local so the null check and the send use the same handler.
            Handler handler = this.handler;
            if (handler != null)
                handler.sendMessage(Message.obtain(null, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ServiceEx.this.onDisconnected(name, service);
                    }
                }));
        }
    }
}
