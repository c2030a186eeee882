/*
 * Exposes a single cache file through a ContentProvider. getType and openFile compare the URI path
 * exactly with PATH, so any other path gives a null type or FileNotFoundException, and the
 * authority is not checked. openFile looks the file up on each call and keeps no state.
 */
package com.ralvomex.appupdates;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the verified update that UpdateActivity leaves at getCacheDir()/updates/verified.apk to
 * Android's installer, read only, as content://<package>.updates/verified.apk. Nothing else is
 * served.
 */
public final class UpdateProvider extends ContentProvider {
    private static final String PATH = "/verified.apk";

    /**
     * There is no setup, so nothing needs to exist until openFile is called.
     */
    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        return PATH.equals(uri.getPath()) ? "application/vnd.android.package-archive" : null;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode must equal "r" exactly, so "w", "rw" and even "rt" are refused.
        if (!PATH.equals(uri.getPath()) || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
        File apk = new File(new File(getContext().getCacheDir(), "updates"), "verified.apk");
        // A missing file also ends in FileNotFoundException, which ParcelFileDescriptor.open
        // throws.
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
