/*
 * The phone's shared storage as the system's folder picker hands it out, for the app under Robolectric: a documents
 * provider under the external storage's authority whose "primary:" documents are the files under one folder of this
 * machine. A tree the picker answers with (tree) is a folder there; the app makes, writes and deletes documents in it
 * as on a phone. That folder, set by install, is its only state, shared by the process.
 */
package com.dortevo.smartyoutubetv2.tv;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class StandInStorage extends DocumentsProvider {
    private static final String AUTHORITY = "com.android.externalstorage.documents";
    private static File sRoot;

    /** Puts the provider in place with root as the phone's storage. */
    public static void install(File root) {
        sRoot = root;
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(StandInStorage.class).create(info);
    }

    /** The picker's answer for the folder at path of the storage (made when missing). */
    public static Uri tree(String path) {
        new File(sRoot, path).mkdirs();
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + path);
    }

    /** The storage's file of a document URI. */
    public static File file(Uri document) {
        return file(DocumentsContract.getDocumentId(document));
    }

    private static File file(String id) {
        return new File(sRoot, id.substring(id.indexOf(':') + 1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        return new MatrixCursor(new String[] {DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String id, String[] projection) {
        MatrixCursor cursor = new MatrixCursor(new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME});
        cursor.addRow(new Object[] {id, file(id).getName()});
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder) {
        return new MatrixCursor(new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID});
    }

    @Override
    public String createDocument(String parent, String mimeType, String name) throws FileNotFoundException {
        String id = parent + (parent.endsWith(":") ? "" : "/") + name;
        try {
            file(id).createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return id;
    }

    @Override
    public void deleteDocument(String id) {
        file(id).delete();
    }

    @Override
    public boolean isChildDocument(String parent, String id) {
        return id.startsWith(parent);
    }

    @Override
    public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }
}
