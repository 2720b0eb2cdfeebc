package com.garberix.filemanager.storage;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills the album id, image URLs and byte estimate for a single photo.
 */
class FacebookFile$4 implements GraphRequest.Callback {
    final FacebookFile file;

    FacebookFile$4(FacebookFile file) {
        this.file = file;
    }

    @Override
    public void onCompleted(GraphResponse graphResponse) {
        if (graphResponse == null || graphResponse.getError() != null) {
            file.loadFailed = true;
        } else {
            try {
                JSONObject jsonObject = graphResponse.getJSONObject();

                if (jsonObject.has("album")) {
                    JSONObject albumObject = jsonObject.getJSONObject("album");
                    // getLabel builds the album URI from this id. Without an album field,
                    // displayName keeps its current value.
                    file.displayName = albumObject.getString("id");
                }

                // A missing images array throws, which sets loadFailed.
                JSONArray jsonArray = jsonObject.getJSONArray("images");
                JSONObject imageItem;
                int computedImagePixels, maxPixels = 0, minPixels = 0;
                // Despite the names, only widths are compared. Ties keep the first image for both
                // the source and the thumbnail.
                for (int i = 0; i < jsonArray.length(); i++) {
                    imageItem = jsonArray.getJSONObject(i);
                    computedImagePixels = imageItem.getInt("width");
                    if (computedImagePixels > maxPixels) {
                        maxPixels = computedImagePixels;
                        file.filePath = imageItem.getString("source");
                        // rough size estimate from the pixel count
                        file.lastModified = (long) ((long) (8 * imageItem.getInt("height") * imageItem.getInt("width")) / 8 * 0.15);
                    }
                    if (minPixels == 0 || computedImagePixels < minPixels) {
                        minPixels = computedImagePixels;
                        file.fileTitle = imageItem.getString("source");
                    }
                }
            } catch (Exception e) {
                file.loadFailed = true;
                e.printStackTrace();
            }
        }
    }
}
