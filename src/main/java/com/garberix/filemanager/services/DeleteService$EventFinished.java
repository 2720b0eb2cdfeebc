package com.garberix.filemanager.services;

import java.util.ArrayList;

/**
 * Posted after the loop. deletedCount feeds the done title; deletedPaths lists the paths recorded
 * during the run.
 */
public class DeleteService$EventFinished {
    public String uid;
    public String destinationFolder; // path
    public ArrayList<String> deletedPaths;
    public int deletedCount;
    final DeleteService service;

    public DeleteService$EventFinished(DeleteService service, String uid, String destinationFolder, ArrayList deletedPaths, int deletedCount) {
        this.service = service;
        this.uid = uid;
        this.destinationFolder = destinationFolder; // path
        this.deletedPaths = deletedPaths;
        this.deletedCount = deletedCount;
    }
}
