package app.drawing;

import cn.en.personal.ypt.TinyCreator.R;
import cn.en.personal.ypt.TinyCreator.globaldata.GlobalData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.channels.FileChannel;

/**
 * Copies the file into the tcf folder and then deletes the source. Results are shown as
 * messages, and sent to the handler as 1 (in place) or 2 (failed).
 */
public final class TcfImportThread extends Thread { 
	
	final FileMoveRequest request;
	
	public TcfImportThread(FileMoveRequest request) {
		this.request = request;
	}
	
	@Override
	public final void run() {
		int i = 1;
		FileChannel sourceChannel = null;
		FileChannel destinationChannel = null;
		FileInputStream sourceStream = null;
		FileOutputStream destinationStream = null;
		GlobalData globalData = GlobalData.getInstance();
		try {
			// A URI that is not a file URI throws here and is reported as a failure.
			File sourceFile = new File(new URI(request.uri.toString()));
			if (sourceFile.isFile()) {
				if (sourceFile.getParentFile() != null) {
					File appDataFolder = new File(globalData.pathProvider.getTcfDir());
					// A file that is already in the tcf folder is reported as in place and is not
					// copied.
					if (sourceFile.getParentFile().getCanonicalPath().equals(appDataFolder.getCanonicalPath())) {
						globalData.showMessage(R.string.NotNeedMoveTCFFile_common_string);
						if (request.handler != null)
							request.handler.obtainMessage(1, sourceFile.getName()).sendToTarget(); // 1: file is in place
						return;
					}
				}
				String sourceFileName = sourceFile.getName();
				// This drops the last four characters. For example, "a.tcf" gives "a", and later
				// copies become "a(1).tcf", "a(2).tcf". A name shorter than four characters
				// throws.
				String newFileNameBody = sourceFileName.substring(0, sourceFileName.length() - 4);
				String newFileName = newFileNameBody + ".tcf";
				// Add a counter until the name is free in the tcf folder
				while (new File(globalData.pathProvider.getTcfDir(), newFileName).isFile()) {
					newFileName = newFileNameBody + "(" + i + ").tcf";
					i++;
				}
				File destinationFile =  new File(globalData.pathProvider.getTcfDir(), newFileName);
				sourceStream = new FileInputStream(sourceFile);
				destinationStream = new FileOutputStream(destinationFile);
				sourceChannel = sourceStream.getChannel();
				destinationChannel = destinationStream.getChannel();
				// One transfer call may move fewer bytes than asked, so it repeats until all are in;
				// a copy that stops short throws and keeps the source.
				long size = sourceChannel.size(), copied = 0, moved;
				while (copied < size && (moved = sourceChannel.transferTo(copied, size - copied, destinationChannel)) > 0)
					copied += moved;
				if (copied < size)
					throw new IOException("copied " + copied + " of " + size + " bytes");
				// The streams are closed before the delete, so the source is not held open.
				MiscUtils.closeQuietly(sourceStream);
				MiscUtils.closeQuietly(destinationStream);
				MiscUtils.closeQuietly(sourceChannel);
				MiscUtils.closeQuietly(destinationChannel);
				// This is reached only after every byte was copied.
				sourceFile.delete();
				globalData.showMessage(globalData.getString(R.string.MoveTCFFileSuccess_common_string, destinationFile.getCanonicalPath()));
				if (request.handler != null)
					request.handler.obtainMessage(1, destinationFile.getName()).sendToTarget(); // 1: file is in place
			} else {
				globalData.showMessage(R.string.MTFF_FileNotExists_common_string);
				if (request.handler != null)
					request.handler.sendEmptyMessage(2); // 2: move failed
			}
		} catch (Throwable t) {
			MiscUtils.closeQuietly(sourceStream);
			MiscUtils.closeQuietly(destinationStream);
			MiscUtils.closeQuietly(sourceChannel);
			MiscUtils.closeQuietly(destinationChannel);
			globalData.showError(R.string.MoveTCFFileFailed_common_string, t);
			if (request.handler != null)
				request.handler.sendEmptyMessage(2); // 2: move failed
		}
	}	
}
