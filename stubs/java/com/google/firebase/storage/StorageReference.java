// Stand-in for Cloud Storage's StorageReference (the Firebase SDK is not served here): putBytes writes
// the file under stubs.storage, getDownloadUrl gives that file's URI.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.StandIns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String name) {
        // Joined as given, where Firebase normalizes repeated and trailing slashes.
        return new StorageReference(path + "/" + name);
    }

    public String getPath() {
        return path;
    }

    private File file() {
        return new File(StandIns.storageDir(), path);
    }

    public Task<Long> putBytes(byte[] bytes) {
        File file = file();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            return Tasks.forResult((long) bytes.length);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Uri> getDownloadUrl() {
        File file = file();
        // Gives a file URI here, where Firebase gives an https download URL.
        return file.isFile() ? Tasks.forResult(Uri.fromFile(file)) : Tasks.forException(new IOException("No object at " + path));
    }
}
