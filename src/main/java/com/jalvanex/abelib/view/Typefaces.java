package com.jalvanex.abelib.view;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * Loads the fonts of assets/fonts/&lt;name&gt;.ttf once per process and hands out the same
 * Typeface afterwards. A font that cannot be loaded throws, as Typeface.createFromAsset does, and
 * is not cached.
 */
public final class Typefaces {

	private static final Hashtable<String, Typeface> CACHE = new Hashtable<String, Typeface>();

	private Typefaces() {
	}

	public static Typeface get(Context c, String name) {
		synchronized (CACHE) {
			Typeface typeface = CACHE.get(name);
			if (typeface == null) {
				typeface = Typeface.createFromAsset(c.getAssets(), "fonts/" + name + ".ttf");
				CACHE.put(name, typeface);
			}
			return typeface;
		}
	}
}
