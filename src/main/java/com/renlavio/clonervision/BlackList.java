/*
 * Keeps a static, process-wide list of USB device match rules and stores it as JSON in shared
 * preferences. UpdateBlackList replaces the list from a JSON string and saves it, LoadBlackList
 * restores it from preferences, and IsDeviceInBlackList checks a device against the loaded rules.
 * Rules take effect only after one of the two loaders has filled the list.
 */
package com.renlavio.clonervision;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class BlackList {

	public static ArrayList<BlackListItem> blacklist = new ArrayList<BlackListItem>();

	/**
	 * An empty or null string leaves the list empty, and that empty list is still saved. Malformed
	 * JSON makes Gson throw here, after the list has already been cleared. Always returns false.
	 */
	public static boolean UpdateBlackList(Activity activity, String s) {
		blacklist.clear();
		if ((s != null) && (s.length() != 0)) {
			GsonBuilder gsonb = new GsonBuilder();
			Gson gson = gsonb.create();

			Type TypeBlackList = new TypeToken<ArrayList<BlackListItem>>() {
			}.getType();
			blacklist = gson.fromJson(s, TypeBlackList);
			if (blacklist == null) {
				blacklist = new ArrayList<BlackListItem>();
			}
		}
		SaveBlackList(activity);
		return false;
	}

	/**
	 * Returns the first rule whose enabled fields all equal the device's, or null if none match.
	 * Bits 0 to 5 of Mask enable checks on vendor id, product id, product name, manufacturer,
	 * serial and version. A Mask of 0 matches any device. A Mask of 3 needs only the vendor and
	 * product ids to match.
	 */
	public static BlackListItem IsDeviceInBlackList(UsbDevice dev) {
		
		//Never in blacklist
		if(Utils.IsOurFlintDevice(dev))
			return null;
		
		for (BlackListItem item : blacklist) {
			int mask = item.Mask;

			if (((mask & (1 << 0)) != 0) && (dev.getVendorId() != item.VendorId)) {
				continue;
			}
			if (((mask & (1 << 1)) != 0)
					&& (dev.getProductId() != item.ProductId)) {
				continue;
			}

			// Name-type fields match only when non-null and equal. A device that reports null
			// never matches a rule that checks that field.
			if (((mask & (1 << 2)) != 0)
					&& ((dev.getProductName() == null) || (!dev.getProductName()
							.equals(item.ProductName)))) {
				continue;
			}

			if (((mask & (1 << 3)) != 0)
					&& ((dev.getManufacturerName() == null) || (!dev
							.getManufacturerName().equals(
									item.ManufacturerName)))) {
				continue;
			}

			if (((mask & (1 << 4)) != 0)
					&& ((dev.getSerialNumber() == null) || (!dev
							.getSerialNumber().equals(item.SerialNumber)))) {
				continue;
			}

			if (((mask & (1 << 5)) != 0)) {
				// Before API 23 the version can't be read, so rules with bit 5 set are skipped
				// there.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					continue;
				} else {
					String Version = dev.getVersion();
					if ((Version == null) || (!Version.equals(item.Version))) {
						continue;
					}
				}
			}
			
			return item;
		}

		return null;
	}

	/**
	 * Any exception is printed and swallowed. A parse failure after clear() leaves the list empty,
	 * and a failure before it keeps the previous rules.
	 */
	public static void LoadBlackList(Activity activity) {
		String s = null;
		try {
			SharedPreferences sharedPref = activity.getSharedPreferences(
					activity.getString(R.string.preference_file_key),
					Context.MODE_PRIVATE);

			s = sharedPref.getString(activity.getString(R.string.blacklist),
					null);
			blacklist.clear();
			if ((s == null) || (s.length() == 0)) {
				return;
			}
			GsonBuilder gsonb = new GsonBuilder();
			Gson gson = gsonb.create();

			Type TypeBlackList = new TypeToken<ArrayList<BlackListItem>>() {
			}.getType();
			blacklist = gson.fromJson(s, TypeBlackList);
			if (blacklist == null) {
				blacklist = new ArrayList<BlackListItem>();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Serializes the whole list and writes it with commit(), which blocks until the write
	 * finishes.
	 */
	public static void SaveBlackList(Activity activity) {
		
		String s = null;
		
		GsonBuilder gsonb = new GsonBuilder();
		Gson gson = gsonb.create();
		s = gson.toJson(blacklist);

		SharedPreferences sharedPref = activity.getSharedPreferences(
				activity.getString(R.string.preference_file_key),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(activity.getString(R.string.blacklist), s);
		editor.commit();
	}

}
