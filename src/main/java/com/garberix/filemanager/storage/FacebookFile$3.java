package com.garberix.filemanager.storage;

import android.content.Context;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.garberix.filemanager.CleanApp;
import com.garberix.filemanager.utils.FastDateFormat;

import java.util.Date;

import org.json.JSONObject;

/**
 * Fills a FacebookFile from a metadata reply and stores it in the app file cache under its path,
 * where getLabel looks it up.
 */
class FacebookFile$3 implements GraphRequest.Callback {
    final FacebookFile file;
    final Context context;

    FacebookFile$3(FacebookFile file, Context context) {
        this.file = file;
        this.context = context;
    }


    @Override
    public void onCompleted(GraphResponse graphResponse) {
        // Failures are reported through loadFailed, which deleteFile checks after the request.
        if (graphResponse == null || graphResponse.getError() != null) {
            file.loadFailed = true;
        } else {
            try {
                JSONObject jsonObject = graphResponse.getJSONObject();
                file.name = jsonObject.optString("name");
                try {
                    Date date = FastDateFormat.getIso8601Format().parse(jsonObject.getString("created_time"));
                    file.fileSize = date.getTime();
                } catch (Exception ignored) {
                }

                JSONObject jsonObject1 = jsonObject.optJSONObject("metadata");
                String type = null;
                if (jsonObject1 != null) {
                    type = jsonObject1.optString("type");
                }

                // A photo gets image details, the name "<id>.jpg" and the image MIME type. Any
                // other type is treated as an album.
                if (type != null && "photo".equals(type)) {
                    // loadImageInfo throws when loadFailed is set, and the catch below then sets
                    // loadFailed again.
                    file.loadImageInfo(context);
                    file.name = file.sourcePath + ".jpg";
                    file.storageRoot = "image/jpg";

                } else {
                    file.displayName = "me/albums";
                    // A null storageRoot makes isDirectory return true.
                    file.storageRoot = null;
                }

                ((CleanApp) context.getApplicationContext()).getFileCache().put(file.getPath(), file);

            } catch (Exception e) {
                e.printStackTrace();
                file.loadFailed = true;
            }
        }
    }
}
