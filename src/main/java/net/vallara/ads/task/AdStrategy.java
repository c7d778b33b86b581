/*
 * Base of the ad loading strategies: a run starts with a CPM floor, is split into rounds, and each
 * round loads vendor placements through a list of TaskGroup dispatchers that run one after
 * another. Subclasses build the dispatchers in startLoadTasks, react to each vendor result in
 * onLoadFinish, and decide in onRoundFinished whether to run another round or end the run. Control
 * goes from start to scheduleRound and startRound, then dispatchAt walks the groups in order, and
 * after the last one checkFinish either finishes the round or ends the run. Bid tasks that return
 * an adapter add a load task to the running dispatchers through insertBidder. The state, the
 * stopped flag, lastError and delayTimer are shared by all these callbacks, and setPlacement must
 * be called before start, because start and onLoadFinished read the placement name.
 */
package net.vallara.ads.task;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AdErrorFactory;
import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.base.AdVendorAdapter;
import net.vallara.ads.base.AdBidder;
import net.vallara.ads.base.VendorUtils;
import net.vallara.ads.base.analytics.AdsEventReporter;
import net.vallara.ads.base.analytics.FirebaseEventLogger;
import net.vallara.ads.common.util.AcbContext;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.loader.AcbPlacementConfig;

public abstract class AdStrategy {
    public enum State {
        RUNNING,
        IDLE,
        DESTROYED
    }

    /**
     * The most recent error from any load or bid callback. It is cleared only by start and is
     * handed to onLoadFinished when the run ends, so a later success does not erase an earlier
     * error.
     */
    protected net.vallara.ads.common.util.AdError2 lastError;
    /**
     * Timer for a round that is waiting to start; it is non-null only during that wait and is
     * cancelled by start and stopLoad.
     */
    protected net.vallara.ads.common.timer.CountdownTimer delayTimer;

    /**
     * Receives each batch of loaded ads as it arrives, then the outcome of the run; the error
     * passed to onLoadFinished may be null.
     */
    public interface Listener {
        void onAdsLoaded(AdStrategy s, List<AcbAd> adList);

        void onLoadFinished(AdStrategy s, AdError2 adError);
    }

    private Listener listener;
    protected AcbPlacementConfig placement;
    protected List<AcbPlacementConfig.VendorGroup> vendors;
    protected Context context;
    protected AcbPlacementConfig.LoadConfig config;
    /**
     * Counts the rounds of the current run. start resets it to 0 and startRound raises it before
     * tasks are built, so subclasses read 1 during the first round.
     */
    protected int roundCount;
    /**
     * Run start time in milliseconds, or -1 when no run is being timed. onLoadFinished reports the
     * outcome only while it is set.
     */
    protected long startTime = -1;
    /**
     * Task groups for the current round, run in list order. Each subclass's startLoadTasks
     * rebuilds the list every round.
     */
    protected List<TaskGroup> dispatchers;
    /**
     * addTasks skips placements whose CPM is at or below this floor. A negative floor also makes
     * start begin the first round at once.
     */
    protected float cpmFloor;
    protected State state;
    /**
     * True outside a run and after stopLoad. Callbacks check it to drop late bids, and checkFinish
     * uses it to end the run rather than finish the round.
     */
    protected boolean stopped;
    protected String strategyType;
    /**
     * Set by onAdsLoaded; it decides whether onLoadFinished reports the run as success or failure.
     */
    protected boolean adFound = false;
    private String tag = "AcbAdStrategy";

    /**
     * A new strategy begins IDLE and stopped. The placement must be set before start is called.
     */
    protected AdStrategy(AcbPlacementConfig.LoadConfig config, String tag) {
        this.tag = tag;
        context = AcbContext.getApplication();
        this.config = config;
        this.state = State.IDLE;
        this.stopped = true;
    }

