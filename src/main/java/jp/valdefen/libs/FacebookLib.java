/*
 * Wraps Facebook SDK calls for logging out, reading the user's id and name, posting feed entries
 * with or without a dialog, and uploading photos into a named album. It also provides
 * BetterAsyncTask subclasses that run these calls in the background and report the result through
 * small callback interfaces. The helpers catch and print SDK, network and JSON failures, and
 * return null, false or an error code instead of rethrowing them. A photo goes from PostPhotoTask
 * through HTTP.image, is compressed to PNG bytes, and is sent to an album that findAlbum finds or
 * creates. An album holding 200 or more photos is signalled by an Exception whose message is
 * "OVER200".
 */
package jp.valdefen.libs;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.github.droidfu.concurrent.BetterAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import jp.valdefen.util.HTTP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLib {
	// 権限
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static final String PERMISSION[] = {"user_photos", "publish_stream"};
	
	/**
	 * ログアウト結果
	 */
	public static final int LOGOUT_ERROR = -1;		// エラー。何もやっていない
	public static final int LOGOUT_OK = 1;			// 正常にログアウト
	public static final int NOT_LOGIN = 0;			// そもそもログインしていなかった
	
	/**
	 * 写真投稿結果
	 */
	public enum PostPhotoResult {
		FB_POST_PHOTO_SUCCESS,
		FB_POST_PHOTO_OVER200,
		FB_POST_PHOTO_ERROR,
	}
	
	/**
	 * ログアウト処理
	 * @param facebook		Facebookオブジェクト
	 * @return 				ログアウトの結果
	 */
	public static int logout(Context context, Facebook facebook) {
		// The result starts as LOGOUT_ERROR, so it stays that way if facebook.logout throws either
		// of the caught exceptions.
		int result = FacebookLib.LOGOUT_ERROR;
		
		// With no valid session, nothing is sent and NOT_LOGIN is returned; LogoutTask.after
		// treats this the same as a successful logout.
		if(!facebook.isSessionValid()) {
			result = FacebookLib.NOT_LOGIN;
		} else {
			try {
				facebook.logout(context);
				result = FacebookLib.LOGOUT_OK;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * ユーザID取得
	 * @param facebook		Facebookオブジェクト
	 * @return				（ID、ユーザ名）のリスト
	 */
	public static List<String> getUserInfo(Context context, Facebook facebook) {
		// Null means either an invalid session or a failed request or parse, and callers such as
		// UserInfoTask.after treat both cases as an error.
		List<String> result = null;
		
		if (!facebook.isSessionValid()) {
			return result;
		}
	
		// ID取得
		try {
			// Performs a GET on the "me" graph path; the reply is parsed by the SDK's
			// Util.parseJson, and FacebookError is caught below.
			String response = facebook.request("me");
			JSONObject json = Util.parseJson(response);
			
			String uid = json.getString("id");
			String name = json.getString("name");
			
			// The list is created only after both getString calls succeed, so a reply without
			// "name" gives null instead of a one-element list; index 0 holds the id and index 1
			// the name.
			result = new ArrayList<String>();
			result.add(uid);
			result.add(name);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FacebookError e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * 写真以外の書き込み（ダイアログ使用）
	 * @param context		アプリコンテキスト
	 * @param facebook		Facebookオブジェクト
	 * @param link			リンクURL
	 * @param name			リンクの説明文
	 * @param picture		画像URL
	 * @param caption		書き込み（おそらくリンクの下に出てくる）
	 * @param description	リンクの横に出てくる説明
	 * @param listener		完了時のコールバック
	 * @return				実行結果
	 */
	public static boolean feed(Context context, Facebook facebook,
			String link, String name, String picture,
			String caption, String description,
			Facebook.DialogListener listener) {
		boolean result = false;
		
		if (!facebook.isSessionValid()) {
			return result;
		}
			
		// Null arguments are left out of the bundle, so the dialog receives only the fields the
		// caller gave.
		Bundle params = new Bundle();
		if (link != null)
			params.putString("link", link);
		if (name != null)
			params.putString("name", name);
		if (picture != null)
			params.putString("picture", picture);
		if (caption != null)
			params.putString("caption", caption);
		if (description != null)
			params.putString("description", description);
		facebook.dialog(context, "feed", params, listener);
		
		// True only means the session was valid and the dialog was started; whether the post was
		// actually made is reported later to the listener.
		result = true;
		
		return result;
	}

	/**
	 * 写真以外の書き込み（ダイアログ不使用）
	 * @param context		アプリコンテキスト
	 * @param facebook		Facebookオブジェクト
	 * @param message		ステータス内容
	 * @param link			リンクURL
	 * @param name			リンクの説明文
	 * @param picture		画像URL
	 * @param caption		書き込み（おそらくリンクの下に出てくる）
	 * @param description	リンクの横に出てくる説明
	 * @return				実行結果
	 */
	public static boolean feedNoDialog(Context context, Facebook facebook,
			String message,
			String link, String name, String picture,
			String caption, String description) {
		boolean result = false;
		
		if (!facebook.isSessionValid()) {
			return result;
		}
			
		Bundle params = new Bundle();
		if (message != null)
			params.putString("message", message);
		if (link != null)
			params.putString("link", link);
		if (name != null)
			params.putString("name", name);
		if (picture != null)
			params.putString("picture", picture);
		if (caption != null)
			params.putString("caption", caption);
		if (description != null)
			params.putString("description", description);
		
		String response = null;
		try {
			// A synchronous POST to "me/feed"; it blocks, which is why FeedTask calls this method
			// from its background work.
			response = facebook.request("me/feed", params, "POST");
			JSONObject json = Util.parseJson(response);
			String id = json.getString("id");
			// getString throws JSONException when "id" is missing, so true is reached only when
			// the reply carries a post id.
			if (id != null) {
				result = true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FacebookError e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * 写真を投稿する。
	 * @param context	アプリコンテキスト
	 * @param facebook	Facebookオブジェクト
	 * @param albumName	アルバム名
	 * @param bitmap	写真データ
	 * @param message	写真に超えが添えられるらしい
	 * @return 実行結果
	 */
	public static PostPhotoResult postPhoto(Context context, Facebook facebook, String albumName,
			Bitmap bitmap, String message) {
		if (bitmap == null) {
			Log.e("FacebookLib", "bitmap is null.");
			return PostPhotoResult.FB_POST_PHOTO_ERROR;
		}
		
		// Bitmap は byte[] に変換して使う。
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect; the whole bitmap is encoded
		// into memory before upload.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		byte[] data = baos.toByteArray();
	
		return postPhoto(context, facebook, albumName, data, message);
	}
	
	/**
	 * 写真を投稿する。
	 * @param context	アプリコンテキスト
	 * @param facebook	Facebookオブジェクト
	 * @param albumName	アルバム名
	 * @param data		写真データ
	 * @param message	写真に超えが添えられるらしい
	 * @return 実行結果
	 */
	public static PostPhotoResult postPhoto(Context context, Facebook facebook, String albumName,
			byte[] data, String message) {
		String albumID = null;
		try {
			// Passing force=true makes findAlbum create the album if no album has that name; the
			// only exception findAlbum raises itself is the "OVER200" one, and any other exception
			// reaching here maps to the generic error.
			albumID = findAlbum(context, facebook, albumName, true);
		} catch (Exception e) {
			if ("OVER200".equals(e.getMessage())) {
				return PostPhotoResult.FB_POST_PHOTO_OVER200;
			} else {
				return PostPhotoResult.FB_POST_PHOTO_ERROR;
			}
		}
		
		
		// findAlbum returns null for an invalid session, an empty or null album name, or a request
		// or parse failure it caught itself.
		if (albumID == null) {
			return PostPhotoResult.FB_POST_PHOTO_ERROR;
		}
		
		// URLは、アルバムを検索した部分の albumID を利用します。
		Bundle param = new Bundle();
		param.putByteArray("source", data);
		// An empty message is turned into null so that no "message" key is sent with the photo.
		if (message == null || message.length() == 0)
			message = null;
		if (message != null) {
			param.putString("message", message);
		}
		String response = null;
		String photoID = null;
		try {
			// Uploads the bytes under the "source" key to "<albumID>/photos" in a single blocking
			// request.
			response = facebook.request(albumID + "/photos", param, "POST");
			JSONObject json = Util.parseJson(response);
			photoID = json.getString("id");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FacebookError e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Success depends only on getting a photo id back; every exception caught above leaves
		// photoID null and so yields FB_POST_PHOTO_ERROR.
		if (photoID == null) {
			return PostPhotoResult.FB_POST_PHOTO_ERROR;
		} else {
			return PostPhotoResult.FB_POST_PHOTO_SUCCESS;
		}
	}
	
	/**
	 * アルバム検索
	 * @param context		アプリコンテキスト
	 * @param facebook		Facebookオブジェクト
	 * @param albumName		アルバム名
	 * @param force			見つからないときにアルバムを作成する
	 * @return				アルバムID 見つからず作成もしないときnull 
	 * @throws Exception	見つかったアルバムが200枚以上のとき投げる
	 */
	public static String findAlbum(Context context, Facebook facebook, String albumName, boolean force) throws Exception {
		String albumID = null;

		// Both guards return null before any network call, and findAlbum then does not create an
		// album even when force is true.
		if (!facebook.isSessionValid()) {
			return albumID;
		}
		
		if (albumName == null || albumName.length() == 0) {
			return albumID;
		}
	
		try {
			// Only the "data" array of this single response is searched, so only the albums
			// included in that reply are compared.
			String response = facebook.request("me/albums");
			JSONObject json = Util.parseJson(response);
			JSONArray array = json.getJSONArray("data");
			int count = array.length();
			for (int cnt = 0; cnt < count; cnt++) {
				JSONObject album = array.getJSONObject(cnt);
				String tmpName = album.getString("name");
				
				// Names are compared ignoring case and the first match wins; for example, with
				// "Trip" asked for, an album named "trip" matches.
				if (tmpName.equalsIgnoreCase(albumName)) {
					albumID = album.getString("id");
					// The limit is checked only when the album reports "count": a count of 200
					// throws, while 199 passes. The thrown Exception is not one of the caught
					// types, so it leaves this method.
					if (album.has("count") && album.getInt("count") >= 200) {
						throw new Exception("OVER200");
					}
					break;
				}
			}
			
			// An album is created only when none matched and force is set; the id of the new album
			// is taken from the POST reply.
			if (albumID == null && force) {
				Bundle params = new Bundle();
				params.putString("name", albumName);
				response = facebook.request("me/albums", params, "POST");
				json = Util.parseJson(response);
				albumID = json.getString("id");
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (FacebookError e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return albumID;
	}
	
	/**
	 * JSONをパースする
	 * @param res	JSONの文字列
	 * @return		JSONObject
	 */
	public static JSONObject parseJson(String res) {
	    // Returns null both for null input and for text that is not a JSON object, so callers must
	    // check for null either way.
	    JSONObject json = null; 
	    if (res == null)
	        return json;
	    try {
	        json = new JSONObject(res);
	    } catch (JSONException e) {
	        e.printStackTrace();
	    } 

	    return json;
	}
	
	/**
	 * ログアウトタスク
	 */
	public static class LogoutTask extends BetterAsyncTask<Void, Void, Integer> {
		public Facebook mFacebook;
		private LogoutTaskCallback mCallback;
		
		public LogoutTask(Context context, Facebook facebook) {
			super(context);
			mFacebook = facebook;
		}
		
		public void setCallback(LogoutTaskCallback callback) {
			mCallback = callback;
		}
		
		@Override
		protected Integer doCheckedInBackground(Context context, Void... v)
			throws Exception {
			// Runs in the background; an exception thrown here goes to handleError instead of
			// after.
			return logout(context, mFacebook);
		}
		
		@Override
		protected void after(Context context, Integer result) {
			// The callback is optional; if it was not set before the task finishes, the result is
			// dropped without notice.
			if (mCallback != null) {
				// Both NOT_LOGIN and LOGOUT_OK count as complete, and the callback can tell them
				// apart by result; LOGOUT_ERROR goes to onLogoutTaskError.
				if (result == NOT_LOGIN || result == LOGOUT_OK) {
					mCallback.onLogoutTaskComplete(this, result);
				} else {
					mCallback.onLogoutTaskError(this);
				}
			}
		}
		
		@Override
		protected void handleError(Context context, Exception e) {
			if (mCallback != null) {
				mCallback.onLogoutTaskError(this);
			}
		}
	}
	
	/**
	 * LogoutTask完了後のコールバック
	 */
	public static interface LogoutTaskCallback {
		public void onLogoutTaskComplete(LogoutTask sender, int result); // 正常にログアウトしたかどうかはresultでわかる
		public void onLogoutTaskError(LogoutTask sender);
	}
	
	/**
	 * 写真つき書き込みタスク
	 */
	public static class PostPhotoTask extends BetterAsyncTask<Void, Void, PostPhotoResult> {
		public Facebook mFacebook;
		public String mAlbumName;
		public String mMessage;
		public String mPhotoUrl;
		private PostPhotoTaskCallback mCallback = null;
		
		public PostPhotoTask(Context context, Facebook facebook, String albumName, String photoUrl, String message) {
			super(context);
			mFacebook = facebook;
			mAlbumName = albumName;
			mPhotoUrl = photoUrl;
			mMessage = message;
		}
		
		public void setCallback(PostPhotoTaskCallback callback) {
			mCallback = callback;
		}
		
		@Override
		protected PostPhotoResult doCheckedInBackground(Context context, Void... v) throws Exception {
			// A failed download gives a null bitmap, which postPhoto turns into
			// FB_POST_PHOTO_ERROR without contacting Facebook.
			Bitmap b = HTTP.image(mPhotoUrl);
			return postPhoto(context, mFacebook, mAlbumName, b, mMessage);
		}
		
		@Override
		protected void after(Context context, PostPhotoResult result) {
			if (mCallback != null) {
				// Only FB_POST_PHOTO_SUCCESS counts as complete; FB_POST_PHOTO_OVER200 is passed
				// to the error callback so the caller can react to a full album.
				if (result == PostPhotoResult.FB_POST_PHOTO_SUCCESS) {
					mCallback.onPostPhotoTaskComplete(this);
				} else {
					mCallback.onPostPhotoTaskError(this, result);
				}
			}
		}
		
		@Override
		protected void handleError(Context context, Exception e) {
			if (mCallback != null) {
				// An exception thrown in the background cannot be told apart from other failures,
				// so it is reported as the generic FB_POST_PHOTO_ERROR.
				mCallback.onPostPhotoTaskError(this, PostPhotoResult.FB_POST_PHOTO_ERROR);
			}
		}
	}
	
	/**
	 * PostPhotoTask完了後のコールバック
	 */
	public static interface PostPhotoTaskCallback {
		public void onPostPhotoTaskComplete(PostPhotoTask sender);
		public void onPostPhotoTaskError(PostPhotoTask sender, PostPhotoResult result);
	}
	
	/**
	 * ユーザID取得タスク
	 * 戻り値：
	 * 0 - ユーザID、1 - ユーザ名
	 */
	public static class UserInfoTask extends BetterAsyncTask<Void, Void, List<String>> {
		public Facebook mFacebook;
		public String mLink;
		public String mName;
		public String mPicture;
		public String mCaption;
		public String mMessage;
		public String mDescription;
		private UserInfoTaskCallback mCallback = null;
		
		public UserInfoTask(Context context, Facebook facebook) {
			super(context);
			mFacebook = facebook;
		}
		
		public void setCallback(UserInfoTaskCallback callback) {
			mCallback = callback;
		}
		
		@Override
		protected List<String> doCheckedInBackground(Context context, Void... v) throws Exception {
			// Blocks on the "me" request; the list it returns goes unchanged to
			// onUserInfoTaskComplete.
			return getUserInfo(context, mFacebook);
		}
		
		@Override
		protected void after(Context context, List<String> result) {
			if (mCallback != null) {
				// A null list, from an invalid session or a failed request, is reported through
				// onUserInfoTaskError.
				if (result != null) {
					mCallback.onUserInfoTaskComplete(this, result);
				} else {
					mCallback.onUserInfoTaskError(this);
				}
			}
		}
		
		@Override
		protected void handleError(Context context, Exception e) {
			if (mCallback != null) {
				mCallback.onUserInfoTaskError(this);
			}
		}
	}
	
	/**
	 * UserInfoTask完了後のコールバック
	 */
	public static interface UserInfoTaskCallback {
		public void onUserInfoTaskComplete(UserInfoTask sender, List<String> ID);
		public void onUserInfoTaskError(UserInfoTask sender);
	}
	
	/**
	 * 写真無し書き込みタスク
	 */
	public static class FeedTask extends BetterAsyncTask<Void, Void, Boolean> {
		public Facebook mFacebook;
		public String mLink;
		public String mMessage;
		public String mName;
		public String mPicture;
		public String mCaption;
		public String mDescription;
		private FeedTaskCallback mCallback = null;
		
		public FeedTask(Context context, Facebook facebook,
				String message, String link, String name, String picture, String caption, String description) {
			super(context);
			mFacebook = facebook;
			mMessage = message;
			mLink = link;
			mName = name;
			mPicture = picture;
			mCaption = caption;
			mDescription = description;
		}
		
		public void setCallback(FeedTaskCallback callback) {
			mCallback = callback;
		}
		
		@Override
		protected Boolean doCheckedInBackground(Context context, Void... v) throws Exception {
			// The stored fields are forwarded in feedNoDialog's parameter order, message first,
			// which differs from the constructor order only in name.
			return feedNoDialog(context, mFacebook, mMessage, mLink, mName, mPicture, mCaption, mDescription);
		}
		
		@Override
		protected void after(Context context, Boolean result) {
			if (mCallback != null) {
				// feedNoDialog returns a primitive boolean, so the boxed result here is never null
				// when unboxed.
				if (result) {
					mCallback.onFeedTaskComplete(this);
				} else {
					mCallback.onFeedTaskError(this);
				}
			}
		}
		
		@Override
		protected void handleError(Context context, Exception e) {
			if (mCallback != null) {
				mCallback.onFeedTaskError(this);
			}
		}
	}
	
	/**
	 * FeedTask完了後のコールバック
	 */
	public static interface FeedTaskCallback {
		public void onFeedTaskComplete(FeedTask sender);
		public void onFeedTaskError(FeedTask sender);
	}
}
