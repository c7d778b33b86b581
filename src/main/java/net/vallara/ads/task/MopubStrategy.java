/*
 * Strategy that runs rounds over all vendor groups and, while roundConfig allows retries,
 * schedules another round after the retry interval. When a load fails with error code 22 for a
 * vendor whose name contains "mopub", it queues a fresh load task for that placement in
 * mopubDispatcher and listens for the MOPUB_INITIALIZESDK_FINISH broadcast. On that broadcast the
 * queued tasks are dispatched on the Handler created with the dispatcher. If the rounds end while
 * tasks are still queued, pendingReload holds back onLoadFinished until mopubDispatcher finishes.
 */
package net.vallara.ads.task;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.analytics.FirebaseEventLogger;
import net.vallara.ads.common.broadcast.LocalBroadcaster;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.common.util.EventData;
import net.vallara.ads.loader.AcbPlacementConfig;

public class MopubStrategy extends AdStrategy {

    /**
     * Created on the first matching code 22 failure and kept across runs; reload tasks wait here
     * until the broadcast dispatches them.
     */
    private TaskGroup mopubDispatcher;
    private AcbPlacementConfig.PlacementRound roundConfig;
    /**
     * True when retries are spent but reloads remain. It defers onLoadFinished to the
     * mopubDispatcher callback and lets canStart accept a new run while the state is RUNNING.
     */
    private boolean pendingReload = false;
    private Handler handler;

    public MopubStrategy(AcbPlacementConfig.LoadConfig config, AcbPlacementConfig.PlacementRound roundConfig) {
        super(config,"AcbAdLoadStrategy");
        this.roundConfig = roundConfig;
    }

    /**
     * The base constructor leaves strategyType unset, so reported events carry null until this is
     * called.
     */
    public void setStrategyType(String strategyType){
        this.strategyType = strategyType;
    }

    public void updateConfig(AcbPlacementConfig.LoadConfig config, AcbPlacementConfig.PlacementRound roundConfig){
        this.config = config;
        this.roundConfig = roundConfig;
    }

    @Override
    public void onLoadFinish(final LoadTaskWrapper task, final List<AcbAd> ads, final AdError2 err, final LoadTaskWrapper.LoadCallback callback) {
        if (ads != null && ads.size() != 0) {
            AcbLog.info("AcbAdLoadStrategy", "SingleVendorLoadTask  onLoadFinish");
            AcbLog.debug("AcbAdLoadStrategy", "load Ad(" + task.getPlacement().getVendor() + ") : " + ads);
            onAdsLoaded(ads);
        }

        // Errors are examined even when ads arrived in the same result.
        if (err != null) {
            handleMopubFailure(err,context,task);
        }

    }

    private void handleMopubFailure(AdError2 error, final Context context, final LoadTaskWrapper task) {
        if (22 == error.getCode()) {
            // Only matching vendors are retried, and only while the run is not stopped; other code
            // 22 failures just stay in lastError through the callback.
            if (task.getPlacement().getVendor().getName().toLowerCase(Locale.ENGLISH).contains("mopub") && !stopped) {
                AcbLog.debug("AcbAdLoadStrategy", "mopub initialize failed");
                // The Handler and the broadcast registration are set up once, together with the
                // dispatcher, and the Handler binds to the Looper of the thread that saw this
                // first failure.
                if (mopubDispatcher == null) {
                    mopubDispatcher = new TaskGroup(1);
                    handler = new Handler();
                    LocalBroadcaster.register("net.vallara.ads.adadapter.MOPUB_INITIALIZESDK_FINISH",mopubInitCallback);
                }
                // The new task for the same placement is only queued here; it starts when the
                // broadcast arrives.
                net.vallara.ads.task.LoadTaskWrapper loadTask = new LoadTaskWrapper(context, task.getPlacement());
                loadTask.setListener(new net.vallara.ads.task.LoadTaskWrapper.LoadCallback() {
                    @Override
                    public void onLoadResult(net.vallara.ads.task.LoadTaskWrapper task, List<AcbAd> ads, AdError2 err) {
                        if (ads == null || ads.size() == 0) {
                            AcbLog.debug("AcbAdLoadStrategy", "load Ad(" + task.getPlacement().getVendor() + ") fail : " + err);
                        }
                        // Reload results go back through onLoadFinish, so another code 22 queues
                        // yet another task for the same placement.
                        onLoadFinish(task, ads, err, this);
                        if (err != null) {
                            if (22 == err.getCode()) {
                                FirebaseEventLogger.logToFirebase("AcbAdLoadStrategy", "mopubDispatcher", task.getPlacement().getPlacementIds()[0]);
                            }
                            lastError = err;
                        }
                    }

                });
                mopubDispatcher.addTask(loadTask);
            }
        }
    }

    @Override
    protected boolean startLoadTasks(){
        pendingReload = false;
        vendors = config.getVendorGroups();
        dispatchers = new ArrayList<>();
        for (int i = 0; i < vendors.size(); i++) {
            dispatchers.add(new TaskGroup(vendors.get(i).getConcurrency()));
        }
        boolean added = false;
        for (int i = 0; i < vendors.size(); i++) {
            if (addTasks(context,i,vendors.get(i))) {
                added = true;
            }
        }
        return added;
    }

    @Override
    protected void onRoundFinished(){
        // A retry runs while fewer than retryCount retries have been made, and roundCount includes
        // the first round. Example: retryCount 2 allows rounds 1 to 3, since after round 3 the
        // check 2 > 2 fails.
        if (roundConfig != null  && roundConfig.getRetryCount() >  roundCount - 1 && !stopped) {
            scheduleRound((long) roundConfig.getRetryInterval());
        } else {
            // Unfinished reloads keep the run open in the RUNNING state, and the broadcast
            // callback ends it later.
            if (mopubDispatcher != null && mopubDispatcher.getUnfinishedCount() != 0){
                pendingReload = true;
            }else {
                onLoadFinished(lastError);
            }
        }
    }

    @Override
    protected boolean canStart(){
        // A RUNNING strategy that is only waiting for reloads can start again; start then resets
        // the run, and startLoadTasks clears pendingReload.
        return (getState() == State.IDLE) ||(getState() == State.RUNNING && pendingReload);
    }

    @Override
    public void cancelPending() {
        AcbLog.debug("AcbAdLoadStrategy", "cleanPendingTask");
        if (mopubDispatcher != null) {
            mopubDispatcher.cancel();
            LocalBroadcaster.unregister(mopubInitCallback);
        }
        super.cancelPending();
    }

    /**
     * Moves to the Handler's thread, then dispatches the queued reloads with no time limit unless
     * the run is stopped. When they finish and the run was waiting on them, the run ends with
     * lastError and pendingReload is cleared.
     */
    private net.vallara.ads.common.broadcast.BroadcastListener mopubInitCallback = new net.vallara.ads.common.broadcast.BroadcastListener() {
        @Override
        public void onReceive(final String action, EventData result) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AcbLog.debug("AcbAdLoadStrategy", action);
                        AcbLog.debug("AcbAdLoadStrategy", "mopub initialize success load again");
                        if (mopubDispatcher != null && !stopped) {
                            mopubDispatcher.dispatch(new TaskGroup.Callback() {
                                @Override
                                public void onFinished() {
                                    if (pendingReload) {
                                        onLoadFinished(lastError);
                                        pendingReload = false;
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    };
}
