/*
 * Fills three caller-supplied maps with display names for scanner engine identifiers, symbology
 * codes and parameter numbers, all inside the constructor, so the maps are ready as soon as the
 * object exists. The maps are the caller's own objects, written in place, and the getters return
 * those same maps rather than copies. Engine identifiers are string keys, while symbology and
 * parameter codes are boxed byte keys.
 */
package com.cyvavel.hardware.barcode;

import android.util.Log;

import java.util.HashMap;

class ScannerConfigTables {
    /**
     * Keys are lowercase text such as "2a" and "ab", so lookups must use exactly that spelling;
     * "2A" or "0x2a" find nothing.
     */
    private HashMap<String, String> engineNames;
    private HashMap<Byte, String> symbologyNames;
    private HashMap<Byte, String> paramNames;

    /**
     * A null map makes the first put in the matching init method throw NullPointerException;
     * entries the caller already stored under the same keys are overwritten.
     */
    ScannerConfigTables(HashMap<String, String> engineNames, HashMap<Byte, String> symbologyNames, HashMap<Byte, String> paramNames) {
        this.engineNames = engineNames;
        this.symbologyNames = symbologyNames;
        this.paramNames = paramNames;
        initEngineNames();
        initSymbologyNames();
        initParamNames();
    }

    void initEngineNames(){
        engineNames.put("0","SE 1200 Standard");
        engineNames.put("1","SE 1200LR (Long Range)");
        engineNames.put("2","SE 1200WA (Wide Angle)");
        engineNames.put("3","SE 1200HV (High Visibility)");
        engineNames.put("4","SE 1200C1 (Class 1)");
        engineNames.put("5","SE 1200VHD (Very High Density)");
        engineNames.put("28","SE 923 Standard");
        engineNames.put("29","Reserved");
        engineNames.put("2c","Reserved");
        engineNames.put("2d","Reserved");
        engineNames.put("2a","SE 923C1 IEC Class 1");
        engineNames.put("2b","Reserved");
        engineNames.put("37","SE824");
        // Two identifiers map to the same name, so a reverse lookup from name to identifier is not
        // unique.
        engineNames.put("52","SE4500");
        engineNames.put("53","SE4500");
        engineNames.put("90","SE950-IEC825 Class1");
        engineNames.put("91","SE950-IEC825 Class2");
        engineNames.put("98","SE955-IEC825 Class1");
        engineNames.put("99","SE955-IEC825 Class2");
        engineNames.put("ab","SE965");
    }
    public HashMap<String, String> getEngineNames(){
        // Logs the entry stored under "ab" on each call, then returns the live map, so changes the
        // caller makes to it change this table.
        Log.d("getEngine",engineNames.get("ab"));
        return engineNames;
    }