    /**
     * Builds the callback for one load task. The callback logs empty results, forwards every
     * result to the subclass's onLoadFinish, and only afterwards records a non-null error as
     * lastError.
     */
    private net.vallara.ads.task.LoadTaskWrapper.LoadCallback createLoadListener() {
        return new net.vallara.ads.task.LoadTaskWrapper.LoadCallback() {
            @Override
            public void onLoadResult(net.vallara.ads.task.LoadTaskWrapper task, List<AcbAd> ads, AdError2 err) {
                if (ads == null || ads.size() == 0) {
                    AcbLog.debug(tag, "load Ad(" + task.getPlacement().getVendor() + ") fail : " + err);
                }
                // Preemption runs also log each finished vendor load to Firebase under the config
                // name and the vendor.
                if ("preemption".equals(strategyType)) {
                    FirebaseEventLogger.logToFirebase("AcbAdPreemption", "preemptionloadfinish", config.getName() + "$" + task.getPlacement().getVendor());
                }
                onLoadFinish(task, ads, err, this);
                if (err != null) {
                    lastError = err;
                }
            }
        };
    }

    protected abstract void onLoadFinish(net.vallara.ads.task.LoadTaskWrapper task, List<AcbAd> ads, AdError2 err, net.vallara.ads.task.LoadTaskWrapper.LoadCallback callback);

    protected abstract boolean startLoadTasks();

    /**
     * Returns the configured value for group index, or -1 when the index is out of range.
     * dispatchAt passes it to TaskGroup.scheduleDispatch, where it acts as the group's time limit,
     * and -1 means no limit.
     */
    protected long getDelay(int index) {
        long delay = -1l;

        if (index < vendors.size() && index >= 0) {
            delay = vendors.get(index).getDelay();
        }
        return delay;
    }

    /**
     * Starts a run only when canStart allows it; otherwise the call only records the new floor. A
     * DESTROYED strategy ignores the call.
     */
    public void start(float floor) {
        if (getState() == State.DESTROYED) {
            return;
        }
        if (canStart()) {
            state = State.RUNNING;

            Map<String, String> properties = new HashMap<>();
            properties.put("placement_name", placement.getPlacementName());
            properties.put("strategy_type", strategyType);
            AdsEventReporter.reportRepeatedly("strategy_start", properties, 1);

            // A round from an earlier run may still be waiting. Cancelling it first keeps
            // scheduleRound's rule that no timer is pending.
            if (delayTimer != null) {
                delayTimer.cancel();
                delayTimer = null;
            }

            startTime = System.currentTimeMillis();
            adFound = false;
            cpmFloor = floor;
            lastError = null;
            roundCount = 0;
            stopped = false;

            // A negative floor, as passed by startNow, starts the first round at once. Any other
            // floor waits getRoundDelay milliseconds, which is 0 unless a subclass overrides it.
            if (cpmFloor < 0) {
                startRound();
            } else {
                scheduleRound(getRoundDelay());
            }

        } else {
            cpmFloor = floor;
        }
    }

