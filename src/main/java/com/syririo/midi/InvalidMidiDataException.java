/*
 * Checked exception for MIDI data the API rejects, such as an invalid status in FastShortMessage.
 * It only forwards an optional detail message to Exception.
 */
package com.syririo.midi;

/**
 * This exception is thrown whenever invalid midi data was handed in to
 * the MIDI API.
 *
 */

public class InvalidMidiDataException extends Exception{
    /**
     * Constructs an <code>InvalidMidiDataException</code> that has
     * <code>null</code> as the error detail message.
     */
    public InvalidMidiDataException(){
        super();
    }


    /**
     * Constructs an <code>InvalidMidiDataException</code> with the
     * specified detail message.
     *
     * @param message a description of what the exception means
     */
    public InvalidMidiDataException(String message){
        super(message);
    }
}