    void initSymbologyNames(){
        // Keys are cast to byte, so codes above 127 wrap: (byte)136 is -120 and (byte)144 is -112.
        // A lookup must pass a Byte; an Integer 136 never matches, while a raw device byte 0x88
        // does, because it is the same -120.
        symbologyNames.put((byte)0,"Not Applicable");
        symbologyNames.put((byte)1,"Code 39");
        symbologyNames.put((byte)2,"Codabar");
        symbologyNames.put((byte)3,"Code 128");
        symbologyNames.put((byte)4,"Discrete 2 of 5");
        symbologyNames.put((byte)5,"IATA 2 of 5");
        symbologyNames.put((byte)6,"Interleaved 2 of 5");
        symbologyNames.put((byte)7,"Code 93");
        symbologyNames.put((byte)8,"UPC A");
        symbologyNames.put((byte)9,"UPC E0");
        symbologyNames.put((byte)10,"EAN 8");
        symbologyNames.put((byte)11,"EAN 13");
        // The trailing space is part of the stored name.
        symbologyNames.put((byte)14,"MSI ");
        symbologyNames.put((byte)15,"EAN 128");
        symbologyNames.put((byte)16,"UPC E1");
        symbologyNames.put((byte)21,"Trioptic Code 39");
        symbologyNames.put((byte)22,"Bookland EAN");
        symbologyNames.put((byte)23,"Coupon Code");
        symbologyNames.put((byte)35,"RSS-Limited");
        symbologyNames.put((byte)36,"RSS-14");
        symbologyNames.put((byte)37,"RSS-Expanded");
        // In this table each 2-supplement code is its base code plus 64 and each 5-supplement code
        // its base plus 128: UPC A is 8, giving 72 and 136; EAN 13 is 11, giving 75 and 139.
        symbologyNames.put((byte)72,"UPC A with 2 Supps");
        symbologyNames.put((byte)73,"UPC E0 with 2 Supps");
        symbologyNames.put((byte)75,"EAN 13 with 2 Supps");
        symbologyNames.put((byte)80,"UPC E1 with 2 Supps");
        symbologyNames.put((byte)136,"UPC A with 5 Supps");
        symbologyNames.put((byte)137,"UPC E0 with 5 Supps");
        symbologyNames.put((byte)139,"EAN 13 with 5 Supps");
        symbologyNames.put((byte)144,"UPC E1 with 5 Supps");

    }
    void initParamNames(){
        // Keys run from 1 to 239 and are all distinct, so the byte cast causes no collisions;
        // those from 128 up are stored as negatives, e.g. (byte)239 is -17.
        paramNames.put((byte)1,"UPC-A");
        paramNames.put((byte)2,"UPC-E");
        paramNames.put((byte)3,"EAN-13");
        paramNames.put((byte)4,"EAN-8");
        paramNames.put((byte)5,"Discrete 2 of 5");
        paramNames.put((byte)6,"Interleaved 2 of 5");
        paramNames.put((byte)7,"Codabar");
        paramNames.put((byte)8,"Code-128");
        paramNames.put((byte)9,"Code 93");
        paramNames.put((byte)10,"Code 11");
        paramNames.put((byte)11,"MSI");
        paramNames.put((byte)12,"UPC-E1");
        paramNames.put((byte)13,"Trioptic Code 39");
        paramNames.put((byte)14,"UCC/EAN-128");
        paramNames.put((byte)16,"Decode UPC/EAN Supplementals");
        paramNames.put((byte)17,"Code 39 Full ASCII Conversion");
        // Consecutive keys can share one label, as 18 and 19 do here and 28 through 30 below, so a
        // label alone does not identify a parameter.
        paramNames.put((byte)18,"Set Length(s) for Code 39");
        paramNames.put((byte)19,"Set Length(s) for Code 39");
        paramNames.put((byte)20,"Set Length(s) for D 2 of 5");
        paramNames.put((byte)21,"Set Length(s) for D 2 of 5");
        paramNames.put((byte)22,"Set Length(s) for I 2 of 5");
        paramNames.put((byte)23,"Set Length(s) for I 2 of 5");
        paramNames.put((byte)24,"Set Lengths for Codabar");
        paramNames.put((byte)25,"Set Lengths for Codabar");
        paramNames.put((byte)26,"Set Length(s) for Code 93");
        paramNames.put((byte)27,"Set Length(s) for Code 93");
        paramNames.put((byte)28,"Set Lengths for Code 11");
        paramNames.put((byte)29,"Set Lengths for Code 11");
        paramNames.put((byte)30,"Set Lengths for Code 11");
        paramNames.put((byte)31,"Set Length(s) for MSI ");
        paramNames.put((byte)34,"UPC-A Preamble");
        paramNames.put((byte)35,"UPC-E Preamble");
        paramNames.put((byte)36,"UPC-E1 Preamble");
        paramNames.put((byte)37,"Convert UPC-E to A");
        paramNames.put((byte)38,"Convert UPC-E1 to A");
        paramNames.put((byte)39,"EAN-8 Zero Extend");
        paramNames.put((byte)40,"Transmit UPC-A Check Digit");
        paramNames.put((byte)41,"Transmit UPC-E Check Digit");
        paramNames.put((byte)42,"Transmit UPC-E1 Check Digit ");
        paramNames.put((byte)43,"Transmit Code 39 Check Digit");
        paramNames.put((byte)44,"Transmit I 2 of 5 Check Digit");
        paramNames.put((byte)45,"Transmit Code ID Character");
        paramNames.put((byte)46,"Transmit MSI Check Digit");
        paramNames.put((byte)47,"Transmit Code 11 Check Digit(s)");
        paramNames.put((byte)48,"Code 39 Check Digit Verification");
        paramNames.put((byte)49,"I 2 of 5 Check Digit Verification");
        paramNames.put((byte)50,"MSI Check Digits");
        paramNames.put((byte)51,"MSI Check Digit Algorithm");
        paramNames.put((byte)52,"Code 11 Check Digit Verification");
        paramNames.put((byte)54,"CLSI Editing");
        paramNames.put((byte)55,"NOTIS Editing");
        paramNames.put((byte)56,"Beep After Good Decode");
        paramNames.put((byte)67,"Bi-directional Redundancy");
        paramNames.put((byte)77,"UPC/EAN Security Level");
        paramNames.put((byte)78,"Linear Code Type Security Levels");
        paramNames.put((byte)80,"Decode UPC/EAN Supplemental Redundancy");
        paramNames.put((byte)82,"Convert I 2 of 5 to EAN 13");
        paramNames.put((byte)83,"Bookland EAN");
        paramNames.put((byte)84,"ISBT 128");
        // The leading space here, like trailing spaces elsewhere, is stored as written and matters
        // for exact string comparison.
        paramNames.put((byte)85," UCC Coupon Extended Code");
        paramNames.put((byte)86,"Convert Code 39 to Code 32 ");
        paramNames.put((byte)94,"Transmit “No Read” Message");
        paramNames.put((byte)104,"Suffix 1");
        paramNames.put((byte)105,"Prefix");
        paramNames.put((byte)106,"Suffix 2");
        paramNames.put((byte)110,"Intercharacter Delay");
        paramNames.put((byte)128,"Power Mode");
        paramNames.put((byte)136,"Laser On Time");
        paramNames.put((byte)137,"Time-out Between Same Symbol");
        paramNames.put((byte)138,"Trigger Mode");
        paramNames.put((byte)140,"Beeper Volume");
        paramNames.put((byte)145,"Beeper Tone");
        paramNames.put((byte)155,"Host Serial Response Time-out");
        paramNames.put((byte)156,"Baud Rate");
        paramNames.put((byte)157,"Stop Bit Select");
        paramNames.put((byte)158,"Parity");
        paramNames.put((byte)159,"Software Handshaking");
        paramNames.put((byte)191,"Scan Angle");
        paramNames.put((byte)224,"Convert EAN-8 to EAN-13 Type");
        paramNames.put((byte)231,"Code 32 Prefix");
        paramNames.put((byte)235,"Scan Data Transmission Format");
        paramNames.put((byte)236,"Parameter Scanning");
        paramNames.put((byte)237,"Aim Duration");
        paramNames.put((byte)238,"Decode Data Packet Format");
        paramNames.put((byte)239,"Host Character Time-out");
    }

    /**
     * Returns the live map filled in the constructor, not a copy.
     */
    HashMap<Byte, String> getSymbologyNames(){
        return symbologyNames;
    }

    HashMap<Byte, String> getParamNames(){
        return paramNames;
    }
}
