/*
 * Turns the SESSION_START and SESSION_END broadcasts from SessionManager into BaseSessionDelegate
 * notifications, each carrying a Session built from the SESSION_ID extra. The receiver is
 * registered with the permission returned by SecurityPermission, so only broadcasters holding that
 * permission reach it. Usage totals are read straight from the SessionManager instance.
 */
package net.vallara.uniform.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.vallara.land.session.BaseSessionDelegate;
import net.vallara.land.session.Session;
import net.vallara.uniform.support.SecurityPermission;

public class UniformSessionDelegate extends BaseSessionDelegate{


    public UniformSessionDelegate(Context context) {
        super();

        IntentFilter filter = new IntentFilter();
        filter.addAction("hs.app.session.SESSION_START");
        filter.addAction("hs.app.session.SESSION_END");

        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("hs.app.session.SESSION_START".equals(intent.getAction())) {
                    // A missing SESSION_ID extra yields a Session with id 0.
                    notifySessionStart(new Session(intent.getIntExtra("hs.app.session.SESSION_ID", 0)));

                } else if ("hs.app.session.SESSION_END".equals(intent.getAction())) {
                    notifySessionEnd(new Session(intent.getIntExtra("hs.app.session.SESSION_ID", 0)));
                }
            }
        }, filter, SecurityPermission.getSecurityPermission(context), null);


    }

    @Override
    public float getTotalUsageSeconds(){
        // Reads the same persisted total as SessionStats.getTotalUsageSeconds().
        return SessionManager.getInstance().getTotalUsageSeconds();
    }


    @Override
    public long getFirstSessionStartTime() {
        return SessionManager.getInstance().getFirstSessionStartTime();
    }
}