    /**
     * Adds a load task for a bidder that returned an adapter, placing it by bid price among the
     * groups after index so that higher-priced tasks still run first. When index is the last
     * group, the task goes into a new single-task group at the end. Example: a bid of 2.0 into a
     * later group priced 3.0, 1.5, 1.0 qualifies because 1.0 is not above 2.0, and the group
     * becomes 3.0, bid, 1.5, 1.0.
     */
    protected void insertBidder(final int index, AdVendorAdapter vendor, net.vallara.ads.task.LoadTaskWrapper.LoadCallback callback) {
        boolean shouldInsertAtEnd = index == dispatchers.size() - 1;
        net.vallara.ads.task.LoadTaskWrapper task = new net.vallara.ads.task.LoadTaskWrapper(vendor);
        task.setListener(callback);
        if (shouldInsertAtEnd) {
            TaskGroup lastGroup = new TaskGroup(1);
            lastGroup.addTask(task);
            dispatchers.add(lastGroup);
        } else {
            // The bid task goes into the first later group whose last task is not priced above the bid,
            // in front of the first task of that group priced at or below the bid.
            for (int i = index + 1; i < dispatchers.size(); i++) {
                TaskGroup group = dispatchers.get(i);
                List<net.vallara.ads.common.task.AcbTask> tasks = group.getTasks();
                int lastIndex = tasks.size() - 1;
                net.vallara.ads.common.task.AcbTask lastTask = (lastIndex >= 0) ? tasks.get(lastIndex) : null;

                boolean insertHere = true;
                // The last group takes the bid whatever its prices, so the loop always places the
                // task.
                boolean shouldInsertAtLastGroup = i == dispatchers.size() - 1;
                if (!shouldInsertAtLastGroup && lastTask != null) {
                    try {
                        net.vallara.ads.task.LoadTaskWrapper lt = (net.vallara.ads.task.LoadTaskWrapper) lastTask;
                        float bidPrice = (float) ((AdBidder) vendor).getBidPrice();
                        // The group qualifies when its last task pays no more than the bid.
                        insertHere = lt.getPrice() <= bidPrice;
                    } catch (ClassCastException e) {
                        insertHere = false;
                        try {
                            CrashlyticsCore.getInstance().logException(e);
                        } catch (Throwable ignored) {
                        }
                        if (AcbLog.isDebugging()) {
                            throw new AssertionError("check ad config: the last ID of group #" + i + " is NOT expected to be a bidder ID");
                        }
                    }
                }

                if (insertHere) {
                    AcbLog.v(tag, "insert into dispatcher index " + i + ", " + tasks.size() + " tasks waiting behind.");
                    // The group is emptied and then refilled from tasks in the new order.
                    group.removeAllTasks();

                    // insertIndex stops at the first task priced at or below the bid. Tasks that
                    // cannot be priced are passed over, so a group with no such task gets the bid
                    // task at its end.
                    int insertIndex = 0;
                    for (int j = 0; j < tasks.size(); j++) {
                        net.vallara.ads.common.task.AcbTask tmp = tasks.get(j);
                        try {
                            net.vallara.ads.task.LoadTaskWrapper lw = (net.vallara.ads.task.LoadTaskWrapper) tmp;
                            float bidPrice = (float) ((AdBidder) vendor).getBidPrice();
                            if (lw.getPrice() <= bidPrice) {
                                break;
                            }
                        } catch (ClassCastException e) {
                            try {
                                CrashlyticsCore.getInstance().logException(e);
                            } catch (Throwable ignored) {
                            }
                            if (AcbLog.isDebugging()) {
                                throw new AssertionError("check ad config: ID #" + j + " of group #" + i + " is NOT expected to be a bidder ID");
                            }
                        }
                        insertIndex++;
                    }
                    tasks.add(insertIndex, task);

                    for (net.vallara.ads.common.task.AcbTask tmp : tasks) {
                        group.addTask(tmp);
                    }

                    break;
                }
            }
        }
    }

    /**
     * Starts the next round after delay milliseconds on a CountdownTimer, or at once when delay is
     * 0 or less. Only one round may be waiting: debug builds assert this, and other builds cancel
     * the old timer.
     */
    protected void scheduleRound(long delay) {
        if (delayTimer != null) {
            if (AcbLog.isDebugging()) {
                throw new AssertionError("DelayStartRoundTimer should be null in delayStartPreemptionRound");
            }
            delayTimer.cancel();
        }

        if (delay > 0) {
            delayTimer = new net.vallara.ads.common.timer.CountdownTimer();
            delayTimer.start(new Runnable() {
                @Override
                public void run() {
                    // The field is cleared before startRound, so a scheduleRound made from within
                    // that round finds no pending timer.
                    delayTimer = null;
                    startRound();
                }
            },delay);
        }else{
            startRound();
        }
    }

