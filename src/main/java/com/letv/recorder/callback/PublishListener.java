package com.letv.recorder.callback;

/**
 * 推流状态回调
 */
public interface PublishListener {

    /**
     * @param code  状态码
     * @param msg   状态信息
     * @param extra 附加数据,随状态码而定
     */
    public void onPublish(int code, String msg, Object... extra);
}
