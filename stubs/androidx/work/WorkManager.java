// Stand-in for WorkManager (androidx.work.WorkManager; the real library is an AAR). It keeps its
// requests in memory (no database, nothing survives the process) and really runs them on its own
// threads: initial delay, network constraint (read from the platform's ConnectivityManager),
// unique names with REPLACE / KEEP / APPEND_OR_REPLACE, retry with the same id and a
// rising attempt count (exponential backoff from 30 s), failure, cancellation.
// Test hooks: setDelaysEnabled(false) runs delayed work at once and retries after 50 ms;
// awaitIdle, getWorkInfosByTag and getWorkInfosForUniqueWork read back what it was given.
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class WorkManager {
    private static final String TAG = "WM-StandIn";
    private static final long CONSTRAINT_POLL_MS = 1000L;
    private static final long BACKOFF_MS = 30_000L;
    private static final long MAX_BACKOFF_MS = 5L * 60L * 60L * 1000L;
    private static final Object LOCK = new Object();
    private static WorkManager instance;
    private static volatile boolean delaysEnabled = true;

    private final Context appContext;
    private final ScheduledExecutorService executor;
    private final Map<UUID, Item> items = new LinkedHashMap<>();
    private final Map<String, List<Item>> unfinishedByName = new HashMap<>();

    /**
     * The configuration is ignored: work always runs on four daemon threads, while the library
     * takes its executor from the Configuration.
     */
    private WorkManager(Context appContext, Configuration configuration) {
        this.appContext = appContext;
        AtomicInteger count = new AtomicInteger();
        this.executor = Executors.newScheduledThreadPool(4, r -> {
            Thread t = new Thread(r, "WM-StandIn-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    /** Returns the instance for the application of {@code context}, creating it on first use. */
    public static WorkManager getInstance(Context context) {
        synchronized (LOCK) {
            Context app = applicationOf(context);
            if (instance == null || instance.appContext != app) {
                replaceInstance(app, new Configuration.Builder().build());
            }
            return instance;
        }
    }

    public static void initialize(Context context, Configuration configuration) {
        synchronized (LOCK) {
            Context app = applicationOf(context);
            // Only a second call for the same application throws here; the library throws on any
            // second initialize within the process.
            if (instance != null && instance.appContext == app) {
                throw new IllegalStateException("WorkManager is already initialized");
            }
            replaceInstance(app, configuration);
        }
    }

    /** Test hook: false runs initial delays at once and retries after 50 ms. */
    public static void setDelaysEnabled(boolean enabled) {
        delaysEnabled = enabled;
    }

    private static Context applicationOf(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    // A new application (a new process, or a new Robolectric test) gets a fresh instance; the
    // old one's pending work is dropped with its threads.
    private static void replaceInstance(Context app, Configuration configuration) {
        if (instance != null) instance.executor.shutdownNow();
        instance = new WorkManager(app, configuration);
    }

    /**
     * Nothing is returned here, while the library's enqueue, enqueueUniqueWork and
     * cancelUniqueWork each return an Operation.
     */
    public void enqueue(WorkRequest request) {
        synchronized (this) {
            start(newItem(request, null), request.getWorkSpec().initialDelay);
        }
    }

    public void enqueueUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        synchronized (this) {
            List<Item> pending = unfinishedByName.get(uniqueWorkName);
            boolean hasPending = pending != null && !pending.isEmpty();
            if (policy == ExistingWorkPolicy.KEEP && hasPending) {
                Log.d(TAG, "KEEP: " + uniqueWorkName + " is still pending, ignoring the new request");
                return;
            }
            if (policy == ExistingWorkPolicy.REPLACE && hasPending) {
                for (Item old : new ArrayList<>(pending)) cancel(old);
            }
            if (policy == ExistingWorkPolicy.APPEND_OR_REPLACE && hasPending) {
                Item last = pending.get(pending.size() - 1);
                Item item = newItem(request, uniqueWorkName);
                item.state = WorkInfo.State.BLOCKED;
                last.dependent = item;
                return;
            }
            Item item = newItem(request, uniqueWorkName);
            start(item, request.getWorkSpec().initialDelay);
        }
    }

    public void cancelUniqueWork(String uniqueWorkName) {
        synchronized (this) {
            List<Item> pending = unfinishedByName.get(uniqueWorkName);
            if (pending == null) return;
            for (Item item : new ArrayList<>(pending)) cancel(item);
        }
    }

    /** Stand-in only (the real method returns a future): the requests given under this name. */
    public synchronized List<WorkInfo> getWorkInfosForUniqueWork(String uniqueWorkName) {
        List<WorkInfo> out = new ArrayList<>();
        for (Item item : items.values()) {
            if (uniqueWorkName.equals(item.uniqueName)) out.add(item.info());
        }
        return out;
    }

    /** Stand-in only (the real method returns a future): the requests carrying this tag. */
    public synchronized List<WorkInfo> getWorkInfosByTag(String tag) {
        List<WorkInfo> out = new ArrayList<>();
        for (Item item : items.values()) {
            if (item.request.getTags().contains(tag)) out.add(item.info());
        }
        return out;
    }

    /** Stand-in only: waits until no request is enqueued, blocked or running. */
    public boolean awaitIdle(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (this) {
            while (!isIdle()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                wait(left);
            }
            return true;
        }
    }

    private boolean isIdle() {
        for (Item item : items.values()) {
            if (!item.state.isFinished()) return false;
        }
        return true;
    }

    private Item newItem(WorkRequest request, String uniqueName) {
        Item item = new Item(request, uniqueName);
        items.put(request.getId(), item);
        if (uniqueName != null) {
            List<Item> list = unfinishedByName.get(uniqueName);
            if (list == null) {
                list = new ArrayList<>();
                unfinishedByName.put(uniqueName, list);
            }
            list.add(item);
        }
        return item;
    }

    private void start(Item item, long delayMs) {
        item.state = WorkInfo.State.ENQUEUED;
        item.future = executor.schedule(() -> tryRun(item), delaysEnabled ? delayMs : 0L, TimeUnit.MILLISECONDS);
    }

    private void tryRun(Item item) {
        synchronized (this) {
            if (item.state != WorkInfo.State.ENQUEUED) return;
            if (!constraintsMet(item.request.getWorkSpec().constraints)) {
                item.future = executor.schedule(() -> tryRun(item), CONSTRAINT_POLL_MS, TimeUnit.MILLISECONDS);
                return;
            }
            item.state = WorkInfo.State.RUNNING;
        }
        ListenableWorker.Result result;
        try {
            ListenableWorker worker = (ListenableWorker) Class.forName(item.request.getWorkSpec().workerClassName)
                    .getConstructor(Context.class, WorkerParameters.class)
                    .newInstance(appContext, new WorkerParameters(item.request.getId(),
                            item.request.getWorkSpec().input, item.request.getTags(), item.runAttemptCount));
            result = worker.runWork();
        } catch (Throwable t) {
            Log.e(TAG, "Worker " + item.request.getWorkSpec().workerClassName + " threw", t);
            result = ListenableWorker.Result.failure();
        }
        synchronized (this) {
            // A worker cancelled mid-run is never told and runs to its end with its result
            // dropped; the library stops it, so its isStopped turns true.
            if (item.state != WorkInfo.State.RUNNING) return; // cancelled while running
            if (result instanceof ListenableWorker.Result.Retry) {
                item.runAttemptCount++;
                long backoff = Math.min(MAX_BACKOFF_MS, BACKOFF_MS << Math.min(item.runAttemptCount - 1, 20));
                start(item, delaysEnabled ? backoff : 50L);
            } else if (result instanceof ListenableWorker.Result.Success) {
                finish(item, WorkInfo.State.SUCCEEDED);
            } else {
                finish(item, WorkInfo.State.FAILED);
            }
        }
    }

    private boolean constraintsMet(Constraints constraints) {
        NetworkType type = constraints.getRequiredNetworkType();
        if (type == null || type == NetworkType.NOT_REQUIRED) return true;
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return false;
        return type != NetworkType.UNMETERED || !cm.isActiveNetworkMetered();
    }

    private void cancel(Item item) {
        if (item.state.isFinished()) return;
        if (item.future != null) item.future.cancel(false);
        finish(item, WorkInfo.State.CANCELLED);
    }

    // Ends an item; a work appended after it starts on success and ends the same way otherwise.
    private void finish(Item item, WorkInfo.State state) {
        item.state = state;
        if (item.uniqueName != null) {
            List<Item> list = unfinishedByName.get(item.uniqueName);
            if (list != null) list.remove(item);
        }
        Item next = item.dependent;
        if (next != null && next.state == WorkInfo.State.BLOCKED) {
            if (state == WorkInfo.State.SUCCEEDED) {
                start(next, next.request.getWorkSpec().initialDelay);
            } else {
                finish(next, state);
            }
        }
        notifyAll();
    }

    private static final class Item {
        final WorkRequest request;
        final String uniqueName;
        volatile WorkInfo.State state = WorkInfo.State.ENQUEUED;
        int runAttemptCount;
        Item dependent;
        ScheduledFuture<?> future;

        Item(WorkRequest request, String uniqueName) {
            this.request = request;
            this.uniqueName = uniqueName;
        }

        WorkInfo info() {
            return new WorkInfo(request.getId(), state, request.getTags(), runAttemptCount);
        }
    }
}
