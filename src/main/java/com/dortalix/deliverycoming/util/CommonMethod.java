/*
 * Maps a file name's ending to an image type string. Any other ending gives "".
 */
package com.dortalix.deliverycoming.util;

import java.io.File;

public class CommonMethod {

	public static String getFileType(File file) {
		String type = "";
		String fileName = file.getName();
		// Only the suffix is checked, so "Jpg" gives "" and "photojpg" matches even without a dot.
		if (fileName.endsWith("jpg") || fileName.endsWith("JPG")) {
			type = "jpeg";
		} else if (fileName.endsWith("png") || fileName.endsWith("PNG")) {
			type = "x-png";
		} else if (fileName.endsWith("gif") || fileName.endsWith("GIF")) {
			type = "gif";
		}
		return type;
	}
}
