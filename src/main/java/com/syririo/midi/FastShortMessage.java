/*
 * Holds a short MIDI message packed into one int: the status byte in bits 0–7, data1 in bits 8–15
 * and data2 in bits 16–23. The getters mask and shift this int instead of using the superclass's
 * storage. The setters rebuild the int and call the inherited getDataLength only to reject an
 * invalid status. getMessage and getLength recompute the size from the status byte on every call,
 * so a new status can change how many bytes come back.
 */
package com.syririo.midi;

class FastShortMessage extends ShortMessage {
    
    /**
     * The int constructor stores its argument as is, but every getter masks, so bits above 23 are
     * never seen.
     */
    private int packedMsg;
    
    public FastShortMessage(int packedMsg) throws InvalidMidiDataException{
        super();
        this.packedMsg = packedMsg;
        // The result is discarded. Only the status byte is checked here, and the data bytes are
        // stored without any range check.
        getDataLength(packedMsg & 0xff);  //for validation
    }

    public FastShortMessage(ShortMessage msg){
        super();
        // Example: status 0x90, data1 0x3C and data2 0x64 pack to 0x643C90.
        this.packedMsg = msg.getStatus()
                | (msg.getData1() << 8)
                | (msg.getData2() << 16);
    }
    
    
    int getPackedMsg(){
        return this.packedMsg;
    }

    /**
     * Obtains a copy of the complete MIDI message data as a byte array.
     * The length of the array is returned by #getLength()
     *
     * @return a freshly allocated copy of the message as a byte array
     */
    @Override
    public byte[] getMessage(){

        // Adds one for the status byte to the status's data length. With 0x643C90 and a data
        // length of 2, this gives the array {0x90, 0x3C, 0x64}. Any stored byte beyond the length
        // is left out.
        int returnedLength = getDataLength(packedMsg & 0xff) + 1;
        byte[] returnedArray = new byte[returnedLength];

        if(returnedLength > 0){
            returnedArray[0] = (byte) (packedMsg & 0xff) ;
            if(returnedLength > 1){
                returnedArray[1] = (byte) ((packedMsg & 0xff00) >> 8) ;
                if(returnedLength > 2)
                    returnedArray[2] = (byte) ((packedMsg & 0xff0000) >> 16) ;
            }
        }

        return returnedArray;
    }

    /**
     * Returns the length of the complete MIDI message, in bytes.
     *
     * @return message length in bytes
     */
    @Override
    public int getLength(){
        return getDataLength(packedMsg & 0xff) + 1;
    }

    @Override
    public void setMessage(int status) {

        int dataLength = getDataLength(status);  //throws InvalidMidiDataException
        if(dataLength != 0){                    //ensure invalid status is detected
            super.setMessage(status);
        }

        // Keeps both data bytes and swaps only the low byte. For example, 0x643C90 with status
        // 0x80 becomes 0x643C80.
        packedMsg = (packedMsg & 0xffff00) | (status & 0xff);
    }

    @Override
    public void setMessage(int status, int data1, int data2){

        // Only the status is validated. Each data byte is then cut to its low 8 bits before
        // packing.
        getDataLength(status);  //throws InvalidMidiDataException
        //DO NOT use super
        
        packedMsg = ((status & 0xff)
                | ((data1 & 0xff) << 8)
                | ((data2 & 0xff) << 16));
    }

    @Override
    public void setMessage(int command, int channel, int data1, int data2){

        // Validation looks at command alone. Only the high nibble of command and the low nibble of
        // channel are kept, so command 0x90 with channel 3, data1 0x3C and data2 0x64 packs to
        // 0x643C93.
        getDataLength(command);  //throws InvalidMidiDataException
        //DO NOT use super
        
        packedMsg = ((command & 0xf0)
                | (channel & 0xf)
                | ((data1 & 0xff) << 8)
                | ((data2 & 0xff) << 16));
    }

    /**
     * Obtains the MIDI channel associated with this event,
     * assuming that it is a channel message.
     * For <code>ShortMessage</code>s which are not channel
     * messages, you cannot call this method.
     * <p>
     * For </a href=MetaMessage>MetaMessages</a>,
     * the result returned is undefined.
     *
     * @return MIDI channel number associated with message, if it is a
     * channel message; otherwise undefined
     * @see ShortMessage#getStatus()
     */
    @Override
    public int getChannel(){
        return (packedMsg & 0x0000000f);
    }

    /**
     * Obtains the MIDI command associated with this event.
     * For channel messages, this is actually the high 4 bits of the
     * status byte used to identify the message.  For system
     * messages, the entire byte is used.
     *
     * @return MIDI command associated with the event
     * @see ShortMessage#getStatus()
     */
    @Override
    public int getCommand(){
        // The high nibble stays in place, so a status of 0x93 returns 0x90, not 9.
        return (packedMsg & 0x000000f0);
    }

    /**
     * Obtains the first data byte in the message.
     *
     * @return the first data byte in the message
     */
    @Override
    public int getData1(){
        return ((packedMsg & 0x0000ff00)>>8);
    }

    /**
     * Obtains the second data byte in the message.
     *
     * @return the second data byte in the message
     */
    @Override
    public int getData2(){
        return ((packedMsg & 0x00ff0000)>>16);
    }

    /**
     * Obtains the MIDI status byte. This byte contains both the
     * MIDI channel number and the MIDI command value for channel messages.
     * For many common channel messages, it is convenient to use the
     * methods <code>getCommand()</code> and <code>getChannel()</code>.
     * <p>
     * For system messages, the MIDI status byte defines the type of system
     * message (<code>0xF0</code> through <code>0xFF</code>), which requires
     * additional data beyond the MIDI status byte to fully interpret.
     *
     * @return MIDI status byte
     */
    @Override
    public int getStatus(){
        return (packedMsg & 0x000000ff);
    }

    @Override
    public Object clone(){
        FastShortMessage returnedMsg = null;
        try{
            // The copy repeats the constructor's status check. If that check throws, clone returns
            // null instead of a message.
            returnedMsg = new FastShortMessage(this.packedMsg);
        }catch (InvalidMidiDataException e){
            returnedMsg = null;
        }
        return returnedMsg;
    }
}
