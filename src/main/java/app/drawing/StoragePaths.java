/*
 * Chooses a writable root folder on first run, remembers it in preferences, and builds the app's
 * folder tree below it. The constructor reuses the stored root while it is still a directory;
 * otherwise it calls chooseRootPath and saves the result. Either way, createDirectories then sets
 * every path field. Each getter recreates its folder if it was removed before returning the path.
 */
package app.drawing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.io.File;
import java.lang.reflect.Method;

public final class StoragePaths {
	
	private static final String logTag = StoragePaths.class.getName();
	private final String appFolderName = "TinyCreator"; 
	private String rootPath = null; 
	private final String rootPathKey = "ROOTPATH";
	private String musicDir = null;
	private String templatesDir = null;
	private String dataDir = null;
	private String tempDir = null;
	public String tempGifDir = null;
	private String gifExportDir = null;
	private String mp4Dir = null;
	public String imageDir = null;
	public String imageGroupDir = null;
	private String tcfDir = null;
	
	public StoragePaths( GlobalData context )
	{
		this.rootPath = null;
		SharedPreferences sp = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
		this.rootPath = sp.getString(this.rootPathKey, "");
		// An empty value means nothing was stored; a stored path that is no longer a directory
		// also triggers a new choice.
		if( this.rootPath.length() == 0 || false == new File(this.rootPath).isDirectory() ) {
			
			chooseRootPath( context );
			
			this.createDirectories();
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(this.rootPathKey, this.rootPath);
			// commit writes synchronously, so the chosen root is stored before the constructor
			// returns.
			editor.commit();
			
		} else {
			this.createDirectories();
		}
	}

	// Prefer the storage volume with the most free space, then external storage, then internal files.
	@SuppressLint({ "InlinedApi", "NewApi" })
	private void chooseRootPath( final GlobalData context )
	{
		try {

			// getVolumePaths is called through reflection. Any failure in this block is swallowed
			// and leaves rootPath as it was.
			StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			Class<?> clazz = sm.getClass();
			Method m = clazz.getMethod("getVolumePaths");

			String[] volumePaths = (String[]) m.invoke(sm);

			if( null != volumePaths && volumePaths.length > 0 ) {

				int location = -1;
				long maxFree = -1;
				for( int i = 0 ; i < volumePaths.length; ++i ) {
					StatFs statFs = new StatFs(volumePaths[i]);
					long blockSize;
					long availableBlocks;
					final long free ;

					// Older releases compute free space as block size times available blocks;
					// newer ones ask for available bytes directly.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
						blockSize = statFs.getBlockSize();
						availableBlocks = statFs.getAvailableBlocks();
						free = blockSize * availableBlocks;
					} else {
						free = statFs.getAvailableBytes();
					}

					// The strict comparison keeps the first volume when free space ties.
					if( maxFree < free ) {
						maxFree = free;
						location = i;
					}
				}

				if( new File(volumePaths[location]).isDirectory() ) {
					this.rootPath = volumePaths[location];
				}
			}

		} catch( final Throwable t ) {
		}

		// Also covers a chosen volume that cannot be written. The fallback is external storage if
		// mounted and writable, otherwise the app's internal files directory, which is not probed.
		if( false == isWritable(this.rootPath) ) {
			if( Environment.getExternalStorageState().contentEquals(Environment.MEDIA_MOUNTED)) {
				this.rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				if( isWritable(this.rootPath) ) {
					return;
				}
			}

			this.rootPath = context.getFilesDir().getAbsolutePath();

		}
	}

	// Probes by creating and removing an unused dummy directory.
	private static boolean isWritable( String dirPath ) {

		if( null == dirPath || dirPath.length() == 0 ) {
			return false;
		}

		boolean res = false;
		try
		{
			// Stops at the first DummyDir index that does not exist, so an existing folder is
			// never created over or deleted. Example: if DummyDir0 exists, DummyDir1 is tried.
			for( int i = 0; ; ++i ) {
				String test = dirPath + File.separator +
						"TinyCreator" + File.separator +
						"DummyDir" + i;

				File f = new File(test);
				if( false == f.exists() ) {
					// mkdirs may also create the TinyCreator folder; only the dummy leaf is
					// deleted afterwards.
					if( f.mkdirs() ) {
						f.delete();
						res = true;
					}
					break;
				}
			}
		} catch( final Throwable t ) {
		}

		return res;
	}

	private void createDirectories() {

		String separator = File.separator;

		// Music, Templates, Data/Temp/g and tcf sit under the app folder, next to Exported with
		// Gif, Mp4, Image and ImageGroup. Exported itself is created by mkdirs of its children.
		String absoluteRoot = rootPath + separator + appFolderName;
		ensureDirectory(absoluteRoot);

		musicDir = absoluteRoot + separator + "Music";
		ensureDirectory(musicDir);
		templatesDir = absoluteRoot + separator + "Templates";
		ensureDirectory(templatesDir);
		dataDir = absoluteRoot + separator + "Data";
		ensureDirectory(dataDir);
		tempDir = dataDir + separator + "Temp";
		ensureDirectory(tempDir);
		tempGifDir = tempDir + separator + "g";
		ensureDirectory(tempGifDir);
		String exportedDir = absoluteRoot + separator + "Exported";
		gifExportDir = exportedDir + separator + "Gif";
		ensureDirectory(gifExportDir);
		mp4Dir = exportedDir + separator + "Mp4";
		ensureDirectory(mp4Dir);
		imageDir = exportedDir + separator + "Image";
		ensureDirectory(imageDir);
		imageGroupDir = exportedDir + separator + "ImageGroup";
		ensureDirectory(imageGroupDir);
		tcfDir = absoluteRoot + separator + "tcf";
		ensureDirectory(tcfDir);
	}

	/**
	 * Creates the folder and any missing parents. A failure is only shown as a message, so callers
	 * still get the path.
	 */
	public static void ensureDirectory(String path) {

		final File f = new File(path);
		if( !f.isDirectory() && !f.mkdirs() ) {
			GlobalData.getInstance().showMessage("tc:mddirs failed:"+f.getAbsolutePath() );
		};
	}
	
	public final String getMusicDir()
	{
		ensureDirectory(this.musicDir);
		return this.musicDir;
	}
	
	public final String getTempDir()
	{
		ensureDirectory(tempDir);
		return tempDir;
	}
	
	public final String getDataDir()
	{
		ensureDirectory(dataDir);
		return dataDir;
	}

	public final String getGifDir() 
	{
		ensureDirectory(gifExportDir);
		return gifExportDir;
	}

	public final String getTcfDir()
	{
		ensureDirectory(this.tcfDir);
		return this.tcfDir;
	}

	public final String getTemplatesDir()
	{
		ensureDirectory(this.templatesDir);
		return this.templatesDir;
	}
	
}
