/*
 * Keeps the pictures and folders loader references in a fragment whose setRetainInstance(true)
 * makes the same instance, with its fields, survive recreation of its activity.
 */
package com.valvofen.paint.appcomponents;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.valvofen.paint.loaders.FoldersLoader;
import com.valvofen.paint.loaders.PicturesLoader;

public class MainActivityFragment extends Fragment {
    public static final String TAG = "com.valvofen.paint.appcomponents.MainActivityFragment";

    public PicturesLoader picturesLoader;
    public FoldersLoader foldersLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
}
