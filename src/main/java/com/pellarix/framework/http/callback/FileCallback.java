package com.pellarix.framework.http.callback;

import java.io.File;

/**
 * Callback for a download: the saved file.
 */
public abstract class FileCallback extends Callback<File> {
}
