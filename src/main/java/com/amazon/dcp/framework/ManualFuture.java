/*
 * A Future whose outcome is set from outside. One of the three completion methods records a
 * result, an exception or a cancellation under mLock, then opens the mDone latch, which releases
 * every get() caller. result() turns the recorded outcome into a return value or an exception.
 */
package com.amazon.dcp.framework;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A Future completed by hand through onCompleted, onException or onCancelled. The first completion
 * wins; later ones are ignored. cancel() only records the request (see isCancelRequested); the
 * party running the work then calls onCancelled.
 */
public class ManualFuture<V> implements Future<V> {
    /**
     * Opened exactly once, by the completion call that wins; get blocks on it.
     */
    private final CountDownLatch mDone = new CountDownLatch(1);
    private final Object mLock = new Object();
    /**
     * Volatile because cancel writes it and the working thread reads it without the lock.
     */
    private volatile boolean mCancelRequested;
    private boolean mCompleted;
    private boolean mCancelled;
    private V mResult;
    private Throwable mException;

    public ManualFuture() {
    }

    public void onCompleted(V result) {
        synchronized (mLock) {
            if (mCompleted) {
                return;
            }
            // The fields are set before the latch opens, so a released get() always sees the final
            // outcome.
            mResult = result;
            mCompleted = true;
        }
        // Counted down outside the lock. Later completions return above and never reach this line.
        mDone.countDown();
    }

    public void onException(Throwable exception) {
        synchronized (mLock) {
            if (mCompleted) {
                return;
            }
            mException = exception;
            mCompleted = true;
        }
        mDone.countDown();
    }

    public void onCancelled() {
        synchronized (mLock) {
            if (mCompleted) {
                return;
            }
            mCancelled = true;
            mCompleted = true;
        }
        mDone.countDown();
    }

    public boolean isCancelRequested() {
        return mCancelRequested;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        if (isDone()) {
            return false;
        }
        // The future stays not done and get() keeps blocking until the worker calls onCancelled.
        // mayInterruptIfRunning is ignored, and each call before completion returns true.
        mCancelRequested = true;
        return true;
    }

    @Override
    public boolean isCancelled() {
        synchronized (mLock) {
            return mCancelled;
        }
    }

    @Override
    public boolean isDone() {
        synchronized (mLock) {
            return mCompleted;
        }
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        mDone.await();
        return result();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!mDone.await(timeout, unit)) {
            throw new TimeoutException();
        }
        return result();
    }

    private V result() throws ExecutionException {
        synchronized (mLock) {
            if (mCancelled) {
                throw new CancellationException();
            }
            if (mException != null) {
                throw new ExecutionException(mException);
            }
            // A completion with a null result returns null here.
            return mResult;
        }
    }
}
