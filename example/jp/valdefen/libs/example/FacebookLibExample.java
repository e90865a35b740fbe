/*
 * An example caller of FacebookLib. Robolectric is its Android host, so it runs as a JUnit class:
 *   mvn -q test -Dtest=FacebookLibExample
 * It talks to the stand-in Graph server (stubs/graphstub) and prints what each callback gets.
 */
package jp.valdefen.libs.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.github.droidfu.concurrent.BetterAsyncTask;
import com.sun.net.httpserver.HttpServer;

import graphstub.GraphServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.valdefen.libs.FacebookLib;
import jp.valdefen.libs.FacebookLib.FeedTask;
import jp.valdefen.libs.FacebookLib.LogoutTask;
import jp.valdefen.libs.FacebookLib.PostPhotoResult;
import jp.valdefen.libs.FacebookLib.PostPhotoTask;
import jp.valdefen.libs.FacebookLib.UserInfoTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FacebookLibExample implements FacebookLib.LogoutTaskCallback, FacebookLib.PostPhotoTaskCallback,
		FacebookLib.UserInfoTaskCallback, FacebookLib.FeedTaskCallback, Facebook.DialogListener {

	@Test
	public void example() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		GraphServer graph = GraphServer.start();

		// Sign-in is Facebook's own service: restore a token that the stand-in knows.
		String token = graph.addUser("Hanako Suzuki");
		Settings.setApplicationId(FacebookLib.FACEBOOK_APP_ID);
		new Session(app);
		Facebook facebook = new Facebook(FacebookLib.FACEBOOK_APP_ID);
		facebook.setAccessToken(token);
		facebook.setAccessExpires(System.currentTimeMillis() + 3600 * 1000L);

		UserInfoTask userInfo = new UserInfoTask(app, facebook);
		userInfo.setCallback(this);
		run(userInfo);

		FeedTask feedTask = new FeedTask(app, facebook, "Cleared stage 3!", "http://example.com/game",
				"My game", "http://example.com/screenshot.png", "An action game", "Play it on Android");
		feedTask.setCallback(this);
		run(feedTask);
		System.out.println("stand-in feed: " + graph.feed(token));

		// The photo is served from this machine and fetched by HTTP.image.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(new int[] {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE}, 2, 2,
				Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		final byte[] photo = png.toByteArray();
		HttpServer photos = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		photos.createContext("/photo.png", exchange -> {
			exchange.sendResponseHeaders(200, photo.length);
			exchange.getResponseBody().write(photo);
			exchange.close();
		});
		photos.start();
		String photoUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
				+ photos.getAddress().getPort() + "/photo.png";

		for (String album : new String[] {"My game", "MY GAME"}) {
			PostPhotoTask postPhoto = new PostPhotoTask(app, facebook, album, photoUrl, "into " + album);
			postPhoto.setCallback(this);
			run(postPhoto);
		}
		for (int i = 0; i < 200; i++) {
			FacebookLib.postPhoto(app, facebook, "Full", photo, null);
		}
		System.out.println("stand-in albums: " + facebook.request("me/albums"));
		PostPhotoTask over200 = new PostPhotoTask(app, facebook, "Full", photoUrl, "one too many");
		over200.setCallback(this);
		run(over200);
		photos.stop(0);

		// The feed dialog, from an Activity. Facebook's page is not fetched.
		shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		boolean opened = FacebookLib.feed(activity, facebook, "http://example.com/game", "My game",
				"http://example.com/screenshot.png", "An action game", "Play it on Android", this);
		ShadowLooper.idleMainLooper();
		System.out.println("feed dialog opened: " + opened + ", loads "
				+ shadowOf(findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getLastLoadedUrl());

		for (int i = 0; i < 2; i++) {
			LogoutTask logout = new LogoutTask(app, facebook);
			logout.setCallback(this);
			run(logout);
		}
		graph.stop();
	}

	private static void run(BetterAsyncTask<Void, Void, ?> task) throws Exception {
		task.execute();
		task.get(30, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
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
	public void onUserInfoTaskComplete(UserInfoTask sender, List<String> id) {
		System.out.println("UserInfoTask complete: id " + id.get(0) + ", name " + id.get(1));
	}

	@Override
	public void onUserInfoTaskError(UserInfoTask sender) {
		System.out.println("UserInfoTask error");
	}

	@Override
	public void onFeedTaskComplete(FeedTask sender) {
		System.out.println("FeedTask complete");
	}

	@Override
	public void onFeedTaskError(FeedTask sender) {
		System.out.println("FeedTask error");
	}

	@Override
	public void onPostPhotoTaskComplete(PostPhotoTask sender) {
		System.out.println("PostPhotoTask complete: album " + sender.mAlbumName);
	}

	@Override
	public void onPostPhotoTaskError(PostPhotoTask sender, PostPhotoResult result) {
		System.out.println("PostPhotoTask error: album " + sender.mAlbumName + ", " + result);
	}

	@Override
	public void onLogoutTaskComplete(LogoutTask sender, int result) {
		System.out.println("LogoutTask complete: " + (result == FacebookLib.LOGOUT_OK ? "LOGOUT_OK" : "NOT_LOGIN"));
	}

	@Override
	public void onLogoutTaskError(LogoutTask sender) {
		System.out.println("LogoutTask error");
	}

	@Override
	public void onComplete(android.os.Bundle values) {
		System.out.println("feed dialog complete");
	}

	@Override
	public void onFacebookError(FacebookError e) {
		System.out.println("feed dialog error: " + e.getMessage());
	}

	@Override
	public void onError(DialogError e) {
		System.out.println("feed dialog error: " + e.getMessage());
	}

	@Override
	public void onCancel() {
		System.out.println("feed dialog cancelled");
	}
}
