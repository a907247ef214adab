// Stand-in for Google Mobile Ads (play-services-ads: not served, and it needs Google Play services and a real
// ad server, so it can't be had here). RewardItem: the parameter type of OnUserEarnedRewardListener; the app reads nothing from it, so it has no members.
package com.google.android.gms.ads.rewarded;

/**
 * The SDK's RewardItem gives getAmount() and getType(); this stub has neither.
 */
public interface RewardItem {
}
