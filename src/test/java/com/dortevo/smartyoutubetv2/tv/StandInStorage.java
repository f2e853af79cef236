/*
 * The phone's shared storage as the system's pickers hand it out, for the app under Robolectric: a documents
 * provider under the external storage's authority whose "primary:" documents are the files under one folder of this
 * machine. A tree the picker answers with (tree) is a folder there; the app makes, writes and deletes documents in it
 * as on a phone. A document the file pickers answer with (document) is a file there. That folder, set by install, is
 * its only state, shared by the process.
 */
package com.dortevo.smartyoutubetv2.tv;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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

    /**
     * The file pickers' answer for the document at path of the storage: made empty for a new document (create), else
     * an absolute path of this machine is copied to the storage's Download folder first.
     */
    public static Uri document(String path, boolean create) throws IOException {
        File from = new File(path);
        String id = !create && from.isAbsolute() ? "Download/" + from.getName() : path;
        File file = new File(sRoot, id);
        file.getParentFile().mkdirs();
        if (!id.equals(path)) {
            Files.copy(from.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else if (create) {
            file.createNewFile();
        }
        return DocumentsContract.buildDocumentUri(AUTHORITY, "primary:" + id);
    }

    /** The storage's file of a document URI. */
    public static File file(Uri document) {
        return file(DocumentsContract.getDocumentId(document));
    }

    private static File file(String id) {
        return new File(sRoot, id.substring(id.indexOf(':') + 1));
    }

    /**
     * Robolectric's resolver asks a provider with the query of before Android O, which a documents provider refuses;
     * this asks it as a phone's resolver does (the name of a picked file, say).
     */
    @Implements(DocumentsProvider.class)
    public static class Queries {
        @RealObject
        private DocumentsProvider mProvider;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            return mProvider.query(uri, projection, (Bundle) null, null);
        }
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
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME});
        cursor.newRow().add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, id)
                .add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, file(id).getName());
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
