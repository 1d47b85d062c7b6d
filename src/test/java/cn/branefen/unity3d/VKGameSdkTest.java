/*
 * Drives VKGameSdk's static calls against the local VK server, which issues tokens and records the
 * requests, posts and uploads that reach it. The tests then check the channel 2 callbacks sent to
 * Unity. Each test begins signed out; tests that need a session call server.signIn, which saves a
 * token where the SDK reads it. Answers that travel over the network come from another thread, so
 * the tests wait through message or waitFor rather than a single idle.
 */
package cn.branefen.unity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import com.unity3d.player.UnityPlayer;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKServiceActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import vk.stub.VKServer;

public class VKGameSdkTest extends UnityHostTest {
	private VKServer server;

	@Before
	public void signedOut() throws Exception {
		// start returns the JVM's one server, so its lists keep what earlier tests added, and the
		// tests note sizes before acting.
		server = VKServer.start();
		// Drops any token an earlier test saved, so every test starts signed out.
		VKSdk.logout();
	}

	/**
	 * Encodes an all-black PNG of the given size, as the byte array that SharePicture and
	 * Bytes2Bimap take.
	 */
	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Test
	public void initAnswersSuccess() throws Exception {
		VKGameSdk.Init();
		JSONObject init = message(1);
		assertCallback(init, 2, "InitSDK", 0);
		assertEquals("success", init.getString("data"));
	}

	@Test
	public void bindingSignedInAnswersTheToken() throws Exception {
		String token = server.signIn(1001);
		// With a token already saved, Bangding answers a Login callback that carries that token.
		VKGameSdk.Bangding();
		JSONObject login = message(1);
		assertCallback(login, 2, "Login", 0);
		assertEquals(token, login.getString("data"));
	}

	@Test
	public void loginSignedOutStartsTheSignInScreen() {
		// Signed out, Login starts VK's sign-in activity and sends Unity nothing until a sign-in
		// comes back.
		VKGameSdk.Login();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(VKServiceActivity.class.getName(), started.getComponent().getClassName());
		assertFalse(started.getStringArrayListExtra("arg2").contains("nohttps"));
		idle();
		assertTrue(UnityPlayer.messages.isEmpty());
	}

	@Test
	public void logoutClearsTheSession() throws Exception {
		server.signIn(1001);
		VKGameSdk.Logout();
		assertCallback(message(1), 2, "Logout", 0);
		assertNull(VKAccessToken.currentToken());
	}

	@Test
	public void inviteSendsTheRequestToTheUser() throws Exception {
		server.signIn(1001);
		// The server's request list outlives tests, so the new request sits at the index equal to
		// the count taken before.
		int sent = server.requests.size();
		VKGameSdk.Invite(2002, "invite");
		// The request reaches the server from another thread, so the looper is run until the list
		// has grown.
		waitFor(() -> server.requests.size() > sent);
		JSONObject request = server.requests.get(sent);
		// from_id is the user whom the token belongs to, 1001 here.
		assertEquals("1001", request.getString("from_id"));
		assertEquals("2002", request.getString("user_id"));
		assertEquals("invite", request.getString("type"));
	}

	@Test
	public void requestListHasTheFriendsWhoPlay() throws Exception {
		server.signIn(1001);
		VKGameSdk.GetRequestList();
		JSONObject list = message(1);
		assertCallback(list, 2, "RequestFriendList", 0);
		// User 1001 has one friend who plays, 2001. The plug-in flattens the list into a count
		// plus keys id0, name0 and type0, and so on for each friend.
		assertEquals("{\"count\":1,\"id0\":2001,\"name0\":\"Anna Petrova\",\"type0\":\"request\"}",
				list.getJSONObject("data").toString());
	}

