package net.vallara.hyperdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import net.vallara.hyperdata.HyperDataStore.ProcessMode;
import net.vallara.hyperdata.store.mmkv.MMKVMemoryStorage;
import net.vallara.hyperdata.store.mmkv.MMKVStorage;
import net.vallara.hyperdata.support.NamedLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import solitaire.AppRunner;

@RunWith(AppRunner.class)
@Config(application = Application.class)
public class HyperDataStoreTest {

    /**
     * Each test expects the store to be uninitialised at this point: getStore returns null before
     * init.
     */
    private static void init(ProcessMode mode) {
        assertNull(HyperDataStore.getStore("before_init"));
        HyperDataStore.init(RuntimeEnvironment.getApplication(), mode);
    }

    private static void storesKeepValues() {
        HyperDataStore.getStore("prefs").putString("name", "ann");
        HyperDataStore.getStore("prefs").putInt("count", 3);
        KeyValueStore store = HyperDataStore.getStore("prefs");
        assertEquals("ann", store.getString("name", null));
        assertEquals(3, store.getInt("count", 0));
        store.remove("name");
        assertFalse(store.contains("name"));
        // Store names are separate, so a key missing from "other" gives the default.
        assertEquals(0, HyperDataStore.getStore("other").getInt("count", 0));

        HyperDataStore.getMemoryStore().putMap("map", Collections.singletonMap("a", "b"));
        HyperDataStore.getMemoryStore().putBoolean("flag", true);
        assertEquals("b", HyperDataStore.getMemoryStore().getMap("map").get("a"));
        assertTrue(HyperDataStore.getMemoryStore().getBoolean("flag", false));
    }

    private static Map<String, String> postAndReceive() throws Exception {
        CompletableFuture<Map<String, String>> received = new CompletableFuture<>();
        // The future completes on whichever thread delivers the event; the main looper is idled in
        // case delivery is posted there, and the wait is bounded at 30 s.
        HyperDataStore.getEventHub().subscribe("topic", (name, data) -> received.complete(data));
        HyperDataStore.getEventHub().post("topic", Collections.singletonMap("state", "1"));
        shadowOf(Looper.getMainLooper()).idle();
        return received.get(30, TimeUnit.SECONDS);
    }

    @Test
    public void singleProcessModeStoresAndPostsEvents() throws Exception {
        init(ProcessMode.SINGLE_PROCESS);
        storesKeepValues();
        assertEquals("1", postAndReceive().get("state"));
    }

    @Test
    public void multiProcessModeStoresAndBroadcastsEvents() throws Exception {
        init(ProcessMode.MULTI_PROCESS);
        storesKeepValues();
        assertEquals("1", postAndReceive().get("state"));
    }

    @Test
    public void initWaitsForStorageSetUpUnderWayOnAnotherThread() throws Exception {
        Thread caller = Thread.currentThread();
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch tried = new CountDownLatch(1);
        // Holds the other thread's set-up until this one waits for it, or has gone on without it.
        Context slow = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getFilesDir() {
                started.countDown();
                // Spins in 1 ms parks until the caller is BLOCKED on a monitor, which is how init
                // is expected to wait, or until tried is released.
                while (caller.getState() != Thread.State.BLOCKED && tried.getCount() > 0) {
                    LockSupport.parkNanos(1_000_000);
                }
                return super.getFilesDir();
            }
        };
        Thread other = new Thread(() -> MMKVStorage.initialize(slow));
        other.start();
        assertTrue(started.await(30, TimeUnit.SECONDS));
        try {
            init(ProcessMode.SINGLE_PROCESS);
            HyperDataStore.getStore("prefs").putInt("count", 3);
        } finally {
            // Released in finally so the other thread stops spinning even if init throws.
            tried.countDown();
            other.join();
        }
        assertEquals(3, HyperDataStore.getStore("prefs").getInt("count", 0));
    }

    @Test
    public void memoryStoreWriteTooLargeForItsBlockReachesErrorListeners() {
        init(ProcessMode.SINGLE_PROCESS);
        List<Exception> errors = new ArrayList<>();
        MMKVMemoryStorage.addErrorListener(errors::add);
        // A failed write reaches the error listeners rather than being thrown; exactly one error
        // is expected.
        HyperDataStore.getMemoryStore().putMap("big", Collections.singletonMap("a", "x".repeat(1024 * 1024)));
        assertEquals(1, errors.size());
    }

    @Test
    public void secondInitIsRefused() {
        init(ProcessMode.SINGLE_PROCESS);
        try {
            // A second init is refused with IllegalStateException, even with the same mode.
            HyperDataStore.init(RuntimeEnvironment.getApplication(), ProcessMode.SINGLE_PROCESS);
            throw new AssertionError("a second init must throw");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void structureUpsertRefusesLiveRowsAndOverwritesExpiredOnes() throws Exception {
        init(ProcessMode.SINGLE_PROCESS);
        // A lock held for 60_000 cannot be taken again until it is released.
        NamedLock held = new NamedLock("held", 60_000);
        assertTrue(held.acquire());
        assertFalse(held.acquire());
        held.release();
        assertTrue(held.acquire());

        // With 0, the hold expires at once; after a short sleep, acquire succeeds without a
        // release.
        NamedLock expiring = new NamedLock("expiring", 0);
        assertTrue(expiring.acquire());
        Thread.sleep(5);
        assertTrue(expiring.acquire());
    }
}
