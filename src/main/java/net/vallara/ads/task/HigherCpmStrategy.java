/*
 * Strategy that runs one round over all vendor groups, using one TaskGroup per group with that
 * group's concurrency, and ends the run when the round is done. Each non-empty load result goes
 * straight to the listener, while failures only set lastError through the base callback.
 */
package net.vallara.ads.task;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.loader.AcbPlacementConfig;

public class HigherCpmStrategy extends AdStrategy{

    private AcbPlacementConfig.PlacementRound roundConfig;

    public HigherCpmStrategy(AcbPlacementConfig.LoadConfig config, AcbPlacementConfig.PlacementRound roundConfig) {
        super(config,"AcbAdLoadHigherCPMStrategy");
        this.roundConfig = roundConfig;
        strategyType = "higherCPM";
    }

    /**
     * The new values take effect from the next round, because startLoadTasks reads config each
     * time.
     */
    public void updateConfig(AcbPlacementConfig.LoadConfig config, AcbPlacementConfig.PlacementRound roundConfig){
        this.config = config;
        this.roundConfig = roundConfig;
    }

    @Override
    public void onLoadFinish(LoadTaskWrapper task, List<AcbAd> ads, AdError2 err, LoadTaskWrapper.LoadCallback callback) {
        if (ads == null || ads.size() == 0){
            return;
        }
        AcbLog.info("AcbAdLoadHigherCPMStrategy", "SingleVendorLoadTask  onLoadFinish");
        AcbLog.debug("AcbAdLoadHigherCPMStrategy", "load Ad(" + task.getPlacement().getVendor() + ") : " + ads);
        onAdsLoaded(ads);
    }

    @Override
    protected boolean startLoadTasks(){
        vendors = config.getVendorGroups();
        dispatchers = new ArrayList<>();
        for (int i = 0; i < vendors.size(); i++) {
            dispatchers.add(new TaskGroup(vendors.get(i).getConcurrency()));
        }
        boolean added = false;
        // Every group is filled even when an earlier one adds nothing; the round runs if any group
        // got a task.
        for (int i = 0; i < vendors.size(); i++) {
            if (addTasks(context,i,vendors.get(i))) {
                added = true;
            }
        }
        return added;
    }

    @Override
    protected void onRoundFinished(){
        onLoadFinished(lastError);
    }
}
