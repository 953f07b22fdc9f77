/*
 * Pages through banner pictures with one image view per URL, and all of these views are built once
 * in the constructor. instantiateItem adds the view for a position to the pager and loads that
 * position's URL into it, and destroyItem removes the view again. The views themselves serve as
 * the page keys.
 */
package adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import image.ImageLoadingListeners;
import image.ImageOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner图片适配器
 */
public class BannerAdapter extends PagerAdapter {
	
	private Context context;
	
	private String[] images;
	
	private List<View> pages;

	public BannerAdapter(Context context, String[] images) {
		this.context = context;
		this.images = images;
		createPages(this.context, this.images);
	}

	/**
	 * 创建Banner Page
	 */
	private void createPages(Context context, String[] imgs) {
		// With no context or no URLs, pages stays null and the pager sees zero pages.
		if(context != null && imgs != null) {
			pages = new ArrayList<View>();
			for(int i = 0 ; i < imgs.length ; i ++) {
				ImageView image = new ImageView(context);
				pages.add(image);
			}
		}
	}

	@Override
	public int getCount() {
		return pages != null ? pages.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if(pages != null && pages.size() > position) {
			container.removeView(pages.get(position));
		}
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if(pages == null) {
			return null;
		}
		container.addView(pages.get(position));
		ImageView imageView = (ImageView) pages.get(position);
		// The picture is requested again each time its page is added back to the pager.
		ImageLoader.getInstance().displayImage(images[position], imageView, ImageOptions.getDisplayOptions(), ImageLoadingListeners.getListener());
		return pages.get(position);
	}

}
