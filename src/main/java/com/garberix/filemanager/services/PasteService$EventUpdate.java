package com.garberix.filemanager.services;

import com.garberix.filemanager.R;

/**
 * Progress snapshot; titleResId defaults to the copying title and onProgress overwrites it,
 * fileIndex is zero-based and fileProgress is a fraction of one file.
 */
public class PasteService$EventUpdate {
        final PasteService pasteService;
        public int titleResId;
        public String requestId;
        public String fileName;
        public String destinationPath;
        public int totalFiles;
        public long totalSize;
        public int fileIndex;
        public int percent;
        public long uploadedSize;
        public long fileSize;
        public double fileProgress;

    public PasteService$EventUpdate(PasteService pasteService, String requestId, String fileName, String destinationPath) {
        this.pasteService = pasteService;
        this.titleResId = R.string.paste_notification_copying;
        this.requestId = requestId;
        this.fileName = fileName;
        this.destinationPath = destinationPath;
    }
}
