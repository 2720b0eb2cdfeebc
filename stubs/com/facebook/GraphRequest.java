package com.facebook;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stands in for the Facebook SDK's GraphRequest (the served SDK only reaches Facebook's servers): it
 * answers the Graph paths the app asks for from a local folder that stands for the user's photos,
 * set by the system property filemanager.facebook.root. Each subfolder is an album, each image in it
 * a photo; ids come from the relative path. Answers: /me (id, name from filemanager.facebook.userName),
 * /me/albums (id, name, count, created_time), /{album}/photos and /{id} (images with width, height and
 * a source on a loopback HTTP server that hands out the photos by id, album, created_time;
 * metadata.type with metadata=1).
 */
public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private static HttpServer photoServer;

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.callback = callback;
    }

    /**
     * Answers on the calling thread; the callback has run when this returns.
     */
    public GraphResponse executeAndWait() {
        GraphResponse response = answer();
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }

    /**
     * Answers on a background thread and runs the callback on the main thread.
     */
    public void executeAsync() {
        new AsyncTask<Void, Void, GraphResponse>() {
            @Override
            protected GraphResponse doInBackground(Void... params) {
                return answer();
            }

            @Override
            protected void onPostExecute(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private GraphResponse answer() {
        if (accessToken == null) {
            return error("An active access token must be used");
        }
        String rootPath = System.getProperty("filemanager.facebook.root");
        if (TextUtils.isEmpty(rootPath) || !new File(rootPath).isDirectory()) {
            return error("No photos folder: filemanager.facebook.root is not a folder");
        }
        File root = new File(rootPath);
        String[] parts = graphPath.replaceFirst("^/", "").split("/");
        try {
            JSONObject json = null;
            if (parts.length == 1 && "me".equals(parts[0])) {
                json = new JSONObject().put("id", accessToken.getUserId());
                String userName = System.getProperty("filemanager.facebook.userName");
                if (!TextUtils.isEmpty(userName)) {
                    json.put("name", userName);
                }
            } else if (parts.length == 2 && "me".equals(parts[0]) && "albums".equals(parts[1])) {
                List<JSONObject> albums = new ArrayList<>();
                for (File album : albums(root)) {
                    albums.add(album(root, album));
                }
                json = page(albums);
            } else if (parts.length == 2 && "photos".equals(parts[1])) {
                File album = find(root, parts[0]);
                if (album != null && album.isDirectory()) {
                    List<JSONObject> photos = new ArrayList<>();
                    for (File photo : photos(album)) {
                        photos.add(photo(root, photo));
                    }
                    json = page(photos);
                }
            } else if (parts.length == 1) {
                File file = find(root, parts[0]);
                if (file != null) {
                    json = file.isDirectory() ? album(root, file) : photo(root, file);
                    if ("1".equals(parameters.getString("metadata"))) {
                        json.put("metadata", new JSONObject().put("type", file.isDirectory() ? "album" : "photo"));
                    }
                }
            }
            return json != null ? new GraphResponse(json, null) : error("Unknown path: " + graphPath);
        } catch (JSONException | IOException e) {
            return error(e.toString());
        }
    }

    private static GraphResponse error(String message) {
        return new GraphResponse(null, new FacebookRequestError(message));
    }

    /**
     * {"data": [...]}, cut to the limit parameter when one is given.
     */
    private JSONObject page(List<JSONObject> items) throws JSONException {
        String limit = parameters.getString("limit");
        if (limit != null && Integer.parseInt(limit) < items.size()) {
            items = items.subList(0, Integer.parseInt(limit));
        }
        return new JSONObject().put("data", new JSONArray(items));
    }

    private static JSONObject album(File root, File album) throws JSONException {
        return new JSONObject()
                .put("id", id(root, album))
                .put("name", album.getName())
                .put("count", photos(album).size())
                .put("created_time", time(album));
    }

    private static JSONObject photo(File root, File photo) throws JSONException, IOException {
        BitmapFactory.Options options = bounds(photo);
        JSONObject image = new JSONObject()
                .put("width", options.outWidth)
                .put("height", options.outHeight)
                .put("source", photoServer() + id(root, photo));
        File album = photo.getParentFile();
        return new JSONObject()
                .put("id", id(root, photo))
                .put("created_time", time(photo))
                .put("images", new JSONArray().put(image))
                .put("album", new JSONObject().put("id", id(root, album)).put("name", album.getName()));
    }

    /**
     * The address of the loopback server, started on first use, that answers /{photo id} with the
     * photo's bytes from the current folder, as Facebook's servers answer an image's source.
     */
    private static synchronized String photoServer() throws IOException {
        if (photoServer == null) {
            photoServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            photoServer.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    File photo = find(new File(System.getProperty("filemanager.facebook.root", "")), exchange.getRequestURI().getPath().substring(1));
                    if (photo == null || photo.isDirectory()) {
                        exchange.sendResponseHeaders(404, -1);
                    } else {
                        exchange.sendResponseHeaders(200, photo.length());
                        Files.copy(photo.toPath(), exchange.getResponseBody());
                    }
                    exchange.close();
                }
            });
            photoServer.start();
        }
        return "http://127.0.0.1:" + photoServer.getAddress().getPort() + "/";
    }

    private static List<File> albums(File root) {
        List<File> albums = new ArrayList<>();
        for (File file : sorted(root)) {
            if (file.isDirectory()) {
                albums.add(file);
            }
        }
        return albums;
    }

    /**
     * The images of an album: the files whose name gives an image type.
     */
    private static List<File> photos(File album) {
        List<File> photos = new ArrayList<>();
        for (File file : sorted(album)) {
            if (file.isFile() && String.valueOf(URLConnection.guessContentTypeFromName(file.getName())).startsWith("image/")) {
                photos.add(file);
            }
        }
        return photos;
    }

    private static List<File> sorted(File folder) {
        List<File> files = new ArrayList<>();
        File[] list = folder.listFiles();
        if (list != null) {
            Arrays.sort(list);
            for (File file : list) {
                if (!file.isHidden() && !file.getName().startsWith(".")) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    /**
     * The album or photo whose id is given, or null.
     */
    private static File find(File root, String id) {
        for (File album : albums(root)) {
            if (id.equals(id(root, album))) {
                return album;
            }
            for (File photo : photos(album)) {
                if (id.equals(id(root, photo))) {
                    return photo;
                }
            }
        }
        return null;
    }

    private static BitmapFactory.Options bounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }

    /**
     * A number made from the first 8 bytes of the MD5 of the path below the root ("album" or
     * "album/photo.jpg"): the same file always gets the same id.
     */
    private static String id(File root, File file) {
        String relativePath = file.getParentFile().equals(root)
                ? file.getName() : file.getParentFile().getName() + "/" + file.getName();
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(relativePath.getBytes("UTF-8"));
            long id = 0;
            for (int i = 0; i < 8; i++) {
                id = (id << 8) | (digest[i] & 0xff);
            }
            return Long.toString(id & Long.MAX_VALUE);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The last-modified time as Graph writes times, e.g. 2016-01-31T12:00:00+0000.
     */
    private static String time(File file) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(file.lastModified()));
    }
}
