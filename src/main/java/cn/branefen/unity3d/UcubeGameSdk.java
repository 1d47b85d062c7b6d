/*
 * Static entry points for an account login channel. Every method except getDeviceId is empty or
 * returns an empty string. getDeviceId reads the platform ANDROID_ID through the current Unity
 * activity and logs it.
 */
package cn.branefen.unity3d;

import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

//uc账号登陆
public class UcubeGameSdk{
	private static final String TAG = "UcubeGameSdk";
	public static String token = null;
    public static void Logout(){ }
    public static void Login()
    {

    }
    public static void didReceiveGameAccountFailWithError()
    {
    	
    }
    public static void Bangding()
    {
    }
    public static String getLoginAccessToken()
    {
        return "";
    }
    public static String getUserId()
    {
    	return "";
    }
    public static String GetDeviceIDNew()
    {
    	return "";
    }
    //获取deviceid
	public static String getDeviceId() {
		// Needs UnityPlayer.currentActivity to be set, because the content resolver comes from it.
		String str = Settings.Secure.getString(
				UnityPlayer.currentActivity.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		
		Log.d(TAG, "DeviceId : " + str);
		return str;
	}
}
