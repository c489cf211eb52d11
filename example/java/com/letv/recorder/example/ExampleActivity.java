/*
 * Builds a full-screen camera view with a yellow square over its top-left corner, hands both to
 * the shared Publisher's video device, starts that device and publishes to an RTMP address. The
 * camera view follows the activity's resume and pause. The publisher is stopped and released only
 * when the activity is finishing.
 */
package com.letv.recorder.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.letv.recorder.callback.PublishListener;
import com.letv.recorder.controller.CameraSurfaceView;
import com.letv.recorder.controller.Publisher;

/**
 * Example app screen: a camera preview with a small focus view, publishing to the RTMP URL given
 * by the PUBLISH_URL environment variable (or the publish.url system property).
 */
public class ExampleActivity extends Activity {

    /**
     * The loopback address, so by default the stream goes to a server on the same host.
     */
    static final String DEFAULT_URL = "rtmp://127.0.0.1:1935/live/example";

    private Publisher publisher;
    private CameraSurfaceView cameraView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout root = new RelativeLayout(this);
        cameraView = new CameraSurfaceView(this);
        root.addView(cameraView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        View focusView = new View(this);
        focusView.setBackgroundColor(Color.YELLOW);
        // The square is 80 by 80 pixels, and RelativeLayout places a child that has no rules at
        // the top-left.
        root.addView(focusView, new RelativeLayout.LayoutParams(80, 80));
        setContentView(root);

        // The Publisher is shared through getInstance(). Its context is set and it is initialized
        // before its video device is bound, started and the stream published.
        publisher = Publisher.getInstance();
        publisher.setContext(this);
        publisher.initPublisher(this);
        publisher.getVideoRecordDevice().bindingGLView(cameraView);
        publisher.getVideoRecordDevice().setFocusView(focusView);
        publisher.getVideoRecordDevice().start();
        publisher.setPublishListener(new PublishListener() {
            @Override
            public void onPublish(int code, String msg, Object... extra) {
                System.out.println("publish event " + code + " " + msg);
            }
        });
        publisher.setUrl(url());
        publisher.publish();
    }

    static String url() {
        String url = System.getenv("PUBLISH_URL");
        // The environment variable wins. The system property is read only when PUBLISH_URL is
        // unset, and DEFAULT_URL is used only when both are missing.
        if (url == null) {
            url = System.getProperty("publish.url", DEFAULT_URL);
        }
        return url;
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraView.onResume();
    }

    @Override
    protected void onPause() {
        // The view pauses before the activity's own pause, the reverse of the order in onResume.
        cameraView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A destroy that is not finishing, such as one caused by a configuration change, leaves
        // the shared publisher publishing.
        if (isFinishing()) {
            publisher.stopPublish();
            publisher.release();
        }
        super.onDestroy();
    }
}
