/*
 * Hosts the camera preview inside a FrameLayout and forwards activity lifecycle and touch events
 * to the VideoRecordDevice linked to it. Each constructor adds a CameraPreviewView that fills the
 * whole layout. VideoRecordDevice.bindingGLView later reads that view and calls
 * setVideoRecordDevice, so the binding must happen before onResume, onPause or a touch reaches
 * this view.
 */
package com.letv.recorder.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.le.video.camcorder.CameraPreviewView;

public class CameraSurfaceView extends FrameLayout {

    private Context mContext;
    private CameraPreviewView glView;
    private VideoRecordDevice videoRecordDevice;

    public CameraSurfaceView(Context context) {
        super(context);
        this.mContext = context;
        initView();
    }

    public CameraSurfaceView(Context context, AttributeSet attr) {
        super(context, attr);
        this.mContext = context;
        initView();
    }

    public CameraSurfaceView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        this.mContext = context;
        initView();
    }


    /**
     * onresume
     */
    public void onResume(){
        videoRecordDevice.onResume();
    }

    /**
     * onPause
     */
    public void onPause(){
        videoRecordDevice.onPause();
    }

    /**
     * onDestroy
     */
    public void onDestroy(){
    }


    private void initView(){

        glView = new CameraPreviewView(mContext);
        this.addView(glView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
    }


    /**
     * 获取GLView
     * @return CameraPreviewView
     */
    CameraPreviewView getGlView() {
        return glView;
    }

    /**
     * setvideoRecordDevice
     * @param videoRecordDevice VideoRecordDevice
     */
    void setVideoRecordDevice(VideoRecordDevice videoRecordDevice) {
        this.videoRecordDevice = videoRecordDevice;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN){
            // Only the first touch of a gesture asks the device to focus; move and up events do
            // not trigger focusing here.
            videoRecordDevice.setFocus(event);
        }
        // Focusing does not change the returned value; the default FrameLayout handling still
        // decides whether the gesture is consumed.
        return super.onTouchEvent(event);
    }
}
