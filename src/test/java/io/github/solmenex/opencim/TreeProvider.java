/*
 * Serves a local folder through the documents contract so the copy from a picked folder can be
 * tested. register creates the provider under a fixed authority and returns a tree URI whose id is
 * the folder's absolute path. query lists the direct children of the document a URI names, each
 * child's id again being its absolute path, and openFile opens a child for reading. Insert,
 * update, delete and getType do nothing.
 */
package io.github.solmenex.opencim;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * A documents provider over a folder of this machine, as the picker hands one on; document ids are
 * paths. It speaks the documents contract as a plain ContentProvider, since Robolectric's content
 * resolver calls the pre-O query form, which DocumentsProvider refuses.
 */
public class TreeProvider extends ContentProvider {
    static final String AUTHORITY = "io.github.solmenex.opencim.test.tree";

    /** Registers the provider and returns the tree URI that the picker would answer with. */
    static Uri register(File root) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        Robolectric.buildContentProvider(TreeProvider.class).create(info);
        // The tree's id is the root's absolute path, so a document id from this tree can be passed
        // straight to new File.
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, root.getAbsolutePath());
    }

    @Override public boolean onCreate() { return true; }

    /** The children of the document that a children URI names. */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Values are added by column name, so columns left out of the projection are skipped, and
        // requested columns not filled here stay null.
        MatrixCursor c = new MatrixCursor(projection);
        // The id must name a readable directory, because listFiles returns null otherwise.
        // selection and sort are ignored, so rows come in listFiles order.
        for (File f : new File(DocumentsContract.getDocumentId(uri)).listFiles())
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, f.getAbsolutePath())
                    .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                    .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_SIZE, f.length());
        return c;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Files are always opened read-only, whatever mode is asked for.
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
