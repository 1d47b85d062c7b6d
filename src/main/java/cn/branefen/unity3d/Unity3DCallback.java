/*
 * Packs SDK results into one JSON string and hands it to Unity through UnitySendMessage. Each do*
 * helper picks a callback type string and forwards to callback, which builds an object holding the
 * channel number, type, result code and data. Unity therefore receives the same shape for every
 * event. Callers in this code use channel 2 for the VK methods and 4 for in-app billing.
 */
package cn.branefen.unity3d;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class Unity3DCallback {
	private static final String TAG = "Unity3DCallback";
	public static final String CALLBACKTYPE_Login = "Login";
	public static final String CALLBACKTYPE_InitSDK = "InitSDK";
	public static final String CALLBACKTYPE_Logout = "Logout";
	public static final String CALLBACKTYPE_Pay = "Pay";
	/**
	 * Same string as CALLBACKTYPE_Logout, so doLogoutCallback and doLogOut reach Unity with an
	 * identical callbackType and differ only in code and data.
	 */
	public static final String CALLBACKTYPE_LogOut = "Logout";
	public static final String CALLBACKTYPE_Binding = "Binding";
	public static final String CALLBACKTYPE_SharePicture="SharePicture";
	public static final String CALLBACKTYPE_RequestList="RequestFriendList";
	public static final String CALLBACKTYPE_InviteList="InviteFriendList";
	public static final String CALLBACKTYPE_GetPrice = "GetPrice";
	public static String Channel;
	/**
	 * These are declared without static, so reading them needs a Unity3DCallback instance. They
	 * are separate from the static Channel field.
	 */
	public final String Channel_FB = "1";
	public final String Channel_VK = "2";
	public final String Channel_UC = "3";
	/**
	 * 发送消息到游戏
	 * 
	 * @param msg
	 */
	public static void unity3dSendMessage(String msg) {
		Log.d(TAG, "send message to Unity3D, message data=" + msg);
		// Unity delivers msg as a string to the method OnGameSdkCallback on the object
		// RussCallbackController, so both names must match the scene.
		UnityPlayer.UnitySendMessage("RussCallbackController",
				"OnGameSdkCallback", msg);
	}

	/**
	 * 通用的sdk回调函数
	 * 
	 * @param channel
	 * @param callbackType
	 * @param resultCode
	 * @param data
	 */
	public static void callback(int channel, String callbackType,
			int resultCode, Object data) {
		try {
			JSONObject jobj = new JSONObject();
			jobj.put("RussChannel", channel);
			jobj.put("callbackType", callbackType);
			jobj.put("code", resultCode);
			// data may be a String, an Integer or a JSONObject, and a JSONObject is nested as an
			// object. For example, doPayCallback(4, 0, jobj) yields
			// {"RussChannel":4,"callbackType":"Pay","code":0,"data":{...}}. A null data removes
			// the key.
			jobj.put("data", data);
			String result = jobj.toString();
			unity3dSendMessage(result);
		} catch (Throwable e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Login回调
	 * 
	 * @param channel
	 * @param resultCode
	 * @param msg
	 */
	public static void doLoginResultCallback(int channel, int resultCode,
			String msg) {
		callback(channel, CALLBACKTYPE_Login, resultCode, msg);
	}

	/**
	 * Logout回调
	 * 
	 * @param channel
	 * @param resultCode
	 * @param msg
	 */
	public static void doLogoutCallback(int channel, int resultCode, String msg) {
		callback(channel, CALLBACKTYPE_Logout, resultCode, msg);
	}

	/**
	 * 初始化回调
	 * 
	 * @param channel
	 * @param resultCode
	 * @param msg
	 */
	public static void doInitResultCallback(int channel, int resultCode,
			String msg) {
		callback(channel, CALLBACKTYPE_InitSDK, resultCode, msg);
	}

	/**
	 * 但类别接口支付
	 * 
	 * @param channel
	 * @param resultCode
	 * @param msg
	 */
	public static void doPayCallback(int channel, int resultCode, Object msg) {
		callback(channel, CALLBACKTYPE_Pay, resultCode, msg);
	}

	public static void doLogOut(int channel) {
		// Always reports code 0, with the type string itself as data.
		callback(channel, CALLBACKTYPE_LogOut, 0, CALLBACKTYPE_LogOut);
	}
	
	public static void doSharePicture(int channel,int resultCode,int  ID){
		callback(channel, CALLBACKTYPE_SharePicture, resultCode, ID);
	}
	
	public  static void doBinding(int channel,int resultCode)
	{
		callback(channel, CALLBACKTYPE_Binding, resultCode, CALLBACKTYPE_Binding);
	}
	public static void doRequestList(int channel,JSONObject js)
	{
		// The list helpers always send code 0. Failures are reported by callers calling callback
		// directly with code 1.
		callback(channel, CALLBACKTYPE_RequestList,0, js);
	}
	
	public static void doInviteList(int channel,JSONObject js)
	{
		callback(channel, CALLBACKTYPE_InviteList,0, js);
	}
	
	public static void doGetPrice(int channel,JSONObject js)
	{
		callback(channel, CALLBACKTYPE_GetPrice,0, js);
	}
}
