/*
 * Queries MediaStore for the ids of all external pictures, newest added first, and publishes them
 * as a static list that the grid's adapter reads by position. load must run before that list is
 * read, or the list is empty.
 */
package jp.dv.blur.photo.editor.ui.data;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's pictures from MediaStore, newest first, shared by the grid and the pager.
 */
public class ImageStore {

    public static List<Image> images = new ArrayList<Image>();

    public static void load(Context context) {
        List<Image> found = new ArrayList<Image>();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    found.add(new Image(cursor.getLong(0)));
                }
            } finally {
                cursor.close();
            }
        }
        // The list is built separately and then swapped in whole, so a reader never sees it half
        // filled. A null cursor leaves the list empty.
        images = found;
    }

    public static class Image {

        private final long id;

        Image(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }
    }
}
