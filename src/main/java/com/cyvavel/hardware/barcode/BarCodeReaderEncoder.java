/*
 * Builds framed command byte arrays for a barcode reader and sends them through
 * BarCodeReader2.sendCommand. A frame is a length byte, an opcode, 0x04, a 0x00 byte, any optional
 * payload bytes, then a two-byte checksum from withChecksum. Each public method does nothing when
 * the reader is null.
 */
package com.cyvavel.hardware.barcode;

import android.util.Log;

import com.cyvavel.hardware.BarCodeReader2;

public class BarCodeReaderEncoder {
    private byte[] defaultCommand;
    /**
     * A complete frame that already carries its checksum, so it never passes through withChecksum.
     */
    private byte[] storeCommand;
    
    public BarCodeReaderEncoder() {
        defaultCommand=new byte[]{0x09,(byte)0xc7,0x04,(byte)0x00,(byte)0xeb,(byte)0xee,(byte)0x8a,(byte)0x89,(byte)0x9c};
        storeCommand=new byte[]{(byte)0x0d,(byte)0xc6,0x04,0x08,(byte)0xff,(byte)0xf8,0x04,(byte)0xb8,0x01,(byte)0xf8,0x05,0x08,0x03,(byte)0xfb,0x65};
    }

    // Optional bytes (lsb, msb) are left out when passed as -1
    private byte[] buildCommand(int cmdLen,int cmd,int lsb,int msb){
        byte[] command=null;
        // A cmdLen of 12 ignores cmd, lsb and msb and always sends defaultCommand plus its
        // checksum.
        if (cmdLen==12) {
            command=withChecksum(defaultCommand);
        }else{
            byte[] tmp=new byte[cmdLen];
            int index = 0;
            int engine=-1;
            int filterCode=-1;
            int symbology=-1;

            // The bytes written below must number exactly cmdLen: 4 header bytes, then engine for
            // 7, filterCode and, for opcode 0xc6, symbology for 8, then lsb and msb. For cmdLen 8
            // with 0xc6 that is 4+1+1+2 = 8; a larger count overruns tmp, a smaller one leaves
            // zero bytes at the end.
            if (cmdLen==7) {
                engine=255;
            }
            if (cmdLen==8) {
                filterCode=255;
            }
            if (cmd==198&&cmdLen==8) {
                symbology=240;
            }

            tmp[index++] =(byte)cmdLen;
            tmp[index++] =(byte)cmd;
            tmp[index++] =0x04;
            tmp[index++]=0;
            if (engine!=-1) {
                tmp[index++] =(byte)engine;
            }
            if (filterCode!=-1) {
                tmp[index++] =(byte)filterCode;
            }
            if (symbology!=-1) {
                tmp[index++] =(byte)symbology;
            }
            if (lsb!=-1) {
                tmp[index++] =(byte)lsb;
            }
            if (msb!=-1) {
                tmp[index++] =(byte)msb;
            }
            command=withChecksum(tmp);
        }
        return command;
    }

    // Appends the two's complement of the byte sum as a big-endian 16-bit checksum
    private byte[] withChecksum(byte tmp[]) {
        int len=tmp.length;
        byte raw[]=new byte[len+2];
        int sum=0;
        for (byte b:tmp){
            sum+=(b&0xff);
        }
        // Only the low 16 bits are sent. Example: initialize's body 04 a3 04 00 sums to 171, so
        // checksum is -171, sent as ff 55.
        int checksum=~sum+1;
        System.arraycopy(tmp,0,raw,0,len);
        raw[len]=(byte)((checksum>>8)&0xff);
        raw[len+1]=(byte)(checksum&0xff);
        StringBuilder sb=new StringBuilder();
        for (int i=0;i<raw.length;i++){
            sb.append(Integer.toHexString(raw[i]&0xff));
            sb.append(',');
        }
        Log.d("BarCodeReaderEncoder",sb.toString());
        return raw;
    }
    public void initialize(BarCodeReader2 bcr2){
        if(bcr2!=null){
            byte[] command=buildCommand(4,0xa3,-1,-1);
            bcr2.sendCommand(command);
        }
    }
    public void setLightLevel(BarCodeReader2 bcr2, int time){
        if(bcr2!=null){
            int value;
            try {

                // Formatting as hex and parsing back gives time*10 unchanged, and the byte cast
                // keeps its low 8 bits: time 5 gives 50, sent as 0x32. A negative product prints
                // as eight hex digits that overflow int parsing, and the catch below handles that.
                String valueStr=Integer.toHexString(time*10);
                value=Integer.valueOf(valueStr,16);
                byte[] raw=new byte[]{0x07,(byte)0xc6,0x04,0x08,(byte)0xff,(byte)0x88,(byte)value};
                byte[] command=withChecksum(raw);
                bcr2.sendCommand(command);
            } catch (Exception e) {
                System.out.println("input error");
            }
        }
    }
    public void setParameter(BarCodeReader2 bcr2,int cmdLen,byte lsb,byte msb){
        if(bcr2!=null) {
            // Masking with 0xff puts each byte in 0..255, so neither ever equals -1 and both are
            // always written into the frame.
            byte[] command=buildCommand(cmdLen,0xc6,lsb&0xff,msb&0xff);
            bcr2.sendCommand(command);
        }
    }
    public void onDecodeData(BarCodeReader2 bcr2){
        if(bcr2!=null) {
            byte[] command=buildCommand(4,0xd0,-1,-1);
            bcr2.sendCommand(command);
        }
    }
    public void restoreDefaults(BarCodeReader2 bcr2){
        if(bcr2!=null) {
            byte[] command=buildCommand(4,0xc8,-1,-1);
            bcr2.sendCommand(command);
        }
    }
    // storeCommand already ends in its checksum (fb 65), so it is sent as is.
    public void storeCommand(BarCodeReader2 bcr2){
        if(bcr2!=null) {
            bcr2.sendCommand(storeCommand);
        }
    }
}
