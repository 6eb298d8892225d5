package com.amazon.device.sync;

import com.amazon.dcp.framework.Checks;
import com.amazon.dcp.framework.ManualFuture;
import com.amazon.dcp.framework.auth.DcpAccountManager;
import com.amazon.device.sync.platform.WhispersyncConfig;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Represents an interface to notifications. This class is how a client subscribes to notifications
 * for a given namespace or syncable string map.
 */
public final class Notifications {

  /**
   * Shared, already-completed future returned whenever a notification has nothing to deliver;
   * every such call gets this same instance.
   */
  private static final ManualFuture<Void> NULL_FUTURE = new ManualFuture<Void>();

  /** Map of the registered listeners. */
  private static Map<String, Map<SyncableDatasetInfo, Set<SyncableDatasetListener<?>>>>
      sListenersMap = new ConcurrentHashMap<String,
          Map<SyncableDatasetInfo, Set<SyncableDatasetListener<?>>>>();

  /**
   * Only static members; never instantiated.
   */
  private Notifications() {
  }

  /**
   * Subscribes for changes to any dataset under given namespace.
   * <p>
   * Note: This method is deprecated.
   * 
   * @param namespace The namespace
   * @param listener
   *          The {@link SyncableDatasetListener} to be notified when there is any change.
   * @return subscription object
   */
  @Deprecated
  public static Subscription subscribeToNamespace(final String namespace,
          final SyncableDatasetListener<SyncableDatasetInfo> listener) {
    // Both arguments are checked before the account or config lookups, so a null fails with
    // IllegalArgumentException.
    Checks.checkNotNull(namespace, IllegalArgumentException.class,
        "namespace cannot be null");
    Checks.checkNotNull(listener, IllegalArgumentException.class,
        "listener cannot be null");

    // A directory-level info has type Directory, so subscribe never creates a push subscription
    // for it.
    return Notifications.subscribe(Notifications.getAccount(),
        SyncableDatasetInfo.getSyncableDataDirectoryInfo(namespace), listener);
  }

  /**
   * Subscribe for changes to given syncable string map.
   * <p>
   * Note: This method is deprecated.
   * 
   * @param namespace The namespace
   * @param stringMapName the name of the syncable string map.
   * @param listener
   *          The {@link SyncableDatasetListener} to be notified when there is any change.
   * @return subscription object
   */
  @Deprecated
  public static Subscription subscribeToSyncableStringMap(final String namespace,
        final String stringMapName, final SyncableDatasetListener<Map.Entry<String, String>>
            listener) {
    Checks.checkNotNull(namespace, IllegalArgumentException.class,
            "namespace cannot be null");
    Checks.checkNotNull(stringMapName, IllegalArgumentException.class,
            "name of the stringMap cannot be null");
    Checks.checkNotNull(listener, IllegalArgumentException.class,
            "listener cannot be null");

    // StringMap datasets are eligible for a push subscription when the config supports it.
    return Notifications.subscribe(Notifications.getAccount(),
        new SyncableDatasetInfo(namespace, DatasetType.StringMap, stringMapName), listener);
  }

  /**
   * The listener is registered before any push subscription is requested, so it receives locally
   * raised notifications even while the returned status is still pending.
   */
  static <T> Subscription subscribe(
      final String accountId,
      final SyncableDatasetInfo datasetInfo,
      final SyncableDatasetListener<T> listener) {
    addDatasetListener(accountId, datasetInfo, listener);

    Future<Boolean> dsSubscriptionFuture;
    if (Notifications.supportsPushNotifications()
        && datasetInfo.getType() != DatasetType.Directory) {
      dsSubscriptionFuture = Synchronizer.getInstance().createDatasetSubscription(
          accountId,
          datasetInfo.getNamespace(),
          datasetInfo.getName());
    } else {
      // Without push support, or for directories, the status is a future that already holds true.
      FutureTask<Boolean> dsSubscriptionFutureTask = new FutureTask<Boolean>(
          new Callable<Boolean>() {
            @Override
            public Boolean call() {
              return true;
            }
          });
      // Run inline so get() returns true at once without an executor.
      dsSubscriptionFutureTask.run();
      dsSubscriptionFuture = dsSubscriptionFutureTask;
    }

    return new SyncableDatasetSubscription(
        accountId, datasetInfo, listener, dsSubscriptionFuture);
  }