    /**
     * Each call passes one batch to the listener, so a single run can report several batches
     * before onLoadFinished.
     */
    protected void onAdsLoaded(List<AcbAd> ads) {
        adFound = true;
        if (listener != null) {
            listener.onAdsLoaded(this, ads);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setPlacement(AcbPlacementConfig placement) {
        this.placement = placement;
    }

    /**
     * Ends the run: marks it stopped and IDLE, logs the outcome once, and then reports through
     * the listener's onLoadFinished, even when ads were delivered earlier.
     */
    protected void onLoadFinished(AdError2 error) {
        AcbLog.debug(tag, "onAdLoadFinished : " + (error == null ? null : error.getMessage()));
        stopped = true;
        state = State.IDLE;
        //log success or failed
        if (startTime != -1l) {
            // This local shadows the tag field: the debug log above uses the field, while the
            // event name is chosen here.
            String tag = "";
            Map<String,String> properties;
            if (adFound) {
                tag = "strategy_success";
                properties = new HashMap<>();
                properties.put("placement_name", placement.getPlacementName());
                properties.put("elapsed_time", AdsEventReporter.formatDurationRange(System.currentTimeMillis() - startTime));
                properties.put("strategy_type", strategyType);
            } else {
                tag = "strategy_failed";
                properties = new HashMap<>();
                properties.put("placement_name", placement.getPlacementName());
                properties.put("elapsed_time", AdsEventReporter.formatDurationRange(System.currentTimeMillis() - startTime));
                // A failure reason is added only when the error has a non-empty message.
                if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                    properties.put("reason", AdErrorFactory.getReason(error));
                }
                properties.put("strategy_type", strategyType);
            }
            AdsEventReporter.reportRepeatedly(tag, properties, 1);
            // Resetting startTime makes a second onLoadFinished in the same run skip reporting,
            // but it still notifies the listener.
            startTime = -1l;
        }
        if (listener != null) {
            listener.onLoadFinished(this, error);
        }
    }

    /**
     * Fills dispatcher oidx with one task for each request of each placement in the vendor group,
     * in placement order, and returns whether any task was added. Bidder vendors get a
     * BidTaskWrapper, and other vendors get a LoadTaskWrapper wired to createLoadListener.
     */
    protected synchronized boolean addTasks(final Context context, int oidx, AcbPlacementConfig.VendorGroup vendor) {
        boolean added = false;
        final TaskGroup group = dispatchers.get(oidx);
        for (AdPlacement adPlace : vendor.getPlacements()) {
            int requestCount = adPlace.getRequestCount();
            for (int iidx = 0; iidx < requestCount; iidx++) {
                AcbLog.log("[" + tag + ":addtask] add vendor whose CPM is greater than  " + cpmFloor + ": " + adPlace.getDescription());
                // The break drops only this placement's remaining requests; later placements are
                // still checked against the floor. Example: with a floor of 1.0, a placement with
                // CPM 1.0 adds nothing.
                if (adPlace.getCpm() <= cpmFloor) { // the floor of CPM, not add into the queue
                    break;
                }
                net.vallara.ads.common.task.AcbTask task = null;
                if (VendorUtils.isBidder(adPlace.getVendor())) {
                    net.vallara.ads.task.BidTaskWrapper bidTask = new BidTaskWrapper(context, adPlace);
                    task = bidTask;
                    // index is captured so the inserted load task lands after the group the bid
                    // ran in.
                    final int index = oidx;
                    bidTask.setListener(new net.vallara.ads.task.BidTaskWrapper.BidCallback() {
                        @Override
                        public void onBidResult(net.vallara.ads.task.BidTaskWrapper task, AdError2 error, AdVendorAdapter adapter) {
                            // A bid result that arrives after stopLoad, or after the run has
                            // ended, is dropped.
                            if (stopped) {
                                return;
                            }
                            if (adapter != null) {
                                insertBidder(index, adapter, createLoadListener());
                            } else {
                                AcbLog.debug(tag, "load Ad(" + task.getPlacement().getVendor() + ") fail : " + error);
                            }
                            if (error != null) {
                                lastError = error;
                            }
                        }
                    });
                } else {
                    net.vallara.ads.task.LoadTaskWrapper loadTask = new LoadTaskWrapper(context, adPlace);
                    task = loadTask;
                    loadTask.setListener(createLoadListener());
                }
                group.addTask(task);
                added = true;
            }
        }

        return added;
    }

    protected abstract void onRoundFinished();

    /**
     * Runs group index under its time limit and, when it finishes, moves to the next group; after
     * the last group, checkFinish closes the round. The size is read inside the callback, so
     * groups that insertBidder appends during the round still run.
     */
    protected void dispatchAt(final int index) {
        long delay = getDelay(index);
        dispatchers.get(index).scheduleDispatch(delay, new TaskGroup.Callback() {
            @Override
            public void onFinished() {
                AcbLog.info(tag, "onDispacherFinished" + "   " + index + "   dispatcherList size   " + dispatchers.size());
                if (index + 1 < dispatchers.size()) {
                    dispatchAt(index + 1);
                } else {
                    checkFinish();
                }
            }
        });
    }

    /**
     * Only an IDLE strategy may start a new run; subclasses widen this.
     */
    protected boolean canStart() {
        return getState() == State.IDLE;
    }

    /**
     * Cancels each non-empty group and sends a single strategy_cancel event, for the first
     * non-empty group whose first task has a placement. The state returns to IDLE only when no
     * group has unfinished tasks afterwards; when there are no dispatchers at all it returns to
     * IDLE directly.
     */
    public void cancelPending() {
        AcbLog.debug(tag, "cleanPendingTask");
        if (dispatchers != null) {
            boolean isEmpty = true;
            boolean sendCancelEvent = true;
            for (int i = 0; i < dispatchers.size(); i++) {
                List<net.vallara.ads.common.task.AcbTask> tasks = dispatchers.get(i).getTasks();
                if (!tasks.isEmpty()) {
                    if (sendCancelEvent) {
                        net.vallara.ads.common.task.AcbTask task = tasks.get(0);
                        AdPlacement adPlacement = null;
                        if (task instanceof net.vallara.ads.task.LoadTaskWrapper) {
                            adPlacement = ((net.vallara.ads.task.LoadTaskWrapper) task).getPlacement();
                        }
                        if (task instanceof net.vallara.ads.task.BidTaskWrapper) {
                            adPlacement = ((BidTaskWrapper)task).getPlacement();
                        }

                        if (adPlacement != null) {
                            AdsEventReporter.reportRepeatedly("strategy_cancel",
                                    AdsEventReporter.buildPlacementParams(adPlacement), adPlacement.getReportLevel());
                            sendCancelEvent = false;
                        }
                    }
                    dispatchers.get(i).cancel();
                }
                if (dispatchers.get(i).getUnfinishedCount() != 0) {
                    isEmpty = false;
                }
            }
            if (!isEmpty) {
                return;
            }
        }
        state = State.IDLE;
    }

    /**
     * Wait in milliseconds before the first round of a start with a non-negative floor; it is 0
     * here, so such starts run at once.
     */
    protected long getRoundDelay(){
        return 0;
    }

    /**
     * A floor of -1 starts the first round without waiting and skips only placements whose CPM is
     * at or below -1.
     */
    public void startNow() {
        start(-1f);
    }

    /**
     * Cancels pending tasks and any waiting round, then marks the run stopped. Any later
     * checkFinish or startRound ends the run through onLoadFinished instead of going on.
     */
    public void stopLoad() {
        AcbLog.debug(tag, "stopLoad");
        cancelPending();
        stopped = true;
        if (delayTimer != null) {
            delayTimer.cancel();
            delayTimer = null;
        }
    }

    public State getState() {
        return state;
    }

    /**
     * Runs one round: it counts the round, lets the subclass build the dispatchers, and starts the
     * first group. When no task was added, the state goes IDLE and the error is posted through a
     * new Handler, so the listener is not called from inside start; that Handler needs a Looper on
     * the calling thread.
     */
    protected void startRound() {
        if (stopped) {
            if (AcbLog.isDebugging()) {
                throw new AssertionError("should not be stopped");
            }
            // Reaching here while stopped ends the run with a StopLoad error instead of starting
            // tasks.
            onLoadFinished(AdErrorFactory.create(0, "StopLoad has been called"));
            return;
        }
        roundCount++;
        AcbLog.debug(tag, "Start one round : " + roundCount);
        if (!startLoadTasks()) {
            AcbLog.debug(tag, "No load task started");
            state = State.IDLE;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onLoadFinished(AdErrorFactory.create(3));
                }
            });
            return;
        }

        dispatchAt(0);
    }

    protected void checkFinish() {
        AcbLog.debug(tag, "adLoadFinish : " + lastError);
        if (AcbLog.isDebugging()) {
            AcbLog.debug(tag, "adLoadFinish : " + lastError);
        }
        // This is reached after the last group of a round. A stopped run ends with lastError;
        // otherwise the subclass picks the next step in onRoundFinished.
        if (stopped) {
            onLoadFinished(lastError);
        } else {
            onRoundFinished();
        }
    }
}
