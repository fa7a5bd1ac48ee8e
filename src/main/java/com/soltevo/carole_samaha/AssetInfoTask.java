package com.soltevo.carole_samaha;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a bundled asset, opened as an AssetFileDescriptor, in the background and
 * gives them to its {@link ResultListener}.
 */
final class AssetInfoTask extends TagInfoTask<AssetFileDescriptor> {

    AssetInfoTask(ResultListener listener) {
        super(listener);
    }

    @Override
    protected TagParser doInBackground(AssetFileDescriptor... files) {
        // The stream closes when this block exits, so the parser has to read all it needs inside
        // its constructor.
        try (InputStream in = files[0].createInputStream()) {
            return new TagParser(in, files[0].getLength());
        } catch (IOException e) {
            // A null result together with the error text marks the failure.
            error = e.toString();
            return null;
        }
    }
}
