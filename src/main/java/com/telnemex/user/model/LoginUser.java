/*
 * Keeps the signed-in user as one static instance, backed by a Java-serialized file named "me" in
 * the app cache directory. getMe loads that file lazily on first use. save makes this object the
 * instance and writes it to the file, and clear drops both. A successful load, a save and a clear
 * each re-register the push alias with the user id, and save and clear also broadcast
 * "Notification_Me_Info". isLogin and getLoginId go through getMe, so they can trigger the file
 * read.
 */
package com.telnemex.user.model;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.telnemex.common.MyLog;
import com.telnemex.common.controller.EventManager;
import com.telnemex.main.MyAppliction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Set;

/**
 * Describe:用户登录信息model
 */
public class LoginUser extends User implements Serializable {

	/**
	 * Part of the serialized form in the "me" file; changing it makes existing files fail to load,
	 * and getMe then returns null.
	 */
	private static final long serialVersionUID = 1L;

	private static final String TAG = LoginUser.class.getSimpleName();

	/**
	 * Cached current user; null means not loaded yet or logged out, and getMe retries the file
	 * read each time it is null.
	 */
	private static LoginUser me = null;

	private String token;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Any failure, such as a missing file or data that cannot be read, is caught and leaves me
	 * null, so the caller just sees no logged-in user.
	 */
	public static LoginUser getMe() {
		if (me == null) {
			ObjectInputStream intput = null;
			try {
				File file = new File(MyAppliction.instance.getCacheDir(), "me");
				intput = new ObjectInputStream(new FileInputStream(file));
				me = (LoginUser) intput.readObject();
				if (me != null) {
					// 设置别名
					setAlias(me.getId());
				}
			} catch (Exception e) {
			} finally {
				if (intput != null) {
					try {
						intput.close();
					} catch (Exception e) {
						// ignore exception
					}
				}
			}
		}
		return me;
	}

	/**
	 * Returns null rather than an id whenever isLogin is false.
	 */
	public static Integer getLoginId() {
		return isLogin() ? me.getId() : null;
	}

	public static boolean isLogin() {
		User user = getMe();
		// A stored user counts as logged in only with a positive id, so an id of 0 counts as
		// logged out.
		return user != null && user.getId() > 0;
	}

	public static void clear() {
		// Resetting the cache first means any getMe from a listener of the event below reads the
		// file, which is deleted only afterwards.
		me = null;
		setAlias(null);
		EventManager.sendEvent("Notification_Me_Info");
		File file = new File(MyAppliction.instance.getCacheDir(), "me");
		if (file.exists()) {
			file.delete();
		}
	}

	public void save() {
		// A user with a null id or nickname is neither cached nor written.
		if (getId() == null || getNickname() == null) {
			return;
		}
		// Cached before the file write, so a failed write still leaves this user logged in for the
		// rest of the process.
		LoginUser.me = this;  // 单例

		// 设置别名
		setAlias(me.getId());

		EventManager.sendEvent("Notification_Me_Info");

		ObjectOutputStream output = null;

		File file;
		try {
			file = new File(MyAppliction.instance.getCacheDir(), "me");
			output = new ObjectOutputStream(new FileOutputStream(file));
			output.writeObject(this);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof User) {
			User user = (User) o;
			// Compares ids with any User, so a LoginUser equals a plain User with the same id;
			// objects that are not a User fall back to super.
			return this.getId().equals(user.getId());
		}
		return super.equals(o);
	}

	/**
	 * A null alias is sent as an empty string, the result is only logged, and any Throwable from
	 * the push call is swallowed so save, clear and getMe go on regardless.
	 */
	private static void setAlias(Integer alias) {
		try {
			JPushInterface.setAlias(
					MyAppliction.instance,
					alias != null ? ("" + alias) : "",
					new TagAliasCallback() {

						@Override
						public void gotResult(int code, String resultAlias, Set tags) {
							MyLog.i(TAG,
									"setAlias(" + code + "," + resultAlias + "," + tags
											+ ")");
						}
					});
		} catch (Throwable t) {
		}
	}
}
