/*
 * Turns live-activity data and timer ticks into status codes for the PublishListener. The single
 * instance registers with SystemTimerManager when it is created. initRecorderInfo supplies the
 * activity info and the publisher to watch. On each tick, onSystemTimer compares the current time
 * with the activity end, announces 30 and 5 minutes left, and stops the publisher once the end has
 * passed. initPublishListener must run before initRecorderInfo for the recording notice to be
 * delivered.
 */
package com.letv.recorder.controller;

import com.letv.recorder.bean.RecorderInfo;
import com.letv.recorder.callback.PublishListener;
import com.letv.recorder.util.LeLog;
import com.letv.recorder.util.SystemTimerListener;
import com.letv.recorder.util.SystemTimerManager;

/**
 * 推流消息处理类
 */
public class RecorderMessageDispose implements SystemTimerListener {

    private static volatile RecorderMessageDispose dispose;
    private PublishListener publishListener;
    private RecorderInfo info;
    private LetvPublisher publisher;

    private RecorderMessageDispose() {
        //初始化计时
        SystemTimerManager.getInstance().addListener(this);
    }

    /**
     * 获取实例
     * @return RecorderMessageDispose
     */
    public  static RecorderMessageDispose getInstance(){
        if (dispose == null ){
            synchronized (RecorderMessageDispose.class){
                if (dispose == null ){
                    dispose  = new RecorderMessageDispose();
                }
            }
        }
        return dispose;
    }

    public void initPublishListener(PublishListener publishListener){
        this.publishListener = publishListener;
    }

    public void initRecorderInfo(RecorderInfo info , LetvPublisher publisher){
        this.info =info;
        // Called only for its 1005 notice, and the result is dropped. publisher is set afterwards,
        // so ticks ignore this info until the line below runs.
        isNeedRecord();
        this.publisher = publisher;
    }

    /**
     * 活动这个活动是否可用
     * @return
     */
    public boolean isActivityValid(){
        if (info!= null){
            // activityState 1 is the only valid case. Any value other than 0, 1 or 2 falls through
            // to the 1007 failure notice, as a null info does.
            switch (info.activityState){
                //直播未开始
                case 0:
                    if (publishListener != null){
                        publishListener.onPublish(1001, "直播还没有开始");
                    }
                    return false;
                //直播中
                case 1:
                    return true;
                //结束
                case 2:
                    if (publishListener != null){
                        publishListener.onPublish(1004, "直播已经结束");
                    }
                    return false;
            }
        }
        if (publishListener != null){
            publishListener.onPublish(1007, "直播状态请求失败");
        }
        return false;
    }

    /**
     * 是否需要录制功能
     * @return boolean
     */
    private boolean isNeedRecord(){
        if (info != null ){
            // needRecord 1 turns recording on; every other value, such as 0 or 2, takes the
            // default branch and reports recording off.
            switch (info.needRecord){
                //不需要录制功能
                default:
                    if (publishListener != null){
                        publishListener.onPublish(1005,"未开启直播录制功能",false);
                    }
                    return false;
                case 1:
                    if (publishListener != null){
                        publishListener.onPublish(1005,"开启直播录制功能",true);
                    }
                    return true;
            }
        }
        return false;
    }



    @Override
    public void onSystemTimer(long time) {
        if (publisher != null && publisher.isRecording()){
            //如果 当前的时间 小于 endTime5分钟
            if ( info.endTime > time /1000 && Math.abs(info.endTime- time /1000 - 300)<=5){
                if (publishListener != null){
                    publishListener.onPublish(1003 , "当前直播剩余5分钟" ,300);
                }
            }else  if (info.endTime > time /1000 && Math.abs(info.endTime- time /1000 -(1800))<=5){
                if (publishListener != null){
                    publishListener.onPublish(1003 , "当前直播剩余30分钟" ,1800);
                }
            }else if (info.endTime <=time /1000){
                LeLog.d("推流已经完成，自动关闭," +
                        "推流结束时间:"+info.endTime+",当前统计时间:"+time /1000);
                if (publisher != null){
                    publisher.stopPublish();
                }
                if(publishListener!=null){
                    publishListener.onPublish(1006, "推流已经结束", info.endTime , time / 1000);
                }
            }
        }
    }

    public synchronized void destroy() {
        SystemTimerManager.getInstance().removeListener(this);
        // Clearing the static field makes the next getInstance() create and register a new
        // handler. A destroyed or older instance leaves a newer one in place.
        synchronized (RecorderMessageDispose.class){
            if (dispose == this) dispose = null;
        }
    }

}
