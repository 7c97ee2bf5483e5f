/*
 * Turns raw byte responses from a serial barcode scanner into readable results. Both public entry
 * points branch on the byte at index 1. parsePacket handles only the -13 (0xF3) kind: it checks
 * the two trailing checksum bytes and then keeps the printable decode bytes. parseResponse builds
 * a text description for several response kinds: engine lookups (-92), parameter reports (-58),
 * ACK/NAK (-48/-47), decoded data (-13) and events (-10). Name lookups go through a
 * ScannerConfigTables built over three maps that this object owns. A reusable 1024-byte buffer is
 * kept between parseResponse calls.
 */
package com.cyvavel.hardware.barcode;

import android.util.Log;

import com.cyvavel.hardware.BarCodeReader2;

import java.util.Arrays;
import java.util.HashMap;

/**
 * 各种二维码数据解码
 */
public class ScannerResponseParser {
    /**
     * Used only by the -13 branch of parseResponse, which passes the caller's reader to
     * onDecodeData before it builds the result text.
     */
    private BarCodeReaderEncoder encoder;
    /**
     * Looked up through tables.getEngineNames() with a lowercase hex string that has no leading
     * zero, so a type byte of 0x05 is looked up as "5".
     */
    private HashMap<String, String> engineNames;
    /**
     * Looked up through tables.getSymbologyNames() with the byte at index 4 of a -13 response,
     * boxed as a Byte key.
     */
    private HashMap<Byte, String> symbologyNames;
    /**
     * Looked up through tables.getParamNames() with the parameter tag byte at index 5 of a 9-byte
     * -58 response.
     */
    private HashMap<Byte, String> paramNames;
    private ScannerConfigTables tables;
    /**
     * Scratch space reused by every -92 response; a copy into it stops at 1024 bytes even when the
     * packet is longer, and bytes left from an earlier call stay past the new count.
     */
    private byte[] buffer = new byte[1024];

    /**
     * The three maps start empty and are handed to ScannerConfigTables. Every later lookup reads
     * them through the tables getters, so the labels returned depend on what that object stores or
     * returns.
     */
    public ScannerResponseParser() {
        this.encoder = new BarCodeReaderEncoder();
        this.engineNames = new HashMap<>();
        this.symbologyNames = new HashMap<>();
        this.paramNames = new HashMap<>();
        this.tables = new ScannerConfigTables(this.engineNames, this.symbologyNames, this.paramNames);
    }

    //扫描码数据格式
    private String describeDataFormat(byte format) {
        // Each known code from 0 to 7 appends a field layout after the heading. Any other code
        // returns the heading alone. Code 7 has no break but falls straight into default, which
        // only breaks, so the result is the same.
        String label = "Scan Data Transmission Format：";
        switch (format) {
            case 0:   label = label + "Data As Is"; break;
            case 1:   label = label + "<DATA> <SUFFIX 1>"; break;
            case 2:   label = label + "<DATA> <SUFFIX 2>"; break;
            case 3:   label = label + "<DATA> <SUFFIX 1> <SUFFIX 2>"; break;
            case 4:   label = label + "<PREFIX> <DATA >"; break;
            case 5:   label = label + "<PREFIX> <DATA> <SUFFIX 1>"; break;
            case 6:   label = label + "<PREFIX> <DATA> <SUFFIX 2>"; break;
            case 7:   label = label + "<PREFIX> <DATA> <SUFFIX 1> <SUFFIX 2>";
            default: break;
        }

        return label;
    }
    //过滤数据
    private byte[] extractPrintable(byte[] packet)
    {
        // Keeps only printable ASCII (32 to 126) and stops at the first 0xFC. Only the decode
        // data is tested: the five header bytes and the two checksum bytes are skipped. Bytes are
        // signed, so values from 0x80 up never pass. Example: data 41 0A 42 FC 43 yields "AB".
        byte[] data=new byte[packet.length];
        // Both lengths logged here are equal, because data is sized from packet before any
        // filtering.
        Log.d("BarCodeReaderResult","b data length"+packet.length+"asciiData length"+data.length);
        int i = 5;
        int count = 0;
        // The bound uses data.length, which equals packet.length, so the last two bytes are never
        // scanned. A packet of 7 bytes or fewer gives 5 < 5 as false at once and yields an empty
        // array.
        while(i<data.length-2&&packet[i]!=(byte)0xfc){
            if(packet[i]>=32&&packet[i]<=126)
            {
                count++;
                // count is raised before the write, so count - 1 is the next free slot, and data
                // stays packed with no gaps.
                data[count-1] = packet[i];

            }
            i++;

        }
        // Trims the oversized work array down to the printable bytes actually kept.
        byte[] asciiData = new byte[count];
        System.arraycopy(data, 0, asciiData, 0, asciiData.length);
        return asciiData;
    }
    //串口波特率
    private String describeBaudRate(byte rate) {
        // Maps codes 1 to 8 onto the rates 300 to 38400. Code 1 yields "BaudRate： 300" with a
        // space after the colon. Any other code returns the bare heading.
        String label = "BaudRate：";
        switch (rate) {
            case 1:
                label = label + " 300";
                break;
            case 2:
                label = label + "600";
                break;
            case 3:
                label = label + "1200";
                break;
            case 4:
                label = label + "2400";
                break;
            case 5:
                label = label + "4800";
                break;
            case 6:
                label = label + "9600";
                break;
            case 7:
                label = label + "19200";
                break;
            case 8:
                label = label + "38400";
        }

        return label;
    }

