package solitaire;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

/** Runs each test in a sandbox of its own, as the app runs in a fresh process on each start. */
public class AppRunner extends RobolectricTestRunner {
    /**
     * The counter goes up once per test method, so every name is distinct.
     */
    private static int processes;

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // A distinct, never-loaded class name per method makes each configuration differ, so no
        // sandbox is reused. Each test then starts with fresh statics and preferences.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("process." + processes++)
                .build();
    }

    /**
     * The app from the manifest starts as Android starts it: its content providers are created
     * before the application's onCreate.
     */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        if (startsManifestApplication(method)) {
            Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
            // The test environment is reached by reflection, since the method is not on the
            // declared type.
            environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        }
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    private static boolean startsManifestApplication(FrameworkMethod method) {
        // The method's Config is checked first, then the class's. Either one naming an application
        // turns provider installation off.
        for (Config config : new Config[]{method.getAnnotation(Config.class), method.getDeclaringClass().getAnnotation(Config.class)}) {
            if (config != null && config.application() != Config.DEFAULT_APPLICATION) {
                return false;
            }
        }
        return true;
    }
}
