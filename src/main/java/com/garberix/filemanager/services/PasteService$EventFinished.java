package com.garberix.filemanager.services;

/**
 * fileCount is the number of top-level paths requested; isCut picks the moved or copied message.
 */
public class PasteService$EventFinished {
        final PasteService pasteService;
        public int fileCount;
        public String requestId;
        public String destinationPath;
        public boolean isCut;

    public PasteService$EventFinished(PasteService pasteService, String requestId, String destinationPath, boolean isCut, int fileCount) {
        this.pasteService = pasteService;
        this.requestId = requestId;
        this.destinationPath = destinationPath;
        this.isCut = isCut;
        this.fileCount = fileCount;
    }
}
