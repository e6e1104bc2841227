/*
 * Keeps cookies in an in-memory list and rewrites the whole list to the private file FzCookies
 * through IoHelper after each change, loading it once in the constructor. Every public method
 * synchronizes on the store, so a change and its save happen together. getCookies hands out a
 * copy. A failed write is only logged by IoHelper, which leaves memory ahead of the file.
 */
package com.elravo.fzmobile.httpandroid;

import android.content.Context;

import com.elravo.fzmobile.helpers.IoHelper;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * A cookie store that is written to the app's private storage on every change, so the session
 * survives a restart.
 */
public class PersistantCookieStore implements CookieStore {
	private static final String COOKIES_FILE = "FzCookies";
	private final Logger logger = Logger.getLogger(getClass().getName());
	private final Context context;
	private final ArrayList<Cookie> cookies = new ArrayList<Cookie>();

	@SuppressWarnings("unchecked")
	public PersistantCookieStore(Context context) {
		this.context = context;
		try {
			// A missing file starts the store empty; any other read failure is logged and also
			// starts it empty.
			cookies.addAll((List<Cookie>) IoHelper.loadObject(context, COOKIES_FILE));
		} catch (FileNotFoundException e) {
			// nothing saved yet
		} catch (Exception e) {
			logger.log(Level.WARNING, "Saved cookies could not be read", e);
		}
	}

	/**
	 * A cookie replaces the one of the same name, domain and path; an expired one only removes it.
	 */
	@Override
	public synchronized void addCookie(Cookie cookie) {
		for (Iterator<Cookie> it = cookies.iterator(); it.hasNext();) {
			Cookie old = it.next();
			// Adding sid for domain d and path / replaces an older sid with that domain and path,
			// while an sid for path /a stays beside it.
			if (old.getName().equals(cookie.getName()) && equal(old.getDomain(), cookie.getDomain())
					&& equal(old.getPath(), cookie.getPath())) {
				it.remove();
			}
		}
		// An expired cookie removes its match but is not stored itself, which is how a server
		// deletes a cookie.
		if (!cookie.isExpired(new Date())) {
			cookies.add(cookie);
		}
		save();
	}

	@Override
	public synchronized List<Cookie> getCookies() {
		return new ArrayList<Cookie>(cookies);
	}

	@Override
	public synchronized boolean clearExpired(Date date) {
		boolean removed = false;
		for (Iterator<Cookie> it = cookies.iterator(); it.hasNext();) {
			if (it.next().isExpired(date)) {
				it.remove();
				removed = true;
			}
		}
		// The file is rewritten only when something was removed.
		if (removed) {
			save();
		}
		return removed;
	}

	@Override
	public synchronized void clear() {
		cookies.clear();
		save();
	}

	private void save() {
		IoHelper.saveObject(context, COOKIES_FILE, cookies);
	}

	private static boolean equal(String a, String b) {
		// This is a null-aware comparison: two nulls are equal, and null never equals a string.
		return a == null ? b == null : a.equals(b);
	}
}
