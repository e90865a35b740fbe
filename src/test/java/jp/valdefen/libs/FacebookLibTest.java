package jp.valdefen.libs;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.facebook.android.Facebook;
import com.github.droidfu.concurrent.BetterAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.valdefen.libs.FacebookLib.LogoutTask;
import jp.valdefen.libs.FacebookLib.PostPhotoResult;
import jp.valdefen.libs.FacebookLib.PostPhotoTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FacebookLibTest implements FacebookLib.LogoutTaskCallback, FacebookLib.PostPhotoTaskCallback {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private final List<String> mCalls = new ArrayList<String>();
	private final Context mContext = RuntimeEnvironment.getApplication();

	private static void run(BetterAsyncTask<Void, Void, ?> task) throws Exception {
		task.execute();
		task.get(30, TimeUnit.SECONDS);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void logoutTaskWithoutSessionGivesNotLogin() throws Exception {
		LogoutTask task = new LogoutTask(mContext, new Facebook(FacebookLib.FACEBOOK_APP_ID));
		task.setCallback(this);
		run(task);
		assertEquals(Arrays.asList("logout " + FacebookLib.NOT_LOGIN), mCalls);
	}

	@Test
	public void postPhotoTaskWhoseDownloadFailsReachesErrorCallback() throws Exception {
		String url = new File(mFolder.getRoot(), "missing.png").toURI().toString();
		PostPhotoTask task = new PostPhotoTask(mContext, new Facebook(FacebookLib.FACEBOOK_APP_ID), "Game", url, null);
		task.setCallback(this);
		run(task);
		assertEquals(Arrays.asList("photo error FB_POST_PHOTO_ERROR"), mCalls);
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
}
