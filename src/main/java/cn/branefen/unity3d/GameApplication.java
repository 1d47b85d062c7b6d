/*
 * Initializes the VK SDK with the application context when the app's process starts.
 */
package cn.branefen.unity3d;

import android.app.Application;

import com.vk.sdk.VKSdk;

public class GameApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		VKSdk.initialize(this);
	}
}
