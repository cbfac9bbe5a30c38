/*
 * Maps two short names to font asset paths and caches each Typeface after its first load, so later
 * lookups skip reading the asset.
 */
package com.braribex.asc;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class TypefaceUtils {

	public static final String ROBOTO_LIGHT = "roboto_light";
	public static final String ROBOTO_CONDENSED = "roboto_condensed";
	
	private static HashMap<String, Typeface> typefaceCache;
	private static HashMap<String, String> typefaceFileMap;
	/**
	 * Initial capacity for both maps, not a limit; only two entries are added.
	 */
	private static final int FONT_COUNT = 10;
	
	static {
		typefaceCache = new HashMap<String, Typeface>(FONT_COUNT);
		typefaceFileMap = new HashMap<String, String>(FONT_COUNT);
		
		typefaceFileMap.put(ROBOTO_LIGHT, "fonts/Roboto-Light.ttf");
		typefaceFileMap.put(ROBOTO_CONDENSED, "fonts/Roboto-Condensed.ttf");
	}
	
	/**
	 * A name with no mapped asset gives null and nothing is cached, so every call for that name
	 * checks the map again.
	 */
	public static Typeface getTypeface(Context context, String typefaceName) {
		Typeface typeface = typefaceCache.get(typefaceName);
		if (typeface == null) {
			typeface = loadTypeface(context, typefaceName);
		}
		return typeface;
	}
	
	private static Typeface loadTypeface(Context context, String typefaceName) {
		Typeface typeface = null;
		String assetName = typefaceFileMap.get(typefaceName);		
		if (assetName != null) {
			typeface = Typeface.createFromAsset(context.getAssets(), assetName);
			typefaceCache.put(typefaceName, typeface);
		}
		return typeface;
	}

	private TypefaceUtils() { }
}
