package jp.valdefen.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.android.Facebook;
import com.github.droidfu.concurrent.BetterAsyncTask;

import graphstub.GraphServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.valdefen.libs.FacebookLib.FeedTask;
import jp.valdefen.libs.FacebookLib.LogoutTask;
import jp.valdefen.libs.FacebookLib.PostPhotoResult;
import jp.valdefen.libs.FacebookLib.PostPhotoTask;
import jp.valdefen.libs.FacebookLib.UserInfoTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookLibTest implements FacebookLib.LogoutTaskCallback, FacebookLib.PostPhotoTaskCallback,
		FacebookLib.UserInfoTaskCallback, FacebookLib.FeedTaskCallback {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private final List<String> mCalls = new ArrayList<String>();
	private Context mContext;
	private GraphServer mServer;
	private String mToken;
	private Facebook mFacebook;

	@Before
	public void setUp() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		mServer = GraphServer.start();
		mToken = mServer.addUser("Taro Yamada");
		mFacebook = restore(mToken);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Restores a sign-in as an app would: the token, its expiry, and the SDK's Session context. */
	private Facebook restore(String token) {
		Settings.setApplicationId(FacebookLib.FACEBOOK_APP_ID);
		new Session(mContext);
		Facebook facebook = new Facebook(FacebookLib.FACEBOOK_APP_ID);
		if (token != null) {
			facebook.setAccessToken(token);
			facebook.setAccessExpires(System.currentTimeMillis() + 3600 * 1000L);
		}
		return facebook;
	}

	private static void run(BetterAsyncTask<Void, Void, ?> task) throws Exception {
		task.execute();
		task.get(30, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
	}

	private static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private String photoUrl() throws Exception {
		File file = mFolder.newFile("photo.png");
		FileOutputStream out = new FileOutputStream(file);
		out.write(png());
		out.close();
		return file.toURI().toString();
	}

	private PostPhotoTask postPhotoTask(Facebook facebook, String album, String url) {
		PostPhotoTask task = new PostPhotoTask(mContext, facebook, album, url, "hello");
		task.setCallback(this);
		return task;
	}

	@Test
	public void userInfoTaskGivesIdAndName() throws Exception {
		UserInfoTask task = new UserInfoTask(mContext, mFacebook);
		task.setCallback(this);
		run(task);
		String id = new JSONObject(mFacebook.request("me")).getString("id");
		assertEquals(Arrays.asList("user [" + id + ", Taro Yamada]"), mCalls);
	}

	@Test
	public void feedTaskPostsTheGivenFields() throws Exception {
		FeedTask task = new FeedTask(mContext, mFacebook, "msg", "http://example.com/", "nm", "http://example.com/p.png",
				"cap", null);
		task.setCallback(this);
		run(task);
		assertEquals(Arrays.asList("feed"), mCalls);
		JSONObject post = mServer.feed(mToken).get(0);
		assertEquals("msg http://example.com/ nm http://example.com/p.png cap false",
				post.getString("message") + " " + post.getString("link") + " " + post.getString("name") + " "
						+ post.getString("picture") + " " + post.getString("caption") + " " + post.has("description"));
	}

	@Test
	public void postPhotoTaskMakesOneAlbumMatchedIgnoringCase() throws Exception {
		String url = photoUrl();
		run(postPhotoTask(mFacebook, "Game", url));
		run(postPhotoTask(mFacebook, "GAME", url));
		assertEquals(Arrays.asList("photo", "photo"), mCalls);
		JSONObject albums = new JSONObject(mFacebook.request("me/albums"));
		assertEquals(1, albums.getJSONArray("data").length());
		assertEquals("Game", albums.getJSONArray("data").getJSONObject(0).getString("name"));
		assertEquals(2, albums.getJSONArray("data").getJSONObject(0).getInt("count"));
	}

	@Test
	public void albumWith200PhotosIsRefused() throws Exception {
		byte[] photo = png();
		for (int i = 0; i < 200; i++) {
			assertEquals(PostPhotoResult.FB_POST_PHOTO_SUCCESS,
					FacebookLib.postPhoto(mContext, mFacebook, "full", photo, null));
		}
		run(postPhotoTask(mFacebook, "Full", photoUrl()));
		assertEquals(Arrays.asList("photo error FB_POST_PHOTO_OVER200"), mCalls);
	}

	@Test
	public void logoutTaskEndsTheSessionThenFindsNoLogin() throws Exception {
		LogoutTask first = new LogoutTask(mContext, mFacebook);
		first.setCallback(this);
		LogoutTask second = new LogoutTask(mContext, mFacebook);
		second.setCallback(this);
		run(first);
		assertFalse(mFacebook.isSessionValid());
		assertNull(FacebookLib.getUserInfo(mContext, restore(mToken)));
		run(second);
		assertEquals(Arrays.asList("logout 1", "logout 0"), mCalls);
	}

	@Test
	public void parseJson() throws Exception {
		assertEquals(1, FacebookLib.parseJson("{\"a\":1}").getInt("a"));
		assertNull(FacebookLib.parseJson(null));
		assertNull(FacebookLib.parseJson("not json"));
	}

	@Test
	public void callsWithoutSessionReturnTheirDocumentedValues() throws Exception {
		Facebook none = restore(null);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals(FacebookLib.NOT_LOGIN, FacebookLib.logout(mContext, none));
		assertNull(FacebookLib.getUserInfo(mContext, none));
		assertFalse(FacebookLib.feed(activity, none, "http://example.com/", null, null, null, null, null));
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(FacebookLib.feedNoDialog(mContext, none, "msg", null, null, null, null, null));
		assertNull(FacebookLib.findAlbum(mContext, none, "Game", true));
		assertEquals(PostPhotoResult.FB_POST_PHOTO_ERROR, FacebookLib.postPhoto(mContext, none, "Game", png(), null));
	}

	@Test
	public void badInputAndGraphErrorsReachTheErrorPaths() throws Exception {
		assertEquals(PostPhotoResult.FB_POST_PHOTO_ERROR, FacebookLib.postPhoto(mContext, mFacebook, "", png(), null));
		assertEquals(PostPhotoResult.FB_POST_PHOTO_ERROR,
				FacebookLib.postPhoto(mContext, mFacebook, "Game", (Bitmap) null, null));
		assertEquals(0, new JSONObject(mFacebook.request("me/albums")).getJSONArray("data").length());

		// A photo URL that can't be fetched makes the background work throw.
		run(postPhotoTask(mFacebook, "Game", new File(mFolder.getRoot(), "missing.png").toURI().toString()));
		// A token the server doesn't know gives a Graph error.
		UserInfoTask task = new UserInfoTask(mContext, restore("unknown"));
		task.setCallback(this);
		run(task);
		assertEquals(Arrays.asList("photo error FB_POST_PHOTO_ERROR", "user error"), mCalls);
	}

	@Test
	public void feedOpensTheDialogWithTheGivenFields() throws Exception {
		// Robolectric grants none of the manifest's permissions by itself, as an install would.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(FacebookLib.feed(activity, mFacebook, "http://example.com/", "nm", "http://example.com/p.png",
				"cap", "desc", null));
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		String url = URLDecoder.decode(shadowOf(findWebView(dialog.getWindow().getDecorView())).getLastLoadedUrl(),
				"UTF-8");
		for (String param : new String[] {"link=http://example.com/", "name=nm", "picture=http://example.com/p.png",
				"caption=cap", "description=desc", "access_token=" + mToken}) {
			assertTrue(url, url.contains(param));
		}
	}

	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = findWebView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Override
	public void onLogoutTaskComplete(LogoutTask sender, int result) {
		mCalls.add("logout " + result);
	}

	@Override
	public void onLogoutTaskError(LogoutTask sender) {
		mCalls.add("logout error");
	}

	@Override
	public void onPostPhotoTaskComplete(PostPhotoTask sender) {
		mCalls.add("photo");
	}

	@Override
	public void onPostPhotoTaskError(PostPhotoTask sender, PostPhotoResult result) {
		mCalls.add("photo error " + result);
	}

	@Override
	public void onUserInfoTaskComplete(UserInfoTask sender, List<String> id) {
		mCalls.add("user " + id);
	}

	@Override
	public void onUserInfoTaskError(UserInfoTask sender) {
		mCalls.add("user error");
	}

	@Override
	public void onFeedTaskComplete(FeedTask sender) {
		mCalls.add("feed");
	}

	@Override
	public void onFeedTaskError(FeedTask sender) {
		mCalls.add("feed error");
	}
}
