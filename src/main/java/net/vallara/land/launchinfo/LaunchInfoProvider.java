/*
 * Supplies launch records for the current, the previous and the first app launch.
 */
package net.vallara.land.launchinfo;

public interface LaunchInfoProvider {

    LaunchInfo getCurrentLaunchInfo();

    LaunchInfo getLastLaunchInfo();

    LaunchInfo getFirstLaunchInfo();

}
