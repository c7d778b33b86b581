package solitaire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tormerio.commons.config.ConfigStore;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import autopilot.server.ConfigServer;

/**
 * Starts the app as Android does (its Application, then the launcher activity through its
 * intent) and plays the JS engine's part: each bridge call in the file given (one per line,
 * "method arg...") is made on CCNativeAPIProxy, or "tap words" taps a text shown; its result,
 * the scripts the engine received and the screens it started are printed, then the screen's
 * visible views.
 *
 * mvn -q test-compile exec:java -Dexec.mainClass=solitaire.StartGame -Dexec.classpathScope=test -Dcalls=src/test/resources/bridge-calls.txt
 */
@RunWith(AppRunner.class)
public class StartGame {

    /**
     * Serves the Autopilot config and loopback answers for remote services, then runs this class's
     * test through JUnit. Exits with 1 on any failure.
     */
    public static void main(String[] args) throws Exception {
        // Makes Robolectric instrument the Android jars at run time instead of using
        // preinstrumented ones.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        HttpServer autopilot = ConfigServer.start(ConfigServer.SHIPPED);
        // the remote config the release config names
        HttpServer remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 8090), 0);
        // The file is read again on every request.
        remote.createContext("/config-remote.ya", exchange -> answer(exchange, Files.readAllBytes(Paths.get("src/main/assets/config-r.ya"))));
        // the ES event log and the city-info service the shipped config names
        remote.createContext("/log", exchange -> {
            System.out.println("  ES <- " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Every logged event gets the same success answer.
            answer(exchange, "{\"meta\":{\"code\":200}}\n".getBytes(StandardCharsets.UTF_8));
        });
        remote.createContext("/cityinfo", exchange -> {
            System.out.println("  city info <- " + exchange.getRequestURI().getQuery());
            // The answer is the same whatever the query asks.
            answer(exchange, "{\"city\":\"Lyon\",\"country\":\"France\",\"countryCode\":\"FR\",\"confidence\":80}".getBytes(StandardCharsets.UTF_8));
        });
        remote.start();
        // Running through JUnitCore gives the test its AppRunner environment, which a direct call
        // from main would lack.
        Result result = JUnitCore.runClasses(StartGame.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        autopilot.stop(0);
        remote.stop(0);
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        // The length is known up front, so the body is sent with a fixed Content-Length.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is taken from the intent, so a change to the manifest is followed.
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Launcher: " + screen.getClass().getName());
        // seen counts the scripts already printed, so each idle prints only the new ones.
        int seen = idle(0);

        // Lines run in file order. Blank lines are skipped.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "src/test/resources/bridge-calls.txt")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            if (line.startsWith("tap ")) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // A showing dialog takes the tap before the screen beneath it.
                View shown = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView();
                System.out.println("= " + tap(shown, line.substring(4).trim()));
            } else {
                System.out.println("= " + call(line.trim()));
            }
            seen = idle(seen);
            // Drains every activity the line started. Intents without a component are only
            // printed.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("  starts " + started.toUri(0));
                if (started.getComponent() != null) {
                    Activity opened = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
                    print(opened.getWindow().getDecorView(), "    ");
                }
            }
        }
        // the device gets a GPS fix
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.76);
        fix.setLongitude(4.84);
        shadowOf(location).simulateLocation(fix);
        // A real sleep gives other threads time to act on the fix before the looper is drained.
        Thread.sleep(1000);
        seen = idle(seen);
        System.out.println("Analytics services:");
        for (AppsFlyerLib.Event event : AppsFlyerLib.getInstance().getTrackedEvents()) {
            System.out.println("  AppsFlyer " + event.name + " " + event.values);
        }
        Tracker tracker = GoogleAnalytics.getInstance(app).getTracker(ConfigStore.optString("", "libCommons", "Analytics", "GoogleTrackId"));
        System.out.println("  Google Analytics " + (tracker == null ? "no tracker" : tracker.getHits()));
        System.out.println("Screen:");
        print(screen.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
    }

    /**
     * Finds the bridge method by name and hands it the line's words, the last one taking the rest
     * of the line, each turned into the parameter's type.
     */
    private static Object call(String line) throws Exception {
        // The first public method with this name wins. getMethods has no set order, so overloads
        // are not told apart.
        String name = line.split("\\s+", 2)[0];
        for (Method method : CCNativeAPIProxy.class.getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            // A limit of parameter count plus one keeps the rest of the line in the last word.
            // With one String parameter, "setName a b" passes "a b".
            String[] words = line.split("\\s+", types.length + 1);
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Missing words become "". An int or float parameter then throws
                // NumberFormatException.
                String word = i + 1 < words.length ? words[i + 1] : "";
                args[i] = types[i] == int.class ? Integer.valueOf(word)
                        : types[i] == float.class ? Float.valueOf(word)
                        : types[i] == boolean.class ? Boolean.valueOf(word)
                        : word;
            }
            // Invoked with no receiver, so only static bridge methods can be called. Their
            // exceptions arrive wrapped and fail the test.
            return method.invoke(null, args);
        }
        return "no such bridge method";
    }

    /**
     * Taps the first visible text that holds the words given ("tap privacy policy"); a link in
     * that text takes the tap.
     */
    private static boolean tap(View view, String words) {
        // A hidden view and everything below it are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(words)) {
            CharSequence text = ((TextView) view).getText();
            // Only the first link in the text is clicked, even when the words lie in another.
            ClickableSpan[] links = text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class) : new ClickableSpan[0];
            if (links.length > 0) {
                links[0].onClick(view);
            } else {
                view.performClick();
            }
            return true;
        }
        // The search runs depth-first in child order, and the first match takes the tap.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tap(((ViewGroup) view).getChildAt(i), words)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets the main thread run what was posted, then prints the scripts the engine received since
     * the last look.
     */
    private static int idle(int seen) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> received = Cocos2dxJavascriptJavaBridge.received();
        // received() is taken to only grow, so the entries from seen onward are the new ones.
        for (String script : received.subList(seen, received.size())) {
            System.out.println("  JS <- " + script);
        }
        return received.size();
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are left out together with their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof WebView) {
            line.append(" <").append(shadowOf((WebView) view).getLastLoadedUrl()).append('>');
        }
        if (view.getContentDescription() != null) {
            line.append(" [").append(view.getContentDescription()).append(']');
        }
        if (view.getBackground() instanceof ColorDrawable) {
            // Prints the colour as eight hex digits, alpha included, so opaque black shows as
            // #ff000000.
            line.append(String.format(" #%08x", ((ColorDrawable) view.getBackground()).getColor()));
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