    /**
     * Treats value as tenths of a second for the multiples of ten from 10 to 90, so 30 appends
     * "3.0 sec". Any other value returns prefix unchanged. Callers pass their accumulated text as
     * prefix, so the seconds are appended to it.
     */
    private String appendSeconds(byte value, String prefix) {
        String label = prefix;
        switch (value) {
            case 10:
                label = prefix + "1.0 sec";
                break;
            case 20:
                label = prefix + "2.0 sec";
                break;
            case 30:
                label = prefix + "3.0 sec";
                break;
            case 40:
                label = prefix + "4.0 sec";
                break;
            case 50:
                label = prefix + "5.0 sec";
                break;
            case 60:
                label = prefix + "6.0 sec";
                break;
            case 70:
                label = prefix + "7.0 sec";
                break;
            case 80:
                label = prefix + "8.0 sec";
                break;
            case 90:
                label = prefix + "9.0 sec";
        }

        return label;
    }

    /**
     * 校验
     */
    private static boolean verifyChecksum(byte[] packet) {
        int len = packet.length;
        // Both arrays are packet-length, but only indexes 0 and 1 are ever written. The remaining
        // slots stay zero in both, so Arrays.equals in effect compares just the two checksum
        // bytes.
        byte[] expected = new byte[len];
        byte[] actual=new byte[len];
        int j=0;
        int sum = 0;
        for(int i = 0; i < len; ++i)
        {
            // Bytes before the last two go into the sum. The last two are copied in order into
            // actual[0] and actual[1].
            if(i<len-2)
            {
                // Masking with 0xFF turns a signed byte such as -13 into 243 before it is added,
                // so bytes of 0x80 and above add positively.
                int x = 0xFF & packet[i];
                sum += x;

            }
            else if(i>=len-2)
            {
                actual[j]=packet[i];
                j++;
            }
        }

        // two's complement of the byte sum
        sum = ~sum + 1;
        // Example: bytes 02 03 FF FB sum to 5, and the negation gives 0xFFFFFFFB, so the expected
        // bytes are FF then FB; these match the trailer and the check passes.
        expected[0] = (byte)((sum >> 8) & 0xFF);
        expected[1] = (byte)(sum & 0xFF);
        Log.d("BarCodeReaderResult","");
        return Arrays.equals(actual, expected);
    }

    //扫描方式
    private String describeTriggerMode(byte mode) {
        // Only codes 0, 2, 4, 7 and 8 have names. Any other code, including 1, 3, 5 and 6, returns
        // the heading with nothing after it.
        String label = "triggerMode：";
        switch (mode) {
            case 0:
                label = label + "Level";
                break;
            case 2:
                label = label + "Pulse";
                break;
            case 4:
                label = label + "Continuous";
                break;
            case 7:
                label = label + "Blinking";
                break;
            case 8:
                label = label + "Host";
        }

        return label;
    }