  private static boolean supportsPushNotifications() {
    WhispersyncConfig whispersyncConfig = getInstanceFromGuice(WhispersyncConfig.class);
    // A missing config counts as no push support.
    return whispersyncConfig != null ? whispersyncConfig.supportsPushNotifications() : false;
  }

  private static String getAccount() {
    return Notifications.getInstanceFromGuice(DcpAccountManager.class).getAccount();
  }

  private static <T> T getInstanceFromGuice(final Class<T> clazz) {
    return SyncGuiceHelper.getInstance(Synchronizer.getInstance().getContext(), clazz);
  }

  /**
   * Removes all registered listeners.
   */
  public static void clear() {
    sListenersMap.clear();
  }

  /**
   * Notify the listeners that are registered for the specified dataset that there are changes to
   * that dataset.
   *
   * @param <T>
   *          The type of the dataset
   * @param accountKey
   *          The account the dataset belongs to
   * @param datasetInfo
   *          The datasetInfo of the dataset
   * @param changes
   *          Changes to that dataset
   * @return a future for the notification to the listeners
   */
  static <T> Future<?> notifyChanges(
      final String accountKey,
      final SyncableDatasetInfo datasetInfo,
      final Set<Change<T>> changes) {

    Future<?> future;
    final Set<SyncableDatasetListener<T>> listeners =
        getListeners(accountKey, datasetInfo);
    // No listeners, or an empty change set, submits nothing and returns the completed shared
    // future.
    if (listeners != null && !changes.isEmpty()) {
      future =
          CallbackExecutorHelper.submit(new Runnable() {

            @Override
            public void run() {
              // Listeners are called one after another on the single callback thread, in the set's
              // iteration order.
              for (SyncableDatasetListener<T> listener : listeners) {
                listener.onChanges(datasetInfo, changes);
              }
            }

          });
    } else {
      NULL_FUTURE.onCompleted(null);
      future = NULL_FUTURE;
    }
    return future;
  }

  /**
   * Notify the listeners that are registered for the specified dataset that there are conflicts in
   * a dataset.
   * 
   * @param <T>
   *          The type of the dataset
   * @param accountKey
   *          The account the dataset belongs to
   * @param datasetInfo
   *          The datasetInfo of the dataset
   * @param conflicts
   *          Conflicts to that dataset
   * @return A future for the notification to the listeners
   */
  static <T> Future<?> notifyConflicts(
      final String accountKey,
      final SyncableDatasetInfo datasetInfo,
      final Set<Conflict<T>> conflicts) {

    Future<?> future;
    final Set<SyncableDatasetListener<T>> listeners = getListeners(accountKey, datasetInfo);
    // Same rule as notifyChanges: no listeners or no conflicts means nothing is submitted.
    if (listeners != null && !conflicts.isEmpty()) {
      future = CallbackExecutorHelper.submit(new Runnable() {

        @Override
        public void run() {
          for (SyncableDatasetListener<T> listener : listeners) {
            listener.onConflicts(datasetInfo, conflicts);
          }
        }

      });
    } else {
      future = NULL_FUTURE;
      NULL_FUTURE.onCompleted(null);
    }
    return future;
  }

  /**
   * Helper which always tied to a single thread while executing a task.
   * 
   */
  private static final class CallbackExecutorHelper {
    /**
     * One thread, so all change and conflict callbacks run serially in submission order and never
     * overlap.
     */
    private static final ExecutorService CALLBACK_EXECUTOR_SERVICE = Executors
      .newSingleThreadExecutor();

