/*
 * Checks that UcubeGameSdk's device id is the ANDROID_ID the device reports, set here through
 * Robolectric's settings.
 */
package cn.branefen.unity3d;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import org.junit.Test;

public class UcubeGameSdkTest extends UnityHostTest {
	@Test
	public void deviceIdIsTheAndroidId() {
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3e9a1c2b7d4e60");
		assertEquals("5f3e9a1c2b7d4e60", UcubeGameSdk.getDeviceId());
	}
}
