package net.vallara.ads.expressad.remoteui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.vallara.ads.common.download.TaskPool;
import net.vallara.ads.common.util.AdError2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import solitaire.AppRunner;

@RunWith(AppRunner.class)
@Config(application = Application.class)
public class ThemeDownloadTest {

    @Test
    public void themeZipIsDownloadedAndUnpacked() throws Exception {
        HttpServer server = ThemeServer.serve("{\"widget\": \"LinearLayout\"}");
        try {
            String url = ThemeServer.url(server);
            File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "theme");
            // One-element array so the anonymous listener can write to it; null means no callback
            // yet, and the "failed " prefix puts the error into the assertion message.
            final String[] result = new String[1];
            ThemeDownloadTask task = new ThemeDownloadTask(url, dir.getPath());
            task.setTag("Banner0");
            task.setListener(new ThemeDownloadTask.DownloadListener() {
                @Override
                public void onDownloadFinished(ThemeDownloadTask task, String localPath) {
                    result[0] = localPath;
                }

                @Override
                public void onDownloadFailed(ThemeDownloadTask task, AdError2 error) {
                    result[0] = "failed " + error;
                }
            });
            TaskPool pool = new TaskPool(1);
            pool.addTask(task);
            // Tasks are found by the tag set above; the pool holds this one while it runs.
            assertEquals(1, pool.getTasks("Banner0").size());

            // Waits up to 600 × 50 ms = 30 s, idling the main looper so callbacks posted there are
            // delivered.
            for (int i = 0; i < 600 && result[0] == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }

            assertNotNull(result[0]);
            // The path reported is the target directory itself, and the zip's root.json is
            // unpacked directly into it.
            assertEquals(dir.getPath(), result[0]);
            assertTrue(new String(Files.readAllBytes(new File(dir, "root.json").toPath()), StandardCharsets.UTF_8).contains("LinearLayout"));
            // A finished task is dropped from the pool.
            assertTrue(pool.getTasks("Banner0").isEmpty());
        } finally {
            server.stop(0);
        }
    }
}
