package net.vallara.uniform.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.tormerio.app.framework.FrameworkConfig;

import net.vallara.autopilot.core.LocalStore;
import net.vallara.hyperdata.HyperDataStore;
import net.vallara.uniform.HSApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import solitaire.AppRunner;

@RunWith(AppRunner.class)
@Config(application = HSApplication.class)
public class AppIdentityTest {

    @Test
    public void installationIdStandsForTheMissingAdvertisingId() throws Exception {
        Context app = HSApplication.getContext();
        // The test app reports version code 1 and version name 1.0.
        assertEquals(1, VersionInfo.getVersionCode(app));
        assertEquals("1.0", VersionInfo.getVersionName(app));

        String id = AppBasicInfo.getInstallationId();
        // The AppBasicInfo file in the files dir holds the id on its first line and the install
        // time on its second, split by CRLF.
        String[] lines = new String(Files.readAllBytes(new File(app.getFilesDir(), "AppBasicInfo").toPath())).split("\r\n");
        assertEquals(id, lines[0]);
        assertEquals(AppBasicInfo.getInstallTime(), Long.parseLong(lines[1]));
        assertTrue(AppBasicInfo.getInstallTime() <= System.currentTimeMillis());
        assertEquals(AppBasicInfo.getTestUserToken(), FrameworkConfig.getInstance().getUserToken());
        assertTrue(FrameworkConfig.getInstance().getUserToken() < 1000);

        // The sandbox has no advertising id and returns an empty string, so the unique id falls
        // back to the installation id.
        assertEquals("", AdvertisingIdHelper.fetchAdvertisingId(app));
        assertEquals(id, AdvertisingIdHelper.getUniqueId(app));
        // The unique id is also kept under this key in the framework_application store.
        assertEquals(id, HyperDataStore.getStore("framework_application").getString("hs.app.application.uniqueId", null));
        // A caller that only wants the id fetched may pass no callback, once the id is known too.
        AdvertisingIdHelper.fetchUniqueIdAsync(app, null);

        // Autopilot is told the same id as its customer user id.
        for (int i = 0; i < 1500 && !id.equals(LocalStore.loadCustomerUserId(app)); i++) {
            // This polls for up to 30 s while idling the main looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(id, LocalStore.loadCustomerUserId(app));
    }
}
