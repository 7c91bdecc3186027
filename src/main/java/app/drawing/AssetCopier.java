/*
 * Recursively copies an asset directory tree to a file-system path and counts the copied files.
 * countFiles walks the tree to count leaf files, and copyFiles mirrors each directory and streams
 * each leaf through one shared buffer.
 */
package app.drawing;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class AssetCopier {
	public volatile int totalCount = -1, copiedFiles = 0;
	private AssetManager assets;
	String rootPath;
	String destPath;
	private byte[] buffer = new byte[1024];

	public AssetCopier(AssetManager assets, String path, String dest) {

		this.assets = assets;
		this.rootPath = path;
		this.destPath = dest;
	}

	/**
	 * A path with an empty listing counts as one file, and a failed listing counts zero; a folder
	 * holding a.txt and sub/b.txt yields 1 + 1 = 2.
	 */
	final int countFiles(String path) {
		try {
			String[] list = MiscUtils.listNonEmptyAssets(assets, path);
			if (list.length > 0) {
				int count = 0;
				for (String name : list) {
					count += countFiles(path + "/" + name);
				}

				return count;
			} else {
				return 1;
			}
		} catch (Throwable th) {
		}
		return 0;
	}

	final void copyFiles(String path, String dest) {
		InputStream in = null;
		FileOutputStream out = null;
		try {
			String[] list = MiscUtils.listNonEmptyAssets(assets, path);
			if (list.length > 0) {
				// recurse
				File dir = new File(dest);
				dir.mkdirs();
				for (String name : list) {
					copyFiles(path + "/" + name, dest + "/" + name);
				}
			} else {
				in = assets.open(path);
				out = new FileOutputStream(new File(dest));
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}

				out.flush();
				// This runs only after the whole write and flush succeed; any error is swallowed
				// and skips the increment.
				copiedFiles++;
			}
		} catch (Throwable th) {
		} finally {
			MiscUtils.closeQuietly(in);
			MiscUtils.closeQuietly(out);
		}
	}
}
