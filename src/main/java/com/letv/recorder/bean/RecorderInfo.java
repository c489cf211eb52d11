package com.letv.recorder.bean;

/**
 * 直播活动信息
 */
public class RecorderInfo {

    /**
     * 活动状态: 0 未开始, 1 直播中, 2 已结束
     */
    public int activityState;
    /**
     * 是否录制: 1 录制
     */
    public int needRecord;
    /**
     * 活动结束时间,单位秒
     */
    public long endTime;
}
