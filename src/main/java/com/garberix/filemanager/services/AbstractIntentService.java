package com.garberix.filemanager.services;

import com.garberix.filemanager.storage.FileTools;
import com.garberix.filemanager.storage.FileUploadProgressListener;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Shared state for copy and move services. Subclasses reset these fields for each request and
 * receive progress through onProgress.
 */
public abstract class AbstractIntentService extends AbstractSimpleIntentService {

	protected boolean moveMode = false;
	protected long bytesDone = 0;
	protected int totalFiles = 0;
	protected int filesDone = 0;
	protected long uploadedBytes = 0;
	protected boolean canceled = false;

	public AbstractIntentService(String name) {
		super(name);
	}

	/**
	 * Recursively pastes any subdirectories and their files/folders of the given folders to the destination dir.
	 *
	 * @param sourceFilePaths Contains the folders that must be pasted.
	 * @param destinationDir  Destination folder to paste files into.
	 * @param deletableFilePaths If one of these paths is also a source path, abort the transaction; otherwise these files are deleted first.
	 * @return Returns false if the paste operation failed.
	 */
	protected boolean transferFiles(final ArrayList<String> sourceFilePaths, final String destinationDir, final ArrayList<String> deletableFilePaths) {
		// Any exception here, including one thrown from a nested folder transfer, ends the call
		// with false.
		try {
			if (canceled) {
				return false;
			}

			// If a deletable path is also a source path, the call returns false before anything is
			// touched.
			if (deletableFilePaths != null) {
				for (int i = 0; i < deletableFilePaths.size(); i++) {
					if (sourceFilePaths.contains(deletableFilePaths.get(i))) {
						return false;
					}
				}

				// Delete those files first
				for (int i = 0; i < deletableFilePaths.size(); i++) {
					final IFile deleteFile = IFile.fromPath(deletableFilePaths.get(i));
					Tools.logMessage("Deleting: " + deleteFile.getPath());
					deleteFile.delete(this);
				}
			}

			IFile destinationPath = IFile.fromPath(destinationDir);
			destinationPath.refresh(this);
			IFile[] destinationFiles = destinationPath.listFiles(this);

			// canceled is checked before each source. If cancellation stops the loop between
			// entries, the method still returns true.
			for (int i = 0; i < sourceFilePaths.size() && !canceled; i++) {
				final IFile sourceFile = IFile.fromPath(sourceFilePaths.get(i));
				sourceFile.refresh(this);

				onProgress(sourceFile.getName(), 0.0, sourceFile.getSize());

				// destinationFiles is listed once before the loop, so names created during this
				// loop are not in it.
				final boolean sameNameExists = IFile.containsPath(destinationFiles, sourceFile);

				// In move mode, skip files that are already contained in the destination directory
				if (sameNameExists && moveMode) {
					continue;
				}

				if (sourceFile.isDirectory()) {
					// Resolve dir name (folder, folder (1) etc.)
					final String resolvedFilePath = FileTools.generateUniqueName(sourceFile, destinationPath, destinationFiles);

					IFile createdFile = destinationPath.createDirectory(resolvedFilePath, this);
					// If the folder cannot be created, this source directory is skipped without
					// failing the transfer.
					if (createdFile != null) {
						IFile[] subPasteFiles = sourceFile.listFiles(this);

						// Children are transferred with no deletable paths. A failing subfolder
						// makes the whole call return false.
						if (transferFiles(Tools.getFileNames(subPasteFiles), createdFile.getPath(), null)) {
							// If the recursive file transfer was successful and move mode is active, delete folders

							if (moveMode) {
								sourceFile.delete(this);

								if (createdFile.isLocal()) {
									Tools.removeMediaForPath(sourceFile.getPath(), getApplicationContext());
								}
							}
						}
						else {
							return false;
						}
					}
				}
				else {
					final InputStream stream;

					// Resolve file name (file, file (1) etc.)
					final String resolvedFilename = FileTools.generateUniqueName(sourceFile, destinationPath, destinationFiles);

					stream = sourceFile.openInputStream(this);

					// On cancel, the listener closes the source stream to stop the upload early.
					final IFile uploadFile = destinationPath.uploadStream(this, stream, sourceFile, resolvedFilename, new FileUploadProgressListener() {
						@Override
						public void reportProgress(final double progress) {
							if (canceled) {
								try {
									stream.close();
								}
								catch (IOException e) {
									e.printStackTrace();
								}
							}
							else {
								AbstractIntentService.this.onProgress(resolvedFilename, progress, sourceFile.getSize());
							}
						}
					});

					stream.close();

					onProgress(resolvedFilename, 1.0, sourceFile.getSize());

					if (uploadFile == null) {
						Tools.logMessage("Something went wrong, stop operation...");
						return false;
					}
					else if (uploadFile != null && canceled) {
						Tools.logMessage("Deleting file after canceled operation...");
						uploadFile.delete(this);
						return false;
					}
					else if (uploadFile != null && uploadFile.exists() && uploadFile.isLocal() && uploadFile.getSize() == 0 && sourceFile.getSize() > 0) {
						try {
							uploadFile.delete(this);
						}
						catch (Exception e) {}

						throw new IOException("File only partially moved.");
					}
					else if (uploadFile != null && uploadFile.exists() && moveMode) {
						sourceFile.delete(this);

						if (sourceFile.isLocal()) {
							Tools.deleteMediaForPaths(new String[]{sourceFile.getPath()}, getApplicationContext());
						}
					}

					if (uploadFile != null && uploadFile.exists() && uploadFile.isLocal()) {
						Tools.scanMediaPath(uploadFile.getPath(), getApplicationContext(), false);
					}

					// Only plain files are counted. Directories never increment filesDone.
					filesDone++;
				}
			}

			return true;
		}
		catch (Exception e) {
			Tools.logMessage("Could not finish to paste/move file(s)");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Called with 0.0 when each source starts and 1.0 when each file ends. Values in between come
	 * from the upload listener.
	 */
	public abstract void onProgress(final String filename, final double percent, final long size);
}
