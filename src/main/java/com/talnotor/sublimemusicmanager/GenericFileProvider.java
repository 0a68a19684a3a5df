package com.talnotor.sublimemusicmanager;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
    // Dummy class for FileProvider
}
