// Stand-in for the image picker library com.esafirm.imagepicker (not served here): a small working
// replacement that asks the system for an image (ACTION_GET_CONTENT) and reads the picked file back.
package com.esafirm.imagepicker.features;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.esafirm.imagepicker.model.Image;

import java.util.Collections;
import java.util.List;

public class ImagePicker {

    private final Fragment fragment;

    private ImagePicker(Fragment fragment) {
        this.fragment = fragment;
    }

    public static ImagePicker create(Fragment fragment) {
        return new ImagePicker(fragment);
    }

    public ImagePicker single() {
        return this;
    }

    public ImagePicker folderMode(boolean folderMode) {
        return this;
    }

    public ImagePicker toolbarFolderTitle(String title) {
        return this;
    }

    public ImagePicker showCamera(boolean showCamera) {
        return this;
    }

    public ImagePicker theme(int theme) {
        return this;
    }

    public void start(int requestCode) {
        fragment.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), requestCode);
    }

    public static List<Image> getImages(Intent data) {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) return null;
        return Collections.singletonList(new Image(uri.getPath()));
    }
}
