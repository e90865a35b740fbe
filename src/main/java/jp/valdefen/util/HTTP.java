package jp.valdefen.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class HTTP {
	/**
	 * 画像をダウンロードする
	 * @param url			画像URL
	 * @return				Bitmap 画像でないときnull
	 * @throws IOException	ダウンロードに失敗したとき
	 */
	public static Bitmap image(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}
}
