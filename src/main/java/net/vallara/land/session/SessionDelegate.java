/*
 * Supplies session usage totals and the first start time, and reports session events to one
 * listener.
 */
package net.vallara.land.session;

public interface SessionDelegate {


    float getTotalUsageSeconds();

    void setListener(SessionListener listener);



    long getFirstSessionStartTime();

}
