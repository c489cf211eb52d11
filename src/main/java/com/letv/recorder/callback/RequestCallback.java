package com.letv.recorder.callback;

/**
 * 请求回调
 */
public interface RequestCallback {

	/**
	 * 请求成功
	 * @param returnObj 返回的对象
	 */
	public void onSucess(Object returnObj);
	
	/**
	 * 请求失败
	 * @param msgId 失败code
	 * @param result 失败信息
	 */
    public void onFailed(int msgId , String result);

}
