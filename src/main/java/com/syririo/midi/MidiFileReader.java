/*
 * Abstract contract for MIDI file readers. From a File, an InputStream or a URL, a reader returns
 * either the file's format description or a full Sequence. Any method may throw
 * InvalidMidiDataException for data it rejects or IOException when reading fails.
 */
package com.syririo.midi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public abstract class MidiFileReader{

   public MidiFileReader(){
        super();
    }

    public abstract MidiFileFormat getMidiFileFormat(File file)
            throws InvalidMidiDataException, IOException;

    public abstract MidiFileFormat getMidiFileFormat(InputStream stream)
            throws InvalidMidiDataException, IOException;

    public abstract MidiFileFormat getMidiFileFormat(URL url)
            throws InvalidMidiDataException, IOException;

    public abstract Sequence getSequence(File file)
            throws InvalidMidiDataException, IOException;

    public abstract Sequence getSequence(InputStream stream)
            throws InvalidMidiDataException, IOException;

    public abstract Sequence getSequence(URL url)
            throws InvalidMidiDataException, IOException;

}
