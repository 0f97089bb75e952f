/*
 * Writes a recording's audio to a target file in WAV form.
 */
package com.welmelix.quabevik.data.access;

import java.io.File;
import java.io.IOException;

public interface WavWriter {

    public void writeWav (File target) throws AccessException, IOException;

}
