/*
 * Keeps the remembered accounts as one JSON array of User in SharedPreferences. Every change reads
 * the whole list, edits it in memory and writes the whole list back, so the most recently added
 * account is always last and each user id appears once. Read or write failures are printed and not
 * raised.
 */
package session;

import android.content.Context;
import android.text.TextUtils;

import com.fenredor.core.utils.SharedPrefsUtil;
import com.cyvitec.fresh.bean.User;
import com.cyvitec.fresh.utils.ObjectMapperHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

/**
 * 记住的账号列表，以JSON保存在SharedPreferences中，最新的在最后，每个用户id只保存一条
 */
public class AccountHistory {

	private static final String KEY_USERS = "string.users";

	/**
	 * 读取所有保存的账号，没有或解析失败时返回空列表
	 */
	public static List<User> loadUsers(Context context) {
		// Starting from an empty list makes a missing or unreadable value give an empty list.
		List<User> users = new ArrayList<User>();
		String json = SharedPrefsUtil.getString(context, KEY_USERS, null);
		if (!TextUtils.isEmpty(json)) {
			try {
				// The TypeReference keeps the element type, so the JSON becomes User objects
				// rather than maps.
				users = ObjectMapperHelper.getMapper().readValue(json, new TypeReference<ArrayList<User>>() {
				});
			} catch (Exception e) {
				// After a failed read the next addUser saves only the new user, replacing the
				// unreadable value.
				e.printStackTrace();
			}
		}
		return users;
	}

	/**
	 * 保存账号，已存在的同id账号先移除，新的放在最后
	 */
	public static void addUser(Context context, User user) {
		if (user == null) {
			return;
		}
		List<User> users = loadUsers(context);
		// Removing before adding moves an existing account to the end: [A, B, C] plus B gives [A,
		// C, B].
		removeById(users, user.getId());
		users.add(user);
		saveUsers(context, users);
	}

	/**
	 * 按用户id移除账号
	 */
	public static void removeUser(Context context, String userId) {
		List<User> users = loadUsers(context);
		// Storage is written only when an entry was actually removed.
		if (removeById(users, userId)) {
			saveUsers(context, users);
		}
	}

	private static boolean removeById(List<User> users, String userId) {
		boolean removed = false;
		for (Iterator<User> iter = users.iterator(); iter.hasNext(); ) {
			User u = iter.next();
			// Null entries are skipped; TextUtils.equals treats two nulls as equal, so a null id
			// removes accounts with a null id.
			if (u != null && TextUtils.equals(u.getId(), userId)) {
				iter.remove();
				removed = true;
			}
		}
		return removed;
	}

	private static void saveUsers(Context context, List<User> users) {
		try {
			SharedPrefsUtil.putString(context, KEY_USERS, ObjectMapperHelper.getMapper().writeValueAsString(users));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
