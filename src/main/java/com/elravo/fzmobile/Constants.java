/*
 * Holds app-wide constants: preference keys, server paths, Facebook and GCM identifiers and a
 * blank HTML page. It also defines Location, a thin wrapper that carries a page path and returns
 * it from toString.
 */
package com.elravo.fzmobile;

public class Constants {
	public static final String GCM_SENDER = "YOUR_GCM_SENDER_ID";

	public static final String KEY_SETTINGS = "KEY_SETTINGS";
	public static final String KEY_XLD_COOKIE = "KEY_XLD_COOKIE";

	public static final int VERSION = 1520;

	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";

	public static final String EVENTS_PATH = "/events/push/";
	public static final String HIDDEN_PATH = "/scripts";

	/**
	 * Loaded into the event web view to blank it when an event is closed.
	 */
	public static final String EMPTY_HTML = "<html><body></body></html>";

	/**
	 * Any path string can become a Location, as showFunzay in the controllers does with strings
	 * from page script. The constants are only the predefined paths, and PAGE_EMPTY carries an
	 * empty one.
	 */
	public static class Location {
		public static final Location PAGE_SUPPORT_FAQ = new Location("/support/faq");
		public static final Location PAGE_SUPPORT_NEW = new Location("/support/new");
		public static final Location PAGE_SUPPORT_HISTORY = new Location("/support/history");

		public static final Location PAGE_GAMES = new Location("/games");

		public static final Location PAGE_NEWS_FEED = new Location("/newsfeed");

		public static final Location PAGE_PROFILE = new Location("/profile");

		public static final Location PAGE_EMPTY = new Location("");

		public Location(String location) {
			this.location = location;
		}

		private final String location;

		@Override
		public String toString() {
			return location;
		}
	}
}
