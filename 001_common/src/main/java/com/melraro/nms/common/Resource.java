/*
 * Looks up localized strings and image paths in a named resource bundle, loading the bundle lazily
 * on first use with the shared static locale, es_MX. getIcon and getImage first read a classpath
 * path from the bundle under the given key, then load that path through the class loader.
 * getImageIcon skips the bundle and loads the given name directly.
 */
package com.melraro.nms.common;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public class Resource {

	/**
	 * Shared by every instance; each public lookup passes it to the bundle loader.
	 */
	private static Locale locale = new Locale("es", "MX");

	private ResourceBundle bundle;
	private String name;

	public Resource(String name) {
		this.name = name;
	}

	public String getString(String key) throws MissingResourceException {
		return getString(key, locale);
	}

	private String getString(String key, Locale locale) throws MissingResourceException {
		// The bundle reloads when none is cached or when the requested locale differs from the
		// shared one; getString(key) always passes the shared locale, so on that path the bundle
		// loads once.
		if(bundle == null || !locale.equals(Resource.locale)) {
			bundle = ResourceBundle.getBundle(name, locale);
		}
		return bundle.getString(key);
	}

	public Icon getIcon(String resourceName) throws MissingResourceException {
		Icon icon = null;
		URL url = null;
		if(bundle == null) {
			bundle = ResourceBundle.getBundle(name, locale);
		}
		
		String iconPath = bundle.getString(resourceName);
		
		try {
			url = Resource.class.getClassLoader().getResource(iconPath);
		} catch(NullPointerException e) {
			e.printStackTrace();
		}
		icon = new ImageIcon(url);
		
		return icon;
	}

	public Image getImage(String resourceName) throws MissingResourceException {
		if(bundle == null) {
			bundle = ResourceBundle.getBundle(name, locale);
		}
		Image image = null;
		String imagePath = bundle.getString(resourceName);
		try {
			image = ImageIO.read(Resource.class.getClassLoader().getResource(imagePath));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}

	public static ImageIcon getImageIcon(String name) {
		try {
			return new ImageIcon(Resource.class.getClassLoader().getResource(name));
		} catch(Exception e) {
			return null;
		}
	}
	
}
