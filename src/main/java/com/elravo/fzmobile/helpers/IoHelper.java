/*
 * Wraps the app's private storage in static calls: string properties live in one
 * shared-preferences file, and whole objects are serialized into private files named by the
 * caller. Property writes commit synchronously, so a read right after sees them. saveObject logs
 * and swallows I/O failures, while loadObject passes them on to its caller.
 */
package com.elravo.fzmobile.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Key/value properties and serialized objects kept in the app's private storage.
 */
public class IoHelper {
	private static final String PROPERTIES = "fz_properties";
	private static final Logger logger = Logger.getLogger(IoHelper.class.getName());

	public static void setProperty(Context context, String key, String value) {
		// commit() blocks until the value is written, unlike apply().
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static String getProperty(Context context, String key, String defaultValue) {
		return getPreferences(context).getString(key, defaultValue);
	}

	public static void saveObject(Context context, String name, Serializable object) {
		try {
			// MODE_PRIVATE without append replaces any earlier file of that name, so each file
			// holds only the last object saved.
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
			try {
				out.writeObject(object);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Could not save " + name, e);
		}
	}

	/**
	 * @throws FileNotFoundException when nothing was saved under that name
	 */
	public static Object loadObject(Context context, String name) throws IOException, ClassNotFoundException {
		// The object's class must be loadable, or ClassNotFoundException is thrown; the caller
		// casts the result.
		ObjectInputStream in = new ObjectInputStream(context.openFileInput(name));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PROPERTIES, Context.MODE_PRIVATE);
	}
}