	@Test
	public void inviteListHasTheFriendsWhoDoNotPlay() throws Exception {
		server.signIn(1001);
		VKGameSdk.GetInviteList();
		JSONObject list = message(1);
		assertCallback(list, 2, "InviteFriendList", 0);
		JSONObject data = list.getJSONObject("data");
		// User 1001 has two friends who do not play, and each entry's type is invite.
		assertEquals(2, data.getInt("count"));
		assertEquals(2002, data.getInt("id0"));
		assertEquals("Olga Smirnova", data.getString("name1"));
		assertEquals("invite", data.getString("type0"));
		assertEquals("invite", data.getString("type1"));
	}

	@Test
	public void shareAppPostsToTheWallOrReportsTheRefusal() throws Exception {
		VKGameSdk.ShareApp("https://link.example/app", "Title ", "Text ");
		// Signed out, ShareApp fails with code 1 under the SharePicture callback type, which both
		// share calls use.
		assertCallback(message(1), 2, "SharePicture", 1);

		server.signIn(1001);
		int posted = server.posts.size();
		VKGameSdk.ShareApp("https://link.example/app", "Title ", "Text ");
		JSONObject share = message(2);
		assertCallback(share, 2, "SharePicture", 0);
		assertEquals(0, share.getInt("data"));
		assertEquals("Title Text Url:https://link.example/app", server.posts.get(posted).getString("message"));
	}

	@Test
	public void sharePictureUploadsAndPostsItOrReportsTheFailure() throws Exception {
		VKGameSdk.SharePicture(png(8, 6), "My castle", 42);
		JSONObject signedOut = message(1);
		assertCallback(signedOut, 2, "SharePicture", 1);
		// Even on failure, the callback carries back the number the caller passed, 42 here.
		assertEquals(42, signedOut.getInt("data"));

		Map<String, String> revoked = new HashMap<>();
		revoked.put(VKAccessToken.ACCESS_TOKEN, "revoked");
		revoked.put(VKAccessToken.USER_ID, "1001");
		// The server never issued this token, so VK answers with an authorization error and the
		// share reports code 1.
		VKAccessToken.tokenFromParameters(revoked).save();
		VKGameSdk.SharePicture(png(8, 6), "My castle", 42);
		assertCallback(message(2), 2, "SharePicture", 1);

		server.signIn(1001);
		int uploaded = server.uploads.size();
		VKGameSdk.SharePicture(png(8, 6), "My castle", 42);
		JSONObject share = message(3);
		assertCallback(share, 2, "SharePicture", 0);
		assertEquals(42, share.getInt("data"));
		assertEquals(uploaded + 1, server.uploads.size());
		JSONObject post = server.posts.get(server.posts.size() - 1);
		assertEquals("My castle", post.getString("message"));
		// The server names an upload by its index + 1. If the list held n files before, the new
		// file is index n and the post attaches photo1001_(n+1).
		assertEquals("photo1001_" + (uploaded + 1), post.getString("attachments"));
	}

	@Test
	public void groupOpensTheCommunityPage() {
		VKGameSdk.Group();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// Group opens a fixed community page as an ACTION_VIEW intent.
		assertEquals("https://community.example/example-game", started.getDataString());
	}

	@Test
	public void tokenAndUserIdAreTheSignedInOnes() {
		// When signed out, both getters give an empty string, not null.
		assertEquals("", VKGameSdk.getLoginAccessToken());
		assertEquals("", VKGameSdk.getUserId());
		String token = server.signIn(1001);
		assertEquals(token, VKGameSdk.getLoginAccessToken());
		assertEquals("1001", VKGameSdk.getUserId());
	}

	@Test
	public void bytesBecomeABitmapAndNoBytesNone() throws Exception {
		Bitmap bitmap = VKGameSdk.Bytes2Bimap(png(5, 3));
		// The decoded bitmap keeps the PNG's 5 by 3 size.
		assertEquals(5, bitmap.getWidth());
		assertEquals(3, bitmap.getHeight());
		// An empty array decodes to no image, so Bytes2Bimap gives null.
		assertNull(VKGameSdk.Bytes2Bimap(new byte[0]));
	}
}
