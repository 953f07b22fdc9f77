/*
 * Provides one lazily built set of display options for the image loader, created on the first
 * request and shared by every caller after that.
 */
package image;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.cyvitec.fresh.R;

public class ImageOptions {

	private static DisplayImageOptions displayOptions = null;
	private static DisplayImageOptions optionsB = null;
	private static DisplayImageOptions optionsC = null;

	public static DisplayImageOptions getDisplayOptions() {
		if (displayOptions == null) {
			// Shows pic_default while loading and for an empty URI, caches in memory and on disk,
			// leaves images unscaled and decodes them as RGB_565, two bytes per pixel with no
			// alpha.
			displayOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.pic_default)
					.showImageForEmptyUri(R.drawable.pic_default)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.imageScaleType(ImageScaleType.NONE)
					.bitmapConfig(Bitmap.Config.RGB_565).build();

		}
		return displayOptions;
	}

}
