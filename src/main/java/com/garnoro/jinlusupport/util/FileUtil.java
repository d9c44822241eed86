/*
 * Creates files under external storage and writes images there as JPEG at quality 80, either
 * downsampled to a thumbnail or at full size. Both image methods decode the source and then share
 * save, which rejects a failed decode.
 */
package com.garnoro.jinlusupport.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.garnoro.jinlusupport.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 存储卡上的文件
 */
public class FileUtil {
	private static final String TAG = "FileUtil";
	/** 缩略图的最大边长 */
	private static final int THUMB_SIZE = 200;

	/**
	 * 在存储卡上 dir 目录下建立文件（目录不存在时先建立），已有的文件保持原样
	 * @param dir 如 "/Athena/file/img/"
	 * @return 文件的完整路径
	 */
	public static String createFileOnSD(String dir, String fileName) {
		// dir is appended directly to the storage root path, so it must start and end with a
		// separator.
		File folder = new File(Environment.getExternalStorageDirectory() + dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File file = new File(folder, fileName);
		try {
			// createNewFile leaves an existing file untouched; an I/O failure is only logged, and
			// the path is still returned.
			file.createNewFile();
		} catch (IOException e) {
			AppLog.e(TAG, e);
		}
		return file.getAbsolutePath();
	}

	/**
	 * 保存图片的缩略图
	 */
	public static void compressAndSave(String srcImagePath, String destPath) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first decode reads only the image size and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcImagePath, options);
		int sample = 1;
		// Doubles the sample while the longer side divided by twice the sample is still at least
		// THUMB_SIZE. Example: 1600x1200 goes to 2, 4, then 8 because 1600/8 = 200, and stops
		// because 1600/16 = 100, giving about 200x150.
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= THUMB_SIZE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		save(BitmapFactory.decodeFile(srcImagePath, options), destPath, 80);
	}

	/**
	 * 保存原尺寸的压缩图片
	 */
	public static void compressAndSaveNoHw(String srcImagePath, String destPath) throws IOException {
		save(BitmapFactory.decodeFile(srcImagePath), destPath, 80);
	}

	private static void save(Bitmap bitmap, String destPath, int quality) throws IOException {
		// decodeFile gives null for unreadable or non-image files; that becomes an IOException for
		// callers.
		if (bitmap == null) {
			throw new IOException("not an image");
		}
		FileOutputStream out = new FileOutputStream(destPath);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} finally {
			// Closing in finally releases the stream even if compress throws.
			out.close();
		}
	}
}
