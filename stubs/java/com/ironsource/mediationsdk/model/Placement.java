package com.ironsource.mediationsdk.model;

/**
 * Stand-in for the IronSource mediation SDK's placement (not served): the reward a rewarded video
 * placement gives. Placements are only those a run or a test gives IronSource.setPlacement.
 */
public class Placement
{
    private final String mRewardName;
    private final int mRewardAmount;

    public Placement(String rewardName, int rewardAmount)
    {
        mRewardName = rewardName;
        mRewardAmount = rewardAmount;
    }

    public String getRewardName()
    {
        return mRewardName;
    }

    public int getRewardAmount()
    {
        return mRewardAmount;
    }
}
