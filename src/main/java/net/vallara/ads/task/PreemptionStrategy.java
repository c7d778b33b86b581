/*
 * Strategy that loads the placements of all vendor groups through one TaskGroup that runs one task
 * at a time with no time limit, and repeats rounds at a fixed interval. The first result with ads
 * cancels the rest of that round. The run ends once the top CPM of loaded ads reaches the best
 * first-placement CPM of the vendor groups, or after the configured maximum number of rounds. A
 * start with a non-negative floor waits startDelay seconds before the first round.
 */
package net.vallara.ads.task;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.analytics.FirebaseEventLogger;
import net.vallara.ads.common.util.AcbContext;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.loader.AcbPlacementConfig;

public class PreemptionStrategy extends AdStrategy {

    private AcbPlacementConfig.PlacementPreemption preemptionConfig;
    private boolean preempted = false;

    public PreemptionStrategy(AcbPlacementConfig.LoadConfig config, AcbPlacementConfig.PlacementPreemption preemptionConfig) {
        super(config,"AcbAdPreemptionStrategy");
        context = AcbContext.getApplication();
        this.preemptionConfig = preemptionConfig;
        strategyType = "preemption";
    }

    /**
     * Returns the highest CPM among ads, or 0 for a null or empty list.
     */
    private float maxCpm(List<AcbAd> ads){
        if (ads == null){
            return 0;
        }
        float result = 0;
        for (AcbAd ad : ads){
            result = Math.max(ad.getCpm(), result);
        }
        return result;
    }

    /**
     * Returns the highest CPM over the first placement of each vendor group, or 0 when there are
     * none; later placements are not compared.
     */
    private float maxVendorCpm() {
        float result = 0;
        if(vendors != null) {
            for (AcbPlacementConfig.VendorGroup vendor : vendors) {
                if (vendor.getPlacements().size() > 0) {
                    AdPlacement adPlacement = vendor.getPlacements().get(0);
                    result = Math.max(adPlacement.getCpm(), result);
                }
            }
        }
        return result;
    }

    @Override
    protected long getDelay(int index){
        return -1L;
    }

    public void updateConfig(AcbPlacementConfig.LoadConfig config,AcbPlacementConfig.PlacementPreemption preemptionConfig){
        this.config = config;
        this.preemptionConfig = preemptionConfig;
    }

    @Override
    public void onLoadFinish(final LoadTaskWrapper task, final List<AcbAd> ads, final AdError2 err, final LoadTaskWrapper.LoadCallback callback) {
        if (ads == null || ads.size() == 0) {
            return;
        }

        AcbLog.info("AcbAdPreemptionStrategy", "SingleVendorLoadTask  onLoadFinish");
        AcbLog.debug("AcbAdPreemptionStrategy", "load Ad(" + task.getPlacement().getVendor() + ") : " + ads);
        onAdsLoaded(ads);
        // stop the rest preemption vendor tasks once one vendor has ads loaded.
        dispatchers.get(0).cancel();
        // Example: ads at 2.5 against a best vendor CPM of 3.0 leave preempted false, so another
        // round may follow.
        preempted = maxCpm(ads) >= maxVendorCpm();
    }

    @Override
    protected boolean startLoadTasks() {
        FirebaseEventLogger.logToFirebase("AcbAdPreemption", "preemptionStartRound", config.getName());
        vendors = config.getVendorGroups();
        dispatchers = new ArrayList<>();
        dispatchers.add(new TaskGroup(1));

        preempted = false;
        boolean added = false;
        for (int i = 0; i < vendors.size(); i++) {
            // Every group goes into dispatcher 0, so bids insert with index 0 and insertBidder
            // appends a new group behind it, which dispatchAt then runs.
            if (addTasks(context, 0, vendors.get(i))) {
                added = true;
            }
        }
        return added;
    }

    @Override
    protected void onRoundFinished() {
        AcbLog.debug("AcbAdPreemptionStrategy", "handleRoundFinished");
        // Example: with maxRounds 3 and interval 2, the run ends after round 3, and rounds 2 and 3
        // each start 2000 ms after the previous round finished.
        if (preempted || roundCount >=preemptionConfig.getMaxRounds()) {
            onLoadFinished(lastError);
        } else {
            scheduleRound((long) (preemptionConfig.getInterval() * 1000));
        }
    }

    @Override
    protected long getRoundDelay(){
        return preemptionConfig.getStartDelay() * 1000;
    }
}