    /**
     * Writes each byte as two lowercase hex digits with single spaces between them. With a Byte
     * argument, %02x prints negatives as unsigned, so {0x04, -13} becomes "04 f3". An empty array
     * gives "" and null gives null. The builder capacity of 18 is only a starting size.
     */
    private static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        } else {
            StringBuilder builder = new StringBuilder(18);
            int count = bytes.length;

            for(int index = 0; index < count; ++index) {
                byte value = bytes[index];
                if (builder.length() > 0) {
                    builder.append(' ');
                }

                builder.append(String.format("%02x", value));
            }

            return builder.toString();
        }
    }

    //是否启用
    public String formatEnableState(byte state, String name) {
        // Only the value 1 counts as enabled; 0 and every other value read as Disable. A null name
        // is concatenated as the text "null", for example "null: Enable".
        String label = name + (state == 1 ? ": Enable" : ": Disable");
        return label;
    }

    /**
     * Returns the filtered printable bytes only when byte 1 is -13 and the checksum matches. Every
     * other packet, including a -13 packet with a bad checksum, returns null. data must hold at
     * least two bytes, or indexing data[1] throws.
     */
    public byte[] parsePacket(byte[] data, BarCodeReader2 reader) {
        Log.d("BarCodeReaderResult","获得的数据"+bytesToHex(data));
        byte[] result = null;
        switch(data[1]) {
            case -13:
                // The checksum is checked on the whole packet before any bytes are filtered, so a
                // corrupted packet never yields decode bytes.
                if (verifyChecksum(data))
                {
                    Log.d("BarCodeReaderResult", "packet mode 解析正确");
                    result = this.extractPrintable(data);
                    Log.d("BarCodeReaderResult","获得的数据"+bytesToHex(result));
                }

            default:
                break;
        }

        return result;
    }

    /**
     * Returns "" by default. An input shorter than 4 bytes, or one with an unknown type byte, is
     * turned back into a String with the platform default charset. Otherwise the branch picked by
     * byte 1 builds the text from fixed byte positions. Some branches return early and skip the
     * log and tail code below.
     */
    public String parseResponse(byte[] data, BarCodeReader2 reader) {
        String result="";
        Log.d("BarCodeReaderResult", "获得的数据"+bytesToHex(data));
        if(data.length >= 4) {
            int reasonCode ;
            int num = 0;
            switch(data[1]) {
                case -92:
                    // Seven counters, one per space-separated field of the -92 payload. Fields
                    // after the seventh are not counted.
                    int[] fieldLengths= new int[]{0,0,0,0,0,0,0};
                    num=0;
                    // Copies from index 4 up to, but not including, the last two bytes. Example: a
                    // 20-byte packet copies indexes 4 to 17, so num becomes 14.
                    for(int i=4;i<data.length-2 && num<buffer.length;i++)
                    {
                        buffer[num]=data[i];
                        num++;
                    }

                    int m=0;
                    // This splits the copied bytes on spaces: fieldLengths[m] counts the non-space bytes
                    // of field m. Each space moves to the next field, so two spaces in a row leave
                    // an empty field. Counting stops after the seventh field. Example: "AB CD X"
                    // gives fieldLengths {2, 2, 1, 0, 0, 0, 0}.
                    for(int i=0;i<num && m<fieldLengths.length;i++)
                    {
                        int x = 0xFF & (buffer[i]);
                        // Comparing the hex text of the unsigned byte with "20" is the same as
                        // testing x == 0x20, the ASCII space.
                        if(!Integer.toHexString(x).equalsIgnoreCase("20"))
                        {
                            fieldLengths[m]++;
                        }
                        else {
                            m++;
                        }
                    }

                    if(fieldLengths[1]!=0) {
                        // Skips field 0, one space, field 1 and a second space to land on the
                        // first byte of field 2. Example: "AB CD X" gives 2 + 2 + 2 = 6, and
                        // buffer[6] is 'X'. If this index reaches num, "" is returned.
                        int typeIndex = (2 + fieldLengths[0] + fieldLengths[1]);
                        if(typeIndex >= num) {
                            return result;
                        }
                        int x2 = 0xFF & (buffer[typeIndex]);
                        // toHexString of the masked value is lowercase with no leading zero, so
                        // 'X' (0x58) becomes the key "58" and 0x0A becomes "a". The engine table
                        // keys must use the same form.
                        String engineCode = Integer.toHexString(x2);

                        String label = this.tables.getEngineNames().get(engineCode);
                        // A missing key makes get return null, and concatenation turns it into
                        // "null " with the trailing space.
                        return label + " ";
                    }
                    else {
                        Log.d("BarCodeReaderResult","count:"+fieldLengths[0]+" "+fieldLengths[1]+" "+fieldLengths[2]+" "+fieldLengths[3]+" "+
                                fieldLengths[4]+" "+fieldLengths[5]+" "+fieldLengths[6]);
                        // When the second field is empty, the type byte is read five bytes after
                        // the end of field 0. Example: fieldLengths[0] = 3 reads buffer[8].
                        if(fieldLengths[0] + 5 >= num) {
                            return result;
                        }
                        int x2 = 0xFF & (buffer[fieldLengths[0] + 5]);
                        String engineCode = Integer.toHexString(x2);
                        Log.d("BarCodeReaderResult","engine vision"+engineCode);
                        String label = this.tables.getEngineNames().get(engineCode);

                        // Unlike the branch above, this returns the lookup result with no added
                        // space, so a missing key returns null here rather than text.
                        return label;
                    }

                case -58:
                    // A report of 10 bytes or more is read as fixed tag/value pairs at indexes
                    // 5/6, 7/8, 9/10, 11/12 and 13/14. The tags used here (-21, -18, -118, -119,
                    // -100) match single-parameter cases below. Nothing is appended unless data[5]
                    // is -21, so other long reports return "".
                    if(data.length >= 10){
                        if(data[5] == -21) { //Scan Data Transmission Format
                            result = result +this.describeDataFormat(data[6]);
                            if(data[7] == -18) {
                                result=result+ "\n Packet Format:";
                                if(data[8] == 0) {
                                    result = result+ "Send Raw Decode Data";
                                } else {
                                    result = result+ "Send Packeted Decode Data";
                                }
                            }

                            // Each later pair checks the length against its value index, so
                            // data[10] is read only when the length is above 10, and so on for 12
                            // and 14.
                            if(data.length > 10 && data[9] == -118) {
                                result = result+ "\n"+this.describeTriggerMode(data[10]);
                            }

                            if(data.length > 12 && data[11] == -119) {
                                result=result+ "\nTime-out Between Same Symbol:";
                                result = this.appendSeconds(data[12], result);
                            }

                            if(data.length > 14 && data[13] == -100) {
                                result =result+ "\n"+ this.describeBaudRate(data[14]);
                            }
                        }
                        // Leaves the -58 case for every report of 10 bytes or more, so the 9-byte
                        // path below runs only for shorter ones.
                        break;
                    }
                    // A 9-byte report carries one parameter: tag at index 5, value at index 6.
                    // Lengths 4 to 8 fall through to the error text.
                    if(data.length == 9) {
                        // Tags 0 to 44, 46 to 48 and 82 to 94 are plain on/off flags named from
                        // the param table. Example: tag 10 with value 1 gives the table name plus
                        // ": Enable". Tag 45 and tags 49 to 81 are outside these ranges and get
                        // their own cases below.
                        if(data[5] >= 0 && data[5] <= 44) {
                            result = this.tables.getParamNames().get(data[5]);
                            result = this.formatEnableState(data[6], result);
                        } else if(data[5] >= 46 && data[5] <= 48) {
                            result = this.tables.getParamNames().get(data[5]);
                            result = this.formatEnableState(data[6], result);
                        } else if(data[5] >= 82 && data[5] <= 94) {
                            result = this.tables.getParamNames().get(data[5]);
                            result = this.formatEnableState(data[6], result);
                        } else {

                            // Tags here are signed byte values, so the negative cases stand for
                            // bytes of 0x80 and above. Several cases append to the empty result
                            // and so start with "\n". When an inner switch has no match for the
                            // value, only the heading is kept, for example "Parity:" alone.
                            switch(data[5]) {
                                case -128:
                                    if(data[6] == 0) {
                                        result = "Power Mode:Continuous Power";
                                    } else {
                                        result = "Power Mode:Low Power";
                                    }
                                    break;
                                case -120:
                                    // Laser On Time shares appendSeconds with other timers, so a
                                    // value of 50 yields "\nLaser On Time:5.0 sec".
                                    result = result+ "\nLaser On Time:";
                                    result = this.appendSeconds(data[6], result);
                                    break;
                                case -119:
                                    result = result+"\nTime-out Between Same Symbol:";
                                    result = this.appendSeconds(data[6], result);
                                    break;
                                case -118:
                                    result=this.describeTriggerMode(data[6]);
                                    break;
                                case -116:
                                    result =result+ "\nBeeper Volume:";
                                    switch(data[6]) {
                                        case 0:
                                            result =result+ "High";
                                            break;
                                        case 1:
                                            result = result+ "Medium";
                                            break;
                                        case 2:
                                            result = result+ "Low";
                                    }
                                    break;
                                case -111:
                                    result = result+ "\nBeeper Tone:";
                                    switch(data[6]) {
                                        case 0:
                                            result = result+ "High Frequency";
                                            break;
                                        case 1:
                                            result = result+ "Medium Frequency";
                                            break;
                                        case 2:
                                            result = result+"Low Frequency";
                                    }
                                    break;
                                case -101:
                                    result=result+ "\nHost Serial Response Time-out:";
                                    result = this.appendSeconds(data[6], result);
                                    break;
                                case -100:
                                    result = this.describeBaudRate(data[6]);
                                    break;
                                case -99:
                                    result =result+ "Stop Bit Select:";
                                    switch(data[6]) {
                                        case 1:
                                            result =result+ "1 Stop Bit";
                                            break;
                                        case 2:
                                            result = result+ "2 Stop Bits";
                                    }
                                    break;
                                case -98:
                                    result = result + "Parity:";
                                    switch(data[6]) {
                                        case 0:
                                            result = result+ "Odd";
                                            break;
                                        case 1:
                                            result =result+ "Even";
                                            break;
                                        case 2:
                                            result =result+ "Mark";
                                            break;
                                        case 3:
                                            result = result+ "Space";
                                            break;
                                        case 4:
                                            result =result+ "None";
                                    }
                                    break;
                                case -97:
                                    if(data[6] == 0) {
                                        result = "Disable ACK/NAK";
                                    } else {
                                        result = "Enable ACK/NAK";
                                    }
                                break;
                                    case -65:
                                        result = result+ "Scan Angle:";
                                        switch(data[6]) {
                                            // The angle values are signed bytes, so -75 and -73
                                            // stand for 0xB5 and 0xB7 in the packet.
                                            case -75:
                                                result = result+ "Narrow Angle (35°)";
                                                break;
                                            case -73:
                                                result = result+ "Wide Angle (47°)";
                                        }
                                        break;
                                    case -32:
                                        result = result+ "Convert EAN-8 to EAN-13 Type:";
                                        switch(data[6]) {
                                            case 0:
                                                result = result+ "Type Is EAN-8";
                                                break;
                                            case 1:
                                                result = result+ "Type Is EAN-13";
                                        }
                                        break;
                                    case -25:
                                        switch(data[6]) {
                                            case 0:
                                                result = "Disable Code 32 Prefix";
                                                break;
                                            case 1:
                                                result = "Enable Code 32 Prefix";
                                        }
                                        break;
                                    case -21:
                                        result = this.describeDataFormat(data[6]);
                                        break;
                                    case -20:
                                        switch(data[6]) {
                                            case 0:
                                                result = "Disable Parameter Scanning";
                                                break;
                                            case 1:
                                                result = "Enable Parameter Scanning";
                                        }
                                        break;
                                    case -19:
                                        result = result+ "\nAim Duration:";
                                        result = this.appendSeconds(data[6], result);
                                        break;
                                    case -18:
                                        if(data[6] == 0) {
                                            result = "Send Raw Decode Data";
                                        } else {
                                            result = "Send Packeted Decode Data";
                                        }
                                        break;
                                    case -17:
                                        result = "Host Character Time-out:";
                                        result = this.appendSeconds(data[6], result);
                                        break;
                                    case -16:
                                        // Only this case reads a third byte: data[6] picks the
                                        // feature and data[7] gives its state. An unmatched
                                        // feature leaves result "", which yields ": Enable" or ":
                                        // Disable". Codes 2 and 3 both give "Boot Up Event".
                                        switch(data[6]) {
                                            case -115:
                                                result = "Convert RSS to UPC/EAN";
                                                break;
                                            case -111:
                                                result = "Beeper Frequency Adjustment";
                                                break;
                                            case -104:
                                                result = "Chinese 2 of 5";
                                                break;
                                            case 0:
                                                result = "Decode Event";
                                                break;
                                            case 2:
                                                result = "Boot Up Event";
                                                break;
                                            case 3:
                                                result = "Boot Up Event";
                                                break;
                                            case 82:
                                                result = " RSS-14";
                                                break;
                                            case 83:
                                                result = " RSS-Limited";
                                                break;
                                            case 84:
                                                result = " RSS-Expanded ";
                                        }

                                        result = this.formatEnableState(data[7], result);
                                        break;
                                    case 45:
                                        result = "Transmit Code ID Character:";
                                        switch(data[6]) {
                                            case 0:
                                                result = result+"None";
                                                break;
                                            case 1:
                                                result = result+"Aim Code ID Character";
                                                break;
                                            case 2:
                                                result = result+"Symbol Code ID Character";
                                        }
                                        break;
                                    case 49:
                                        result = "I 2 of 5 Check Digit Verification:";
                                        switch(data[6]) {
                                            case 0:
                                                result = result+"Disable";
                                                break;
                                            case 1:
                                                result = result+"USS Check Digit ";
                                                break;
                                            case 2:
                                                result = result+"OPCC Check Digit ";
                                        }
                                        break;
                                    case 50:
                                        result = "MSI Check Digits:";
                                        switch(data[6]) {
                                            case 0:
                                                result = result+"One MSI Check Digit";
                                                break;
                                            case 1:
                                                result = result+"Two MSI Check Digit ";
                                        }
                                        break;
                                    case 51:
                                        result = "MSI Check Digit Algorithm:";
                                        switch(data[6]) {
                                            case 0:
                                                result = result+"MOD 10/ MOD 11";
                                                break;
                                            case 1:
                                                result = result+"MOD 10/ MOD 10 ";
                                        }
                                        break;
                                    case 52:
                                        result = "Code 11 Check Digit Verification:";
                                        switch(data[6]) {
                                            case 0:
                                                result= result+"Disable";
                                                break;
                                            case 1:
                                                result= result+"One Check Digit ";
                                                break;
                                            case 2:
                                                result = result+"Two Check Digits ";
                                        }
                                        break;
                                        case 54:
                                            result = "CLSI Editing:";
                                        switch(data[6]) {
                                            case 0:
                                                result = result+"Disable CLSI Editing";
                                                break;
                                            case 1:
                                                result = result+"Enable CLSI Editing ";
                                        }
                                        break;
                                    case 55:
                                        result = "NOTIS Editing:";
                                        switch(data[6]) {
                                            case 0:
                                                result = result+"Disable NOTIS Editing";
                                                break;
                                            case 1:
                                                result = result+"Enable NOTIS Editing ";
                                        }
                                        break;
                                    case 56:
                                        result = "Beep After Good Decode:";
                                        switch(data[6]) {
                                            case 0:
                                                result = result+"Do Not Beep After Good Decode";
                                                break;
                                            case 1:
                                                result = result+"Beep After Good Decode ";
                                        }
                                        break;
                                    case 67:
                                        // Only value 1 gives the enabled wording. The chosen
                                        // phrase is then put after the heading, giving
                                        // "Bi-directional Redundancy: Enable Bi-directional
                                        // Redundancy".
                                        if(data[6] == 1) {
                                            result = " Enable Bi-directional Redundancy";
                                        } else {
                                            result = " Disable Bi-directional Redundancy";
                                        }

                                        result = "Bi-directional Redundancy:" + result;
                                        break;
                                    case 77:
                                        result = "UPC/EAN Security Level:";
                                        switch(data[6]) {
                                            case 0:
                                                result = result+"UPC/EAN Security Level 0";
                                                break;
                                            case 1:
                                                result=result+"UPC/EAN Security Level 1";
                                                break;
                                            case 2:
                                                result=result+"UPC/EAN Security Level 2";
                                                break;
                                            case 3:
                                                result=result+"UPC/EAN Security Level 3";
                                        }
                                        break;
                                    case 78:
                                        result = "Linear Code Type Security Level:";
                                        switch(data[6]) {
                                            case 1:
                                                result=result+"Linear Security Level 1";
                                                break;
                                            case 2:
                                                result=result+"Linear Security Level 2";
                                                break;
                                            case 3:
                                                result=result+"Linear Security Level 3";
                                                break;
                                            case 4:
                                                result=result+"Linear Security Level 4";
                                        }
                                        break;
                                    case 80:
                                        result=result+ "\nDecode UPC/EAN Supplemental Redundancy:";
                                        result = this.appendSeconds(data[6], result);
                                        break;
                                    case 104:
                                        // Integer.toHexString takes the signed byte widened to
                                        // int, so 13 prints "d" but -1 prints "ffffffff". The same
                                        // holds for the two suffix cases below.
                                        result = "Scan Prefix values:"+Integer.toHexString(data[6]);
                                        break;
                                    case 105:
                                        result = "Scan Suffix values:"+Integer.toHexString(data[6]);
                                        break;
                                    case 106:
                                        result = "Scan Suffix values:"+Integer.toHexString(data[6]);
                                        break;
                                       case 110:
                                    result =result+ "\nIntercharacter Delay:";
                                    result = this.appendSeconds(data[6], result);
                                    break;
                                    default:
                                        // An unknown tag returns the still-empty result at once
                                        // and skips the log line below.
                                        return result;
                            }

                            Log.d("BarCodeReaderResult",result);
                        }
                    } else {
                        // Reached for -58 responses of 4 to 8 bytes, which are neither the 9-byte
                        // single form nor the long combined form.
                        result = "返回值出错";
                    }
                    break;
                case -48:
                    result = "CMD_ACK";
                    break;
                case -47:
                    result = "CMD_NAK";
                    // data.length is already at least 4 here, so this message covers exactly the
                    // 4-byte NAK. Longer ones read the reason from index 4. Codes other than 1, 2
                    // and 6 leave plain "CMD_NAK".
                    if(data.length < 5) {
                        result = "illegal opeation!";
                    } else {
                        reasonCode = data[4];
                        switch(reasonCode) {
                            case 1:
                                result = result+" Reason:Checksum failure";
                                break;
                            case 2:
                                result = result+" Reason:Unknown message";
                                break;
                            case 6:
                                result = result+" Reason:Denied";
                        }
                    }
                    break;
                case -13:
                    if(data.length < 5) {
                        result = new String(data);
                        break;
                    }
                    // num is still 0 from its declaration, since the -92 branch that changes it is
                    // a separate case. The payload takes every byte from index 5 to the end of the
                    // array.
                    byte[] payload = new byte[data.length - 5];
                    String symbologyName = this.tables.getSymbologyNames().get(data[4]);

                    for(int i = 5; i < data.length; ++i) {
                        payload[num++] = data[i];
                    }

                    // The reader is notified before the text is built. The result has the
                    // symbology name on the first line and the payload, decoded with the platform
                    // default charset, on the second. A missing name appears as "null".
                    this.encoder.onDecodeData(reader);
                    result = symbologyName + "\n" + new String(payload);
                    break;
                case -10:
                    // A -10 response without an event byte at index 4 returns the empty string.
                    if(data.length < 5) {
                        break;
                    }
                    // Only event codes 1, 3, 7, 8, 10 and 15 are named. Any other code leaves
                    // result as "".
                    switch(data[4]) {
                        case 1:
                            result = "Decode Event:Non parameter decode";
                            break;
                        case 3:
                            result = "Boot Up Event:System power-up";
                            break;
                        case 7:
                            result = "Parameter Event:Parameter entry error";
                            break;
                        case 8:
                            result = "Parameter Event:Parameter stored";
                            break;
                        case 10:
                            result = "Defaults set (and parameter event is enabled by\ndefault)";
                            break;
                        case 15:
                            result = "Parameter Event:Number expected";
                    }
                    break;
                default:
                    // Any other type byte is returned as the raw bytes decoded with the platform
                    // default charset, with no checksum or structure check.
                    result = new String(data);
                    break;

            }
        } else {
            result = new String(data);
        }


        return result;
    }
}
