package cn.branefen.unity3d;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vk.stub.VKServer;

// Plays Unity's part, on Robolectric as the Android host: calls the plug-in's static methods as the game's
// C# scripts would, and prints what each returns and each message that reaches Unity. It is not a test:
// start it with  mvn -q test -Dtest=UnityExample
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	/**
	 * How many messages in UnityPlayer.messages have been printed already, so each call prints
	 * only the messages it caused.
	 */
	private int shown;

	// Runs the main looper until `answers` more messages have reached Unity (ten seconds at most), and prints them.
	private void answers(String call, int answers) throws InterruptedException {
		System.out.println(call);
		// Polls every 10 ms because answers that go through the local VK server come from other
		// threads. The looper must be idled for them to reach Unity. On timeout it just prints
		// whatever arrived.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(getMainLooper()).idle();
			// With 0 expected answers this stops after a single idle.
			if (UnityPlayer.messages.size() >= shown + answers) {
				break;
			}
		}
		for (; shown < UnityPlayer.messages.size(); shown++) {
			System.out.println("  to Unity: " + UnityPlayer.messages.get(shown)[2]);
		}
	}

	@Test
	public void play() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// Returns the one server for the whole JVM.
		VKServer server = VKServer.start();
		// Robolectric's device has no ANDROID_ID until one is set, as a real device has.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

		InAppSdk.Init();
		answers("InAppSdk.Init()", 1);
		InAppSdk.Pay("coins_100", "order-1");
		answers("InAppSdk.Pay(\"coins_100\", \"order-1\")", 1);
		InAppSdk.queryInventory();
		answers("InAppSdk.queryInventory()", 0);
		InAppSdk.Consume("coins_100");
		answers("InAppSdk.Consume(\"coins_100\")", 0);
		System.out.println("  prices: " + InAppConfig.STORE_PRICE_MAP);

		VKGameSdk.Init();
		answers("VKGameSdk.Init()", 1);
		// Signed out, Login only starts the sign-in screen. signIn plays the user finishing it, so
		// the second Login answers.
		VKGameSdk.Login();
		answers("VKGameSdk.Login()", 0);
		System.out.println("  started: " + shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		System.out.println("  signed in on it as user 1001, token " + server.signIn(1001));
		VKGameSdk.Login();
		answers("VKGameSdk.Login()", 1);
		VKGameSdk.GetRequestList();
		answers("VKGameSdk.GetRequestList()", 1);
		VKGameSdk.GetInviteList();
		answers("VKGameSdk.GetInviteList()", 1);
		VKGameSdk.Invite(2002, "invite");
		answers("VKGameSdk.Invite(2002, \"invite\")", 0);
		// Invite sends nothing to Unity, so this waits on the server's record instead.
		for (long end = System.currentTimeMillis() + 10000; server.requests.isEmpty() && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
		}
		System.out.println("  VK got: " + server.requests);
		VKGameSdk.ShareApp("https://link.example/app", "Castles! ", "Come and play. ");
		answers("VKGameSdk.ShareApp(\"https://link.example/app\", \"Castles! \", \"Come and play. \")", 1);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank image is enough; only valid PNG bytes are needed.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
		VKGameSdk.SharePicture(png.toByteArray(), "My castle", 7);
		answers("VKGameSdk.SharePicture(<64x48 png>, \"My castle\", 7)", 1);
		System.out.println("  VK's wall: " + server.posts);
		VKGameSdk.Group();
		answers("VKGameSdk.Group()", 0);
		System.out.println("  opened: " + shadowOf(activity).getNextStartedActivity().getDataString());
		VKGameSdk.Logout();
		answers("VKGameSdk.Logout()", 1);
		System.out.println("UcubeGameSdk.getDeviceId() returns " + UcubeGameSdk.getDeviceId());
	}
}
