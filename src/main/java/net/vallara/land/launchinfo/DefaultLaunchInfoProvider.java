/*
 * Launch info provider that returns three fixed records built once in the constructor: first, last
 * and current launch, with launch counts 1, 2 and 3 and the same type, app version and OS version.
 * Each getter logs its own name and returns the same object every time, so a caller that changes a
 * field changes it for later callers too.
 */
package net.vallara.land.launchinfo;

import net.vallara.land.utils.Logger;

public class DefaultLaunchInfoProvider implements LaunchInfoProvider {


    LaunchInfo currentInfo;
    LaunchInfo lastInfo;
    LaunchInfo firstInfo;

    public DefaultLaunchInfoProvider() {

        currentInfo = new LaunchInfo();
        currentInfo.type = 1;
        currentInfo.appVersion = "1.0";
        currentInfo.launchCount = 3;
        currentInfo.osVersion = "7.0";

        lastInfo = new LaunchInfo();
        lastInfo.type = 1;
        lastInfo.appVersion = "1.0";
        lastInfo.launchCount = 2;
        lastInfo.osVersion = "7.0";

        firstInfo = new LaunchInfo();
        firstInfo.type = 1;
        firstInfo.appVersion = "1.0";
        firstInfo.launchCount = 1;
        firstInfo.osVersion = "7.0";

    }

    @Override
    public LaunchInfo getCurrentLaunchInfo() {
        Logger.debug("getCurrentLaunchInfo");
        return currentInfo;
    }

    @Override
    public LaunchInfo getLastLaunchInfo() {
        Logger.debug("getLastLaunchInfo");
        return lastInfo;
    }

    @Override
    public LaunchInfo getFirstLaunchInfo() {
        Logger.debug("getFirstLaunchInfo");
        return firstInfo;
    }
}
