/*
 * Schedules, tracks and cancels local notifications in two categories, daily challenge and
 * reminder, and logs how the app was launched. The constructor reads the launch intent, loads the
 * ids already registered from a private JSON file, and starts new ids just above the largest
 * stored one. Each register method checks an Autopilot value, loads title, message and icon
 * choices from NotificationDataLoader, and schedules one notification per selected day, appending
 * each id to the in-memory list for its category. cancelAllNotifications cancels every stored id
 * in both categories, empties the lists and writes them back to the file.
 */
package solitaire;

import android.app.Activity;
import android.content.Context;

import com.tormerio.app.analytics.AnalyticsFacade;
import com.tormerio.commons.config.ConfigStore;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.vallara.autopilot.Autopilot;
import net.vallara.autopilot.AutopilotEvents;
import net.vallara.land.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameNotificationManager {

    private Activity mainActivity;
    private String notifCategory;
    private int notifid;
    /**
     * Maps a category name to its notification ids. Both keys are present from the start because
     * loadRegisteredNotifications seeds them, and the get calls elsewhere rely on that.
     */
    private Map<String, List<Integer>> registeredNotifications;
    /**
     * Next id to hand out; it starts one above the stored maximum, so it is 1 when nothing is
     * stored.
     */
    private int nextNotifiId;

    private static final String TAG = "GameNotificationManager";
    private static final String NOTIFICATION_FILE_NAME = "notifications.json";

    public static final String AUTOPILOT_PUSHNOTICE_TOPID = "topic-1533611722315-545";
    public static final String DAILY_CHALENGE = "DailyChallenage";
    public static final String REMINDER      = "Reminder";

    GameNotificationManager(Activity mainActivity){
        AndroidNotificationManager.init(mainActivity);
        this.mainActivity = mainActivity;
        // On a normal launch these extras are absent, giving -1 and null; a non-null category
        // marks a launch from a local notification.
        notifid = mainActivity.getIntent().getIntExtra("solitaire.notifid", -1);
        notifCategory = mainActivity.getIntent().getStringExtra("solitaire.notifcategory");
        registeredNotifications = loadRegisteredNotifications();
        nextNotifiId = maxNotificationId() + 1;
        Logger.debug("GameNotificationManager created. App is launched by DailyChallengePush:" + isAppLaunchByDailyChallengePush() + " notif id:" + notifid + " category:" + notifCategory);
        Logger.debug("dc notification ids: " + registeredNotifications.get(DAILY_CHALENGE));
        Logger.debug("reminder notification ids:" + registeredNotifications.get(REMINDER));
        Map<String,String>params = new HashMap<>();
        // The launch is reported as push or launcher; a notification click also logs its text, or
        // no_text when the extra is missing.
        params.put("launched_from",isAppLaunchByLocalPush()?"push":"launcher");
        AnalyticsFacade.logEventWithParams("Solitaire_Opend",params);
        if(isAppLaunchByLocalPush()){
            String s = mainActivity.getIntent().getStringExtra("text");
            AnalyticsFacade.logEventWithArgs("Push_Clicked","text",s==null? "no_text" : s);
        }
        // Only the two known categories count as a click for the Autopilot topic.
        if(REMINDER.equals(notifCategory)||DAILY_CHALENGE.equals(notifCategory)){
            AutopilotEvents.logTopicEventWithValue(AUTOPILOT_PUSHNOTICE_TOPID,"push_click",1.0);
        }
    }

    private boolean isAppLaunchByLocalPush(){
        return notifCategory != null;
    }

    boolean isAppLaunchByDailyChallengePush(){
        return DAILY_CHALENGE.equals(notifCategory);
    }

    private Map<String, List<Integer>> loadRegisteredNotifications(){

        Map<String, List<Integer>> registeredNotifications = new HashMap<String, List<Integer>>() ;
        registeredNotifications.put( REMINDER, new ArrayList<Integer>() );
        registeredNotifications.put( DAILY_CHALENGE, new ArrayList<Integer>() );

        try {
            FileInputStream in = mainActivity.openFileInput(NOTIFICATION_FILE_NAME);
            // available gives the byte count readable without blocking, and it is used here as the
            // whole file size.
            byte[] buffer  = new byte[in.available()];
            in.read(buffer);
            in.close();
            String jsonString = new String(buffer,"UTF-8");
            JSONObject jsonValues = new JSONObject(jsonString);

            JSONArray jsonList = jsonValues.getJSONArray(REMINDER);
            for(int i=0;i<jsonList.length();i++){
                registeredNotifications.get(REMINDER).add( (Integer) jsonList.get(i) );
            }

            jsonList = jsonValues.getJSONArray(DAILY_CHALENGE);
            for(int i=0;i<jsonList.length();i++){
                registeredNotifications.get(DAILY_CHALENGE).add( (Integer) jsonList.get(i) );
            }
        } catch (IOException | JSONException e) {
            Logger.errorTagged(TAG, e.toString());
        }

        return registeredNotifications;
    }

    void saveRegisteredNotifications(){

        // Serialises the map as an object with one array per category, the same shape that
        // loadRegisteredNotifications reads back.
        JSONObject jsonValues = new JSONObject(registeredNotifications);

        FileOutputStream out = null;
        try {
            // MODE_PRIVATE replaces the previous contents rather than appending to them.
            out = mainActivity.openFileOutput(NOTIFICATION_FILE_NAME, Context.MODE_PRIVATE);
            out.write(jsonValues.toString().getBytes());
            out.flush();
        } catch (IOException e) {
            Logger.errorTagged(TAG, e.toString());
        } finally {
            try {
                if(out!=null)out.close();
            } catch (IOException e) {
                Logger.errorTagged(TAG, e.toString());
            }
        }
    }

    /**
     * Starts from 0 and scans both categories, so an empty store yields 0 and the first new id is
     * 1.
     */
    private int maxNotificationId(){
        int maxId = 0;
        List<Integer> ids = registeredNotifications.get(REMINDER);
        for(int i=0; i<ids.size();i++)
        {
            if (maxId < ids.get( i )) maxId = ids.get( i );
        }
        ids = registeredNotifications.get(DAILY_CHALENGE);
        for(int i=0; i<ids.size();i++)
        {
            if (maxId < ids.get( i )) maxId = ids.get( i );
        }
        return maxId;
    }

    /**
     * Returns the current id and then advances it by step; with nextNotifiId at 5 and step 1, it
     * returns 5 and leaves 6.
     */
    private int nextNotificationId(int step){
        int theId = nextNotifiId;
        nextNotifiId += step;
        return theId;
    }

    /**
     * Accepts HH, HH:MM or HH:MM:SS and applies it to today's date, with missing parts set to 0,
     * so 18 gives 18:00:00. A part that is not a number throws NumberFormatException, which the
     * caller swallows.
     */
    private Date parsePushTime(String timeStr){
        Date result = new Date();
        String[] tmp = timeStr.split( ":" );
        result.setHours(Integer.parseInt( tmp[0] ));
        result.setMinutes(tmp.length>1 ? Integer.parseInt( tmp[1] ): 0);
        result.setSeconds(tmp.length>2 ? Integer.parseInt( tmp[2] ): 0);
        return result;
    }

    /**
     * Returns 0 for an empty list.
     */
    private int minAmount(List<Integer> amounts){
        int min =  amounts.size() > 0 ? amounts.get(0) : 0;
        for(int i = 0; i<amounts.size(); i++){
            if(min > amounts.get(i)) min = amounts.get(i);
        }
        return min;
    }

    /**
     * Balances how often entries are used. Only the entries shown least so far are candidates; one
     * is picked uniformly with Math.random and its count goes up by one. Counts 1,0,0 make entries
     * 1 and 2 the candidates. Returns null for an empty list.
     */
    private String selectRandom(List<String> texts, List<Integer> appearCount){
        int minCount = minAmount(appearCount);
        List<String> minimums = new ArrayList<>();
        for(int i = 0; i < texts.size(); i++){
            String text = texts.get(i);
            if(appearCount.get(i)==minCount){
                minimums.add(text);
            }
        }

        Random generator = new Random();
        generator.setSeed(minimums.size());
        String result = null;;
        if(minimums.size()>0) {
            result = minimums.get((int)(Math.random()*minimums.size()));
            int idx = texts.indexOf(result);
            appearCount.set(idx,appearCount.get(idx)+1);
        }
        return result;
    }

    private List<Integer> createAppearCounts(int size){
        List<Integer> appearCount = new ArrayList<>(size);
        for(int i=0;i<size;i++){
            appearCount.add(0);
        }
        return appearCount;
    }

    /**
     * Schedules one notification on each chosen day, giving each a freshly balanced title, message
     * and icon and a new id. The same NotificationData object is reused and overwritten on every
     * pass. Any exception stops the loop and returns the list gathered so far, which is empty if
     * the failure comes before the first day.
     */
    private List<Integer> registerNotifications(NotificationDataLoader.NotificationData pConf, NotificationData pNotiData){
        List<Integer> result = new ArrayList<>();

        List<Integer> titleAppearCount	    = createAppearCounts(pConf.titles.size());
        List<Integer> messageAppearCount	= createAppearCounts(pConf.messages.size());
        List<Integer> iconAppearCount	    = createAppearCounts(pConf.icons.size());
        Date now = null;
        try {
            now = parsePushTime( pConf.time );
            // The loop steps by interval from startDay, so startDay 0, days 7 and interval 2 give
            // days 0, 2, 4 and 6.
            for(int day = pConf.startDay; day < pConf.startDay+pConf.days; day += pConf.interval)
            {
                pNotiData.title = selectRandom(pConf.titles,titleAppearCount);
                pNotiData.message = selectRandom(pConf.messages,messageAppearCount);
                pNotiData.smallIconResource = selectRandom(pConf.icons,iconAppearCount);
                result = registerNotifications( pNotiData, nextNotificationId( 1 ),
                        day, 1, now );
            }
        }
        catch (Exception e){}

        return result;
    }

    /**
     * Returns the category's whole stored id list, not only the ids added by this call.
     */
    private List<Integer> registerNotifications(NotificationData pNoti, int id0, int startDay, int days, Date pushTime ){
        Date now = new Date();
        for(int day = startDay; day < startDay+days; day++)
        {
            // The delay is the days ahead plus the gap between the push time and now, in
            // milliseconds. Day 1, push at 12:00:00 and now 10:30:00 give (86400+7200-1800)*1000 =
            // 91,800,000.
            long delay = ( (day * 24*60*60 ) + ( pushTime.getHours() - now.getHours() )*60*60
                    + ( pushTime.getMinutes() - now.getMinutes() )*60
                    + ( pushTime.getSeconds() - now.getSeconds() ) )*1000L;

            // Ids run consecutively from id0, one per day.
            int id = id0 + (day-startDay);

            Logger.debug( "id:"+ id + " category:" + pNoti.category + " title:" + pNoti.title + " message:" + pNoti.message + " time:" + pushTime );
            pNoti.id = id;
            pNoti.activityClassName = mainActivity.getClass().getName();
            pNoti.register(mainActivity, delay, 2);
            // pNoti.category must be one of the two seeded keys, or get returns null.
            registeredNotifications.get( pNoti.category ).add( id );
        }

        return registeredNotifications.get( pNoti.category );
    }

    /**
     * Runs only when the Autopilot push_time_1 value is positive, with -1 used as the default when
     * it is absent. The schedule then starts today at 12:00.
     */
    public List<Integer> registerDailyChallenageNotifications(){
        Logger.debug("Notifications:" + ConfigStore.getValue("Notifications"));
        Logger.debug("Data.Notifications:"+ConfigStore.getValue("Data.Notifications"));
        Logger.debug("Data.Notifications.DailyChallenge:"+ConfigStore.getValue("Data.Notifications.DailyChallenge"));
        Logger.debug("Notifications.DailyChallenge:"+ConfigStore.getValue("Notifications.DailyChallenge"));

        double dailychallengeOn   = Autopilot.getDouble(AUTOPILOT_PUSHNOTICE_TOPID,"push_time_1",-1);
        if(dailychallengeOn>0){
            NotificationDataLoader.NotificationData notiConf = NotificationDataLoader.sharedInstance().loadDailyChallengeNotification();
            notiConf.startDay = 0;
            if(dailychallengeOn> 0) notiConf.time = "12:00";
            NotificationData notiData = new NotificationData( DAILY_CHALENGE );

            // getIdentifier returns 0 when no layout with that name exists.
            notiData.layoutResourceID = mainActivity.getResources().getIdentifier( "notification_daily_challenge", "layout", mainActivity.getPackageName() );
            return registerNotifications(notiConf, notiData);
        }
        return new ArrayList<Integer>();
    }

    /**
     * Follows the daily challenge flow, but is driven by push_time_2, fixed at 18:00 and uses the
     * reminder layout.
     */
    public List<Integer> registerReminderNotifications(){
        double reminderOn = Autopilot.getDouble(AUTOPILOT_PUSHNOTICE_TOPID,"push_time_2",-1);
        if(reminderOn>0){
            NotificationDataLoader.NotificationData notiConf = NotificationDataLoader.sharedInstance().loadReminderNotification();
            notiConf.startDay =  0;
            if(reminderOn>0) notiConf.time = "18:00";
            NotificationData notiData = new NotificationData( REMINDER );

            notiData.layoutResourceID = mainActivity.getResources().getIdentifier( "notification_reminder", "layout", mainActivity.getPackageName() );
            return registerNotifications(notiConf, notiData);
        }
        return new ArrayList<Integer>();
    }

    /**
     * Returns the ids that were cancelled. The stored list is replaced with an empty one and the
     * file is rewritten, so a second call cancels nothing.
     */
    private List<Integer> cancelNotifications(String category){

        List<Integer> ids = registeredNotifications.get( category );
        for(int i=0;i<ids.size();i++){

            AndroidNotificationManager.CancelNotification( ids.get( i ) );
        }

        registeredNotifications.put( category, new ArrayList< Integer >() );
        saveRegisteredNotifications();

        return ids;
    }

    /**
     * Each category is cleared and saved separately.
     */
    public void cancelAllNotifications(){
        cancelNotifications(DAILY_CHALENGE);
        cancelNotifications(REMINDER);
    }
}
