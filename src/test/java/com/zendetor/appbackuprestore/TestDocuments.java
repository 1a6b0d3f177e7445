/*
 * Implements a minimal DocumentsContract provider over the local file system, where each document
 * id is an absolute file path, so tree and document URIs map straight to files. tree registers the
 * provider and builds the URI the app receives. Afterwards query lists a folder or describes one
 * file, call creates a child, and openFile opens the path directly.
 */
package com.zendetor.appbackuprestore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The device's document provider for a removable volume: each document id is a file's path.
 */
public class TestDocuments extends ContentProvider {
    static final String AUTHORITY = "com.example.documents";

    /**
     * Registers the provider and returns the tree URI of the given folder, as the tree picker does.
     */
    static Uri tree(File root) {
        // Each call creates and registers a new provider instance; it must run before the app
        // resolves the returned URI.
        Robolectric.buildContentProvider(TestDocuments.class).create(AUTHORITY);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, root.getPath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Columns follow the requested projection; values added for columns outside it are skipped
        // by MatrixCursor.
        MatrixCursor cursor = new MatrixCursor(projection);
        File file = new File(DocumentsContract.getDocumentId(uri));
        File[] children = file.listFiles();
        // A URI ending in "children" lists the folder's contents, giving no rows when the path is
        // not a readable folder; any other URI yields one row for the document itself.
        for (File row : "children".equals(uri.getLastPathSegment()) ? (children == null ? new File[0] : children) : new File[]{file}) {
            MatrixCursor.RowBuilder values = cursor.newRow();
            values.add(Document.COLUMN_DOCUMENT_ID, row.getPath());
            values.add(Document.COLUMN_DISPLAY_NAME, row.getName());
            // Every non-folder is reported with the APK MIME type, whatever its name.
            values.add(Document.COLUMN_MIME_TYPE, row.isDirectory() ? Document.MIME_TYPE_DIR : "application/vnd.android.package-archive");
            values.add(Document.COLUMN_SIZE, row.length());
            values.add(Document.COLUMN_LAST_MODIFIED, row.lastModified());
            // Folders allow creating children; files allow writing and deleting.
            values.add(Document.COLUMN_FLAGS, row.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE);
        }
        return cursor;
    }

    /**
     * Creates a document in the folder that the call's "uri" names.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The method name is not checked: any call creates a document under the parent URI passed
        // as "uri".
        Uri parent = extras.getParcelable("uri");
        File file = new File(DocumentsContract.getDocumentId(parent), extras.getString(Document.COLUMN_DISPLAY_NAME));
        try {
            // An existing name makes mkdir or createNewFile return false, and the null result
            // tells the caller creation failed.
            if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? !file.mkdir() : !file.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        Bundle out = new Bundle();
        out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, file.getPath()));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode string is parsed into open flags; a missing file raises FileNotFoundException.
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
