package com.letv.recorder.util;

/**
 * 系统计时回调
 */
public interface SystemTimerListener {

    /**
     * @param time 当前时间,单位毫秒
     */
    void onSystemTimer(long time);
}
