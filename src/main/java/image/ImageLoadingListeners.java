/*
 * Provides one shared image loading listener, created on the first request and returned again on
 * every later call. Its start, failure and completion callbacks are all empty, so passing it to a
 * load leaves how images are shown unchanged.
 */
package image;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ImageLoadingListeners {
	private static ImageLoadingListener listener = null;

	public static ImageLoadingListener getListener() {
		if (listener == null) {
			listener = new SimpleImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					switch (failReason.getType()) {
					default:
						break;
					}

				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {

				}

			};
		}
		return listener;
	}
}