    private static synchronized Future<?> submit(final Runnable runnable) {
      return CALLBACK_EXECUTOR_SERVICE.submit(runnable);
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static <T> Set<SyncableDatasetListener<T>> getListeners(final String accountKey,
      final SyncableDatasetInfo datasetInfo) {
    Set<SyncableDatasetListener<T>> listeners = null;
    Map<SyncableDatasetInfo, Set<SyncableDatasetListener<?>>> accountListenerMap = sListenersMap
        .get(accountKey);
    if (accountListenerMap != null) {
      /*
       * This set of listeners is heterogeneous: each value is an instance of
       * Set<SyncableDatasetListener<T>>, but only for a specific T.
       */
      Set<SyncableDatasetListener<?>> heterogeneousListeners = accountListenerMap
        .get(datasetInfo);
      if (heterogeneousListeners != null) {
        Class<? extends Set> type = heterogeneousListeners.getClass();
        // This cast checks only the set's runtime class. The element type T is unchecked and
        // relies on callers passing the T the listeners were registered with.
        listeners = (Set<SyncableDatasetListener<T>>) type.cast(heterogeneousListeners);
      }
    }
    return listeners;
  }

  /**
   * @param datasetInfo
   *          The datasetInfo of the dataset
   * @param listener
   *          The listener
   */
  private static synchronized <T> void addDatasetListener(
      final String accountKey, final SyncableDatasetInfo datasetInfo,
      final SyncableDatasetListener<T> listener) {
    // The method is synchronized on the class, so two first subscriptions for one account cannot
    // each put their own inner map. The inner map and sets are concurrent, because the callback
    // thread reads and iterates them while other threads subscribe and terminate.
    Map<SyncableDatasetInfo, Set<SyncableDatasetListener<?>>> datasetToListenersMap = sListenersMap
      .get(accountKey);
    if (datasetToListenersMap == null) {
      datasetToListenersMap = new ConcurrentHashMap<SyncableDatasetInfo, Set<SyncableDatasetListener<?>>>();
      sListenersMap.put(accountKey, datasetToListenersMap);
    }

    Set<SyncableDatasetListener<?>> listenerGroup = datasetToListenersMap.get(datasetInfo);
    if (listenerGroup != null) {
      // A listener already present (by equals) is kept once, so subscribing it twice still gives
      // one callback per notification.
      listenerGroup.add(listener);
    } else {
      listenerGroup = new CopyOnWriteArraySet<SyncableDatasetListener<?>>();
      listenerGroup.add(listener);
      datasetToListenersMap.put(datasetInfo, listenerGroup);
    }
  }

  /**
   * Handle returned to the client; terminate() removes only this listener from this account and
   * dataset.
   */
  private static final class SyncableDatasetSubscription implements Subscription {

    private final String mAccountKey;

    private final SyncableDatasetInfo mDatasetInfo;

    private final SyncableDatasetListener<?> mListener;

    private Future<Boolean> mSubscriptionStatus;

    private SyncableDatasetSubscription(
        final String accountKey,
        final SyncableDatasetInfo datasetInfo,
        final SyncableDatasetListener<?> listener,
        final Future<Boolean> subscriptionStatus) {
      this.mAccountKey = accountKey;
      this.mDatasetInfo = datasetInfo;
      this.mListener = listener;
      this.mSubscriptionStatus = subscriptionStatus;
    }

    @Override
    public void terminate() {
      // After clear() the lookups yield null and there is no listener left to remove.
      Map<SyncableDatasetInfo, Set<SyncableDatasetListener<?>>> accountListeners = Notifications.sListenersMap
          .get(this.mAccountKey);
      Set<SyncableDatasetListener<?>> listeners =
          accountListeners != null ? accountListeners.get(this.mDatasetInfo) : null;

      if (listeners != null) {
        listeners.remove(mListener);
      }

      // Later getSubscriptionStatus calls get a future already holding false instead of the
      // original subscription future.
      this.mSubscriptionStatus = new FutureTask<Boolean>(new Callable<Boolean>() {
        @Override
        public Boolean call() {
          return false;
        }
      });
      ((FutureTask<Boolean>) this.mSubscriptionStatus).run();
    }

    @Override
    public Future<Boolean> getSubscriptionStatus() {
      return this.mSubscriptionStatus;
    }

  }
}
