/*
 * Blocks a calling thread until the active network matches a requested type or a timeout passes. A
 * Builder collects the context, connectivity wrapper, network type and timeout. The built
 * enforcer's waitForConnectivity runs the check on a one-shot executor thread, and the caller
 * waits on its Future. If the network is not already up, the worker registers a connectivity
 * broadcast receiver and waits on a latch, which the receiver releases once ConnectivityUtils
 * reports a match. Interrupts, task exceptions and timeouts all end in false.
 */
package com.amazon.dcp.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/*
 * Block a thread, with a timeout, to enforce connectivity.
 * This class should only be used when running in a background thread.
 * The build method must be called for objects of this class to do anything.
 */
public class ConnectivityEnforcer {
    private static final String TAG = ConnectivityEnforcer.class.getName();

    private final long mWaitForConnectionMilliSeconds;
    private final Context mContext;
    private final ConnectivityManagerWrapper mConnectivityManager;
    private final int mType;

    /**
     * 60000 milliseconds, used when the Builder's timeout is never set.
     */
    private static final long DEFAULT_CONNECTIVITY_TIMEOUT = TimeUnit.MILLISECONDS
            .convert(1, TimeUnit.MINUTES);

    public static class Builder {
        private Context mContext;
        private long mWaitForConnection;
        /**
         * TYPE_ANY accepts a connected active network of any type.
         */
        private int mType = ConnectivityUtils.TYPE_ANY;
        private ConnectivityManagerWrapper mConnectivityManager;

        public Builder() {
            mWaitForConnection = DEFAULT_CONNECTIVITY_TIMEOUT;
        }

        public void setContext(Context context) {
            mContext = context;
        }

        public void setConnectivityManager(ConnectivityManagerWrapper connectivityManager) {
            mConnectivityManager = connectivityManager;
        }

        public void setWaitForConnectivityTimeout(long time, TimeUnit timeUnit) {
            // Stored in milliseconds, so 30 seconds becomes 30000; zero or a negative value makes
            // the enforcer check once without waiting.
            mWaitForConnection = TimeUnit.MILLISECONDS.convert(time, timeUnit);
        }

        public void setNetworkType(int type) {
            mType = type;
        }

        public boolean canBuild() {
            // Only the context is required; the connectivity manager is not checked here.
            return mContext != null;
        }

        public ConnectivityEnforcer build() {
            // Returns null when no context was set, so callers should check canBuild or the
            // result.
            return canBuild() ? new ConnectivityEnforcer(
                    mWaitForConnection,
                    mContext,
                    mConnectivityManager,
                    mType)
                    : null;
        }
    }

    /**
     * @param waitForConnectionTimeout Waits for the connection to be up for this timeout.
     * @param context Android context.
     */
    ConnectivityEnforcer(
            final long waitForConnectionTimeout,
            final Context context,
            final ConnectivityManagerWrapper connectivityManager,
            final int type) {
        mWaitForConnectionMilliSeconds = waitForConnectionTimeout;
        mContext = context;
        mConnectivityManager = connectivityManager;
        mType = type;
    }

    /**
     * Blocks the current thread until connectivity is available, or mWaitForConnectionMilliSeconds
     * elapses.
     * @return true if connectivity is available, false otherwise.
     */
    public Boolean waitForConnectivity() {
        final Future<Boolean> connection = blockForConnectionTask();
        try {
            // Blocks the caller for as long as the worker waits, which is bounded by the timeout
            // once the initial check returns.
            return connection.get();
        } catch (InterruptedException e) {
            Log.i(TAG, "InterruptedException", e);
            // Restores the interrupt flag so code above this call can still see it.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // An exception thrown inside the task, for example by the connectivity manager,
            // arrives here and the result becomes false.
            Log.i(TAG, "ExecutionException", e);
        }
        return false;
    }

    private Future<Boolean> blockForConnectionTask() {
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final Future<Boolean> task = executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                final Boolean connected;
                if (ConnectivityUtils.isConnected(mConnectivityManager, mType)) {
                    final String message = String.format(Locale.US, "Network with type %d is already connected", mType);
                    Log.i(TAG, message);
                    connected = true;
                } else {
                    if (mWaitForConnectionMilliSeconds > 0) {
                        connected = blockForConnection();
                    } else {
                        connected = false;
                    }
                }
                return connected;
            }
        });
        // Shut down once the task is queued, so its thread ends when the task does.
        executor.shutdown();
        return task;
    }

    private Boolean blockForConnection() {
        final String message = String.format(Locale.US, "Blocking for network type %d connectivity", mType);
        Log.i(TAG, message);
        // Without a handler, registerReceiver delivers onReceive on the main thread, so the latch
        // carries the signal to this worker thread. If the main thread is the one blocked in
        // waitForConnectivity, the receiver cannot run and the wait always times out.
        final CountDownLatch latch = new CountDownLatch(1);
        final BroadcastReceiver receiver = getConnectivityStateReceiver(latch);
        registerConnectivityStateListener(mContext, receiver);
        try {
            // await returns true as soon as the receiver counts down, and false when the timeout
            // elapses first.
            return latch.await(mWaitForConnectionMilliSeconds, TimeUnit.MILLISECONDS);
        } catch (final InterruptedException ex) {
            // Restore the interrupt.
            Thread.currentThread().interrupt();
        } finally {
            // Unregistering in finally removes the receiver on every path, including the interrupt
            // path.
            mContext.unregisterReceiver(receiver);
        }
        return false;
    }

    private BroadcastReceiver getConnectivityStateReceiver(final CountDownLatch latch) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Each broadcast re-checks the active network, so broadcasts about other networks
                // or disconnects leave the latch closed.
                if (ConnectivityUtils.isConnected(mConnectivityManager, mType)) {
                    final String message = String.format(Locale.US, "Connection with type %d is up.", mType);
                    Log.i(TAG, message);
                    latch.countDown();
                }
            }
        };
    }

    private static void registerConnectivityStateListener(
            final Context context, final BroadcastReceiver receiver) {
        final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, intentFilter);
    }
}
