/*
 * Stand-in for the phone's media scanner and media provider (authority "media"): "scan_file"
 * records the file and answers its content Uri; a query of that Uri answers the file's bucket_id,
 * the hash of its lower-cased folder path.
 */
package com.gmail.nagamatu.drocap2;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaScannerProvider extends ContentProvider {
    private final List<String> files = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method)) {
            files.add(arg);
            out.putParcelable(Intent.EXTRA_STREAM,
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size()));
        }
        return out;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // An id that scan_file never handed out throws here, and the projection, selection and
        // order are ignored, whereas the media provider would return an empty cursor and apply
        // them.
        File file = new File(files.get((int)ContentUris.parseId(uri) - 1));
        MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.BUCKET_ID});
        c.addRow(new Object[] {String.valueOf(file.getParent().toLowerCase().hashCode())});
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
