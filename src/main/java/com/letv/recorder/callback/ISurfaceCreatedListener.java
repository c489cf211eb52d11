package com.letv.recorder.callback;

/**
 * 预览画面创建完成回调
 */
public interface ISurfaceCreatedListener {

    /**
     * The preview surface exists.
     */
    public void onSurfaceCreated();
}
