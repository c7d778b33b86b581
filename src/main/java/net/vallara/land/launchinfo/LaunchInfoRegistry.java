package net.vallara.land.launchinfo;

/**
 * Answers the launch records from the provider set by the application; until then from the
 * default one.
 */
public class LaunchInfoRegistry {
    /**
     * Created when the class loads; there is one registry per process.
     */
    private static final LaunchInfoRegistry instance = new LaunchInfoRegistry();

    private LaunchInfoProvider provider = new DefaultLaunchInfoProvider();

    public static LaunchInfoRegistry getInstance() {
        return instance;
    }

    /**
     * A null provider makes every later getter throw a NullPointerException.
     */
    public void setProvider(LaunchInfoProvider provider) {
        this.provider = provider;
    }

    public LaunchInfo getCurrentLaunchInfo() {
        return provider.getCurrentLaunchInfo();
    }

    public LaunchInfo getLastLaunchInfo() {
        return provider.getLastLaunchInfo();
    }

    public LaunchInfo getFirstLaunchInfo() {
        return provider.getFirstLaunchInfo();
    }
}
