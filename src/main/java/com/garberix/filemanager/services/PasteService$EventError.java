package com.garberix.filemanager.services;

/**
 * Posted when transferFiles reports failure; a true canceled value suppresses the error
 * notification.
 */
public class PasteService$EventError {
        final PasteService pasteService;
        public String requestId;
        public String path;
        public boolean isCut;
        public boolean canceled = false;

    public PasteService$EventError(PasteService pasteService, String requestId, String path, boolean isCut, boolean canceled) {
        this.pasteService = pasteService;
        this.requestId = requestId;
        this.path = path;
        this.isCut = isCut;
        this.canceled = canceled;
    }
}
