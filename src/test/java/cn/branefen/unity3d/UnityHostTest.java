package cn.branefen.unity3d;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The game's side: an activity for the plug-in, and the messages that reached Unity.
@RunWith(RobolectricTestRunner.class)
public abstract class UnityHostTest {
	protected Activity activity;

	@Before
	public void startGame() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// messages is static, so without this, message(count) would count messages left over from
		// an earlier test.
		UnityPlayer.messages.clear();
	}

	// Runs what is posted to the main looper, where the answers arrive.
	protected static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	// Runs the main looper until done or ten seconds have passed, for answers from other threads.
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Returns quietly on timeout; the caller's assertion then fails.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			idle();
			if (done.getAsBoolean()) {
				return;
			}
		}
	}

	// The count-th message that reached Unity, once it has.
	protected static JSONObject message(int count) throws Exception {
		waitFor(() -> UnityPlayer.messages.size() >= count);
		// Exact count: a message beyond the count-th fails too.
		assertEquals(count, UnityPlayer.messages.size());
		String[] sent = UnityPlayer.messages.get(count - 1);
		// Every answer goes to this one object and method.
		assertArrayEquals(new String[] {"RussCallbackController", "OnGameSdkCallback"},
				new String[] {sent[0], sent[1]});
		return new JSONObject(sent[2]);
	}

	/**
	 * Channel 4 is InAppSdk and 2 is VKGameSdk. Code 0 is success and 1 is failure in these tests.
	 */
	protected static void assertCallback(JSONObject message, int channel, String type, int code) throws Exception {
		assertEquals(channel, message.getInt("RussChannel"));
		assertEquals(type, message.getString("callbackType"));
		assertEquals(code, message.getInt("code"));
	}
}
