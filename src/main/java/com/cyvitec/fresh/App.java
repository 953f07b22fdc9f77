/*
 * Application entry point that prepares shared storage, image loading, logging and the user
 * session once at startup, and then serves as a process-wide holder for that state. onCreate
 * registers itself as the singleton and runs the setup steps in initComponents. The Session is
 * rebuilt from saved account history both at startup and on logout, and isLoggedIn only checks
 * whether that Session holds a user. The shopping cart object and a time-plus-random session id
 * live here for other screens to read.
 */
package com.cyvitec.fresh;

import android.app.Application;
import android.content.Context;

import com.fenredor.core.bean.Version;
import com.fenredor.core.utils.Logger;
import com.fenredor.core.utils.RandomUtil;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.cyvitec.fresh.bean.ShoppingCart;
import com.cyvitec.fresh.bean.User;
import com.cyvitec.fresh.utils.ShoppingCartUtil;

import java.io.File;
import java.util.List;

import session.AccountHistory;
import com.fenredor.core.utils.SharedPrefsUtil;
import session.Session;

public class App extends Application {
	private static App instance;
	private Version version = null; // 版本信息
	private Session userManager = null; // 登录的用户身份信息
	private ShoppingCart shoppingCart = new ShoppingCart(); // 保存购物车对象
	private String sessionId = null;

	public synchronized static App getInstance() {
		if (instance == null) {
			instance = new App();
		}

		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set before initComponents, so any setup code that calls getInstance receives this
		// running Application.
		instance = this;
		initComponents();
	}

	/**
	 * Directories are created before the image loader, because the loader's disk cache is a folder
	 * under the storage root.
	 */
	private void initComponents() {
		// 创建目录结构(如果不存在)
		StorageHelper.createDirectories(getApplicationContext());

		// 初始化图片库
		initImageLoader(getApplicationContext());

		// 初始化默认提示图片
		initPlaceholder();

		// 初始化用户会话管理
		initUserManager();

		// 初始化日志
		Logger.init(true);
	}

	// 初始化用户会话管理
	private void initUserManager() {
		userManager = new Session();
		loadLastUser();
	}

	/**
	 * Picks the last user in the saved history; with three saved users it takes index 2. A null or
	 * empty history stores a null user, so isLoggedIn then returns false.
	 */
	public void loadLastUser() {
		// 加载最后一次使用的用户
		List<User> users = AccountHistory
				.loadUsers(getApplicationContext());

		if (users != null && users.size() > 0) {
			userManager.setUser(users.get(users.size() - 1));
		} else {
			userManager.setUser(null);
		}
	}

	private void initPlaceholder() {

	}

	/**
	 * Thread priority is NORM_PRIORITY - 2, which is 5 - 2 = 3. LIFO processing loads the most
	 * recently requested image first, and MD5 file names give each image URL a fixed file name in
	 * the unlimited disk cache.
	 */
	public static void initImageLoader(Context context) {
		File cacheDir = StorageHelper.getImageCacheDir(context);

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCache(new UnlimitedDiskCache(cacheDir))
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.writeDebugLogs().build();

		ImageLoader.getInstance().init(config);
	}

	public boolean isLoggedIn() {
		return userManager.getUser() != null;
	}

	/**
	 * Removes the saved token and empties the cart, then builds a new Session that is filled again
	 * from account history.
	 */
	public void logout() {
		// 删除旧的token
		SharedPrefsUtil.remove(this, "string.token");

		ShoppingCartUtil.clearCart(this);

		// 重新初始化用户会话
		initUserManager();
	}

	public Session getUserManager() {
		return userManager;
	}

	public ShoppingCart getShoppingCart() {
		return shoppingCart;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void generateSessionId() {
		// Joins the current time in milliseconds with four random characters, so two calls in the
		// same millisecond still differ by their suffix.
		sessionId = System.currentTimeMillis() + RandomUtil.randomString(4);
	}
}
