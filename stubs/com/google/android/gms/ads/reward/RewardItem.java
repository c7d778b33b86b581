// Stand-in for the Google Mobile Ads SDK's reward item: the plain rewarded ad's reward, with no type or amount.
package com.google.android.gms.ads.reward;

public class RewardItem {
}
