/*
 * Turns camera property IDs and their raw values into display labels and drawable resource IDs for
 * the UI. Each property has its own value table, and five registries map a property ID to one of
 * those tables: short labels, long labels, slider labels, status icons and button icons. The
 * getters do a two-step lookup, ID to table and then value to entry, and return "" or 0 when a
 * value is not listed. Two cases ask the connected camera through EOSCore: ISO slider labels, and
 * the icon for property 0x00000008. The tables are filled by instance initializer blocks of
 * anonymous map subclasses when the class loads, and the shown methods only read them afterwards.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import android.view.View;
import android.widget.ImageView;

import com.fenrovex.eos.EOSCore;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Every member is static, so callers use the methods as PropertyTable.getX without creating an
 * instance.
 */
public class PropertyTable {
    //AE: Auto Exposure
    private static final LinkedHashMap<Integer, String> sAEModeValue = new LinkedHashMap<Integer, String>(){
        {
            // Label table for property 0x00000400, reached through sPropertyDataS. Keys skip 16 to
            // 18 and 25, so getPropertyValueString returns "" for those codes rather than
            // "Unknown".
            put(0, "P");
            put(1, "Tv");
            put(2, "Av");
            put(3, "M");
            put(4, "Bulb");
            put(5, "A-DEP");
            put(6, "DEP");
            put(7, "C");
            put(8, "Lock");
            put(9, "Green Mode");
            put(10, "Night Portrait");
            put(11, "Sports");
            put(12, "Portrait");
            put(13, "LandScape");
            put(14, "Close Up");
            put(15, "No Strobo");
            put(19, "Creative Auto");
            put(20, "Movie");
            put(21, "Photo In Movie");
            put(22, "Scene Intelligent Auto");
            put(23, "Holdingnig Htview");
            put(24, "Auto HDR");
            put(26, "Child");
            put(27, "Cooking");
            // Hex literals at or above 0x80000000 are negative int values in Java, so these keys
            // are stored and looked up as negative Integers, and callers must pass the same signed
            // int.
            put(0x80000001, "Creative Assist");
            put(0x80000002, "Digest Auto");
            put(0x80000003, "Fisheye");
            put(0x80000004, "Miniature");
            put(0x80000005, "Toycamera");
            put(0x80000006, "Softfocus");
            put(0x80000007, "Handhdr");
            put(0x80000008, "Watercolor");
            put(0x80000009, "Oil");
            put(0x8000000A, "Rough Mono");
            // As an int literal 0xFFFFFFFF equals -1, so this entry is the same -1 "Unknown" key
            // that the other tables declare directly.
            put(0xFFFFFFFF, "Unknown");
        }
    };
    
    /**
     * Icon table for property 0x00000400, read by getPropertyValueImage. A value of 0 means "no
     * icon", and getPropertyValueImage also returns 0 for a key that is missing, so callers cannot
     * tell the two apart. The key sets differ: 25 appears here but has no label in sAEModeValue.
     */
    private static final LinkedHashMap<Integer, Integer> sAEModeValueImage = new LinkedHashMap<Integer, Integer>(){
        {
            put(0, R.drawable.aemode_program);
            put(1, R.drawable.aemode_tv);
            put(2, R.drawable.aemode_av);
            put(3, R.drawable.aemode_manual);
            put(4, R.drawable.aemode_bulb);
            put(5, 0);
            put(6, 0);
            put(7, R.drawable.aemode_custom1);
            put(8, 0);
            put(9, 0);
            put(10, R.drawable.aemode_nightportrait);
            put(11, R.drawable.aemode_sports);
            put(12, R.drawable.aemode_portrait);
            put(13, R.drawable.aemode_landscape);
            put(14, R.drawable.aemode_closeup);
            put(15, R.drawable.aemode_flashoff);
            put(19, R.drawable.aemode_creativeauto);
            put(20, 0);
            put(21, 0);
            put(22, R.drawable.aemode_sceneintelligentauto);
            put(23, R.drawable.aemode_holdingnightview);
            put(24, R.drawable.aemode_autohdr);
            put(25, 0);
            put(26, R.drawable.aemode_child);
            put(27, R.drawable.aemode_cooking);
            put(0x80000001, R.drawable.aemode_creativeassist);
            put(0x80000002, R.drawable.aemode_plusmovieauto);
            put(0x80000003, R.drawable.aemode_fisheye);
            put(0x80000004, R.drawable.aemode_diorama);
            put(0x80000005, R.drawable.aemode_toycamera);
            put(0x80000006, R.drawable.aemode_softfocus);
            put(0x80000007, R.drawable.aemode_handhdr);
            put(0x80000008, R.drawable.aemode_waterpaint);
            put(0x80000009, R.drawable.aemode_artbold);
            put(0x8000000A, R.drawable.aemode_graincybw);
            
            // Same -1 key as in sAEModeValue, mapped to 0 so that an unknown mode shows no icon.
            put(0xFFFFFFFF, 0);
        }
    };
    
    //TV: Shutter Speed
    private static final LinkedHashMap<Integer, String> sTvValue = new LinkedHashMap<Integer, String>(){
        {
            // Short shutter label table. For example, getPropertyValueString(0x00000406, 104)
            // finds this table in sPropertyDataS and then returns "1/60". Several neighbouring
            // codes share one label, so a label does not identify a single code.
            put(12, "Bulb");
            put(16, "30''");
            put(19, "25''");
            put(20, "20''");
            put(21, "20''");
            put(24, "15''");
            put(27, "13''");
            put(28, "10''");
            put(29, "10''");
            put(32, "8''");
            put(35, "6''");
            put(36, "6''");
            put(37, "5''");
            put(40, "4''");
            put(43, "3''2");
            put(44, "3''");
            put(45, "2''5");
            put(48, "2''");
            put(51, "1''6");
            put(52, "1''5");
            put(53, "1''3");
            put(56, "1''");
            put(59, "0''8");
            put(60, "0''7");
            put(61, "0''6");
            put(64, "0''5");
            put(67, "0''4");
            put(68, "0''3");
            put(69, "0''3");
            put(72, "1/4");
            put(75, "1/5");
            put(76, "1/6");
            put(77, "1/6");
            put(80, "1/8");
            put(83, "1/10");
            put(84, "1/10");
            put(85, "1/13");
            put(88, "1/15");
            put(91, "1/20");
            put(92, "1/20");
            put(93, "1/25");
            put(96, "1/30");
            put(99, "1/40");
            put(100, "1/45");
            put(101, "1/50");
            put(104, "1/60");
            put(107, "1/80");
            put(108, "1/90");
            put(109, "1/100");
            put(112, "1/125");
            put(115, "1/160");
            put(116, "1/180");
            put(117, "1/200");
            put(120, "1/250");
            put(123, "1/320");
            put(124, "1/350");
            put(125, "1/400");
            put(128, "1/500");
            put(131, "1/640");
            put(132, "1/750");
            put(133, "1/800");
            put(136, "1/1000");
            put(139, "1/1250");
            put(140, "1/1500");
            put(141, "1/1600");
            put(144, "1/2000");
            put(147, "1/2500");
            put(148, "1/3000");
            put(149, "1/3200");
            put(152, "1/4000");
            put(155, "1/5000");
            put(156, "1/6000");
            put(157, "1/6400");
            put(160, "1/8000");
            // Only -1 yields "Unknown". Any other code that is not listed, such as 13, makes
            // getPropertyValueString return "".
            put(-1, "Unknown");
        }
    };
    
    //AV: Aperture
    private static final LinkedHashMap<Integer, String> sAvValue = new LinkedHashMap<Integer, String>(){
        {
            // Short aperture labels without a prefix. Key 0 gives "00". The keys must stay in step
            // with sAvValueL, because the long getter uses only that table for this property.
            put(0, "00");
            put(8, "1.0");
            put(11, "1.1");
            put(12, "1.2");
            put(13, "1.2");
            put(16, "1.4");
            put(19, "1.6");
            put(20, "1.8");
            put(21, "1.8");
            put(24, "2.0");
            put(27, "2.2");
            put(28, "2.5");
            put(29, "2.5");
            put(32, "2.8");
            put(35, "3.2");
            put(36, "3.5");
            put(37, "3.5");
            put(40, "4.0");
            put(43, "4.5");
            put(44, "4.5");
            put(45, "5.0");
            put(48, "5.6");
            put(51, "6.3");
            put(52, "6.7");
            put(53, "7.1");
            put(56, "8.0");
            put(59, "9.0");
            put(60, "9.5");
            put(61, "10");
            put(64, "11");
            put(67, "13");
            put(68, "13");
            put(69, "14");
            put(72, "16");
            put(75, "18");
            put(76, "19");
            put(77, "20");
            put(80, "22");
            put(83, "25");
            put(84, "27");
            put(85, "29");
            put(88, "32");
            put(91, "36");
            put(92, "38");
            put(93, "40");
            put(96, "45");
            put(99, "51");
            put(100, "54");
            put(101, "57");
            put(104, "64");
            put(107, "72");
            put(108, "76");
            put(109, "80");
            put(112, "91");
            put(-1, "Unknown");
        }
    };
    
    /**
     * Long aperture labels with an "F" prefix. The fallback in getPropertyValueStringLong works
     * per table, not per value. Because this table is registered for 0x00000405, a key that is
     * missing here returns "" even if sAvValue has the key.
     */
    private static final LinkedHashMap<Integer, String> sAvValueL = new LinkedHashMap<Integer, String>(){
        {
        	put(0, "F00");
        	put(8, "F1.0");
        	put(11, "F1.1");
        	put(12, "F1.2");
        	put(13, "F1.2");
        	put(16, "F1.4");
        	put(19, "F1.6");
        	put(20, "F1.8");
        	put(21, "F1.8");
        	put(24, "F2.0");
        	put(27, "F2.2");
        	put(28, "F2.5");
        	put(29, "F2.5");
        	put(32, "F2.8");
        	put(35, "F3.2");
        	put(36, "F3.5");
        	put(37, "F3.5");
        	put(40, "F4.0");
        	put(43, "F4.5");
        	put(44, "F4.5");
        	put(45, "F5.0");
        	put(48, "F5.6");
        	put(51, "F6.3");
        	put(52, "F6.7");
        	put(53, "F7.1");
        	put(56, "F8.0");
        	put(59, "F9.0");
        	put(60, "F9.5");
        	put(61, "F10");
        	put(64, "F11");
        	put(67, "F13");
        	put(68, "F13");
        	put(69, "F14");
        	put(72, "F16");
        	put(75, "F18");
        	put(76, "F19");
        	put(77, "F20");
        	put(80, "F22");
        	put(83, "F25");
        	put(84, "F27");
        	put(85, "F29");
        	put(88, "F32");
        	put(91, "F36");
        	put(92, "F38");
        	put(93, "F40");
        	put(96, "F45");
        	put(99, "F51");
        	put(100, "F54");
        	put(101, "F57");
        	put(104, "F64");
        	put(107, "F72");
        	put(108, "F76");
        	put(109, "F80");
        	put(112, "F91");
        	put(-1, "Unknown");
        }
    };

    //ISO: ISO Sensitivity
    private static final LinkedHashMap<Integer, String> sISOValue = new LinkedHashMap<Integer, String>(){
        {
            // ISO labels. Key 0 is "Auto", and getPropertyValueString(0x00000402, 104) returns
            // "1600". This table does not go through checkCameraReplace; only the slider getter
            // does.
            put(0, "Auto");
            put(40, "6");
            put(43, "8");
            put(45, "10");
            put(48, "12");
            put(51, "16");
            put(53, "20");
            put(56, "25");
            put(59, "32");
            put(61, "40");
            put(64, "50");
            put(67, "64");
            put(69, "80");
            put(72, "100");
            put(75, "125");
            put(77, "160");
            put(80, "200");
            put(83, "250");
            put(85, "320");
            put(88, "400");
            put(91, "500");
            put(93, "640");
            put(96, "800");
            put(99, "1000");
            put(101, "1250");
            put(104, "1600");
            put(107, "2000");
            put(109, "2500");
            put(112, "3200");
            put(115, "4000");
            put(117, "5000");
            put(120, "6400");
            put(123, "8000");
            put(125, "10000");
            put(128, "12800");
            put(131, "16000");
            put(133, "20000");
            put(136, "25600");
            put(139, "32000");
            put(141, "40000");
            put(144, "51200");
            put(147, "64000");
            put(149, "80000");
            put(152, "102400");
            put(155, "128000");
            put(157, "160000");
            put(160, "204800");
            put(163, "256000");
            put(-1, "Unknown");
        }
    };
    
    //ME: Metering
    private static final LinkedHashMap<Integer, String> sMeteringModeValue = new LinkedHashMap<Integer, String>(){
        {
            // Only codes 1, 3, 4 and 5 are named. Every other metering code except -1 returns "".
            put(1, "Spot Metering");
            put(3, "Evaluative Metering");
            put(4, "Partial Metering");
            put(5, "Center-Weighted Average Metering");
            put(-1, "Unknown");
        }
    };
    
    /**
     * Keys match sMeteringModeValue one for one, so each named metering mode also has an icon.
     */
    private static final LinkedHashMap<Integer, Integer> sMeteringModeValueImage = new LinkedHashMap<Integer, Integer>(){
        {
            put(1, R.drawable.mesmode_spot);
            put(3, R.drawable.mesmode_evaluative);
            put(4, R.drawable.mesmode_partial);
            put(5, R.drawable.mesmode_center_average);
            put(-1, 0);
        }
    };
    
    //IQ: Image Quality
    private static final LinkedHashMap<Integer, String> sImageQualityValue = new LinkedHashMap<Integer, String>(){
        {
            // Quality labels keyed by the same values as the first column of QImageID. A new
            // quality code needs a row in both places: a label here, and a QImageID row placed
            // before the -1 row for assignImageQualityBitmap. Distinct keys can share a label, for
            // example 0x1640510 and 0x1640610.
            put(0x64FF0F, "RAW");
            put(0x640013, "RAW + Lf");
            put(0x640012, "RAW + Ln");
            put(0x640113, "RAW + Mf");
            put(0x640112, "RAW + Mn");
            put(0x640213, "RAW + Sf");
            put(0x640212, "RAW + Sn");
            put(0x640E13, "RAW + S1f");
            put(0x640E12, "RAW + S1n");
            put(0x640F13, "RAW + S2");
            put(0x641013, "RAW + S3");
            put(0x640010, "RAW + L");
            put(0x640510, "RAW + M1");
            put(0x640610, "RAW + M2");
            put(0x640210, "RAW + S");
            
            put(0x164FF0F, "M RAW");
            put(0x1640013, "M RAW + Lf");
            put(0x1640113, "M RAW + Mf");
            put(0x1640213, "M RAW + Sf");
            put(0x1640012, "M RAW + Ln");
            put(0x1640112, "M RAW + Mn");
            put(0x1640212, "M RAW + Sn");
            put(0x1640E13, "M RAW + S1f");
            put(0x1640E12, "M RAW + S1n");
            put(0x1640F13, "M RAW + S2");
            put(0x1641013, "M RAW + S3");
            put(0x1640010, "M RAW + L");
            put(0x1640510, "M RAW + M");
            put(0x1640610, "M RAW + M");
            put(0x1640210, "M RAW + S");
            
            put(0x264FF0F, "S2 RAW");
            put(0x2640013, "S2 RAW + Lf");
            put(0x2640113, "S2 RAW + Mf");
            put(0x2640213, "S2 RAW + Sf");
            put(0x2640012, "S2 RAW + Ln");
            put(0x2640112, "S2 RAW + Mn");
            put(0x2640212, "S2 RAW + Sn");
            put(0x2640E13, "S RAW + S1f");
            put(0x2640E12, "S RAW + S1n");
            put(0x2640F13, "S RAW + S2");
            put(0x2641013, "S RAW + S3");
            put(0x2640010, "S RAW + L");
            put(0x2640510, "S RAW + M1");
            put(0x2640610, "S RAW + M2");
            put(0x2640210, "S RAW + S");
            
            // These keys match the QImageID rows whose type and RAW+JPEG icon columns are 0, so
            // only the quality and size icons appear for them.
            put(0x13FF0F, "Lf");
            put(0x12FF0F, "Ln");
            put(0x113FF0F, "Mf");
            put(0x112FF0F, "Mn");
            put(0x213FF0F, "Sf");
            put(0x212FF0F, "Sn");

            put(0xE13FF0F, "S1f");
            put(0xE12FF0F, "S1n");
            put(0xF13FF0F, "S2");
            put(0x1013FF0F, "S3");
            put(0x10FF0F, "L");
            put(0x510FF0F, "M1");
            put(0x610FF0F, "M2");
            put(0x210FF0F, "S");

            // The -1 key (0xFFFFFFFF) gives "Unknown" here and is also the stop row that ends the
            // scan in assignImageQualityBitmap.
            put(0xFFFFFFFF, "Unknown");
        }
    };
    
    // Each row: image quality value, then type, RAW+JPEG, quality and size icons (0 = hidden)
    private static final int QImageID[][] = {
        { 0x64FF0F, R.drawable.type_raw, 0, 0, 0 },
        { 0x640013, R.drawable.type_raw, R.drawable.raw_jpeg_plus, R.drawable.quality_fine, R.drawable.size_large },
        { 0x640012, R.drawable.type_raw, R.drawable.raw_jpeg_plus, R.drawable.quality_normal, R.drawable.size_large },
        { 0x640113, R.drawable.type_raw, R.drawable.raw_jpeg_plus, R.drawable.quality_fine, R.drawable.size_middle },
        { 0x640112, R.drawable.type_raw, R.drawable.raw_jpeg_plus, R.drawable.quality_normal, R.drawable.size_middle },
        { 0x640213, R.drawable.type_raw, R.drawable.raw_jpeg_plus, R.drawable.quality_fine, R.drawable.size_small },
        { 0x640212, R.drawable.type_raw, R.drawable.raw_jpeg_plus, R.drawable.quality_normal, R.drawable.size_small },
        { 0x640E13, R.drawable.type_raw, R.drawable.raw_jpeg_plus, R.drawable.quality_fine, R.drawable.size_small1 },
        { 0x640E12, R.drawable.type_raw, R.drawable.raw_jpeg_plus, R.drawable.quality_normal, R.drawable.size_small1 },
        { 0x640F13, R.drawable.type_raw, R.drawable.raw_jpeg_plus, 0, R.drawable.size_small2 },
        { 0x641013, R.drawable.type_raw, R.drawable.raw_jpeg_plus, 0, R.drawable.size_small3 },
        { 0x640010, R.drawable.type_raw, R.drawable.raw_jpeg_plus, 0, R.drawable.size_large },
        { 0x640510, R.drawable.type_raw, R.drawable.raw_jpeg_plus, 0, R.drawable.size_middle },
        { 0x640610, R.drawable.type_raw, R.drawable.raw_jpeg_plus, 0, R.drawable.size_middle },
        { 0x640210, R.drawable.type_raw, R.drawable.raw_jpeg_plus, 0, R.drawable.size_small },

        { 0x164FF0F, R.drawable.type_mraw, 0, 0, 0 },
        { 0x1640013, R.drawable.type_mraw, R.drawable.raw_jpeg_plus, R.drawable.quality_fine, R.drawable.size_large },
        { 0x1640113, R.drawable.type_mraw, R.drawable.raw_jpeg_plus, R.drawable.quality_fine, R.drawable.size_middle },
        { 0x1640213, R.drawable.type_mraw, R.drawable.raw_jpeg_plus, R.drawable.quality_fine, R.drawable.size_small },
        { 0x1640012, R.drawable.type_mraw, R.drawable.raw_jpeg_plus, R.drawable.quality_normal, R.drawable.size_large },
        { 0x1640112, R.drawable.type_mraw, R.drawable.raw_jpeg_plus, R.drawable.quality_normal, R.drawable.size_middle },
        { 0x1640212, R.drawable.type_mraw, R.drawable.raw_jpeg_plus, R.drawable.quality_normal, R.drawable.size_small },
        { 0x1640E13, R.drawable.type_mraw, R.drawable.raw_jpeg_plus, R.drawable.quality_fine, R.drawable.size_small1 },
        { 0x1640E12, R.drawable.type_mraw, R.drawable.raw_jpeg_plus, R.drawable.quality_normal, R.drawable.size_small1 },
        { 0x1640F13, R.drawable.type_mraw, R.drawable.raw_jpeg_plus, 0, R.drawable.size_small2 },
        { 0x1641013, R.drawable.type_mraw, R.drawable.raw_jpeg_plus, 0, R.drawable.size_small3 },
        { 0x1640010, R.drawable.type_mraw, R.drawable.raw_jpeg_plus, 0, R.drawable.size_large },
        { 0x1640510, R.drawable.type_mraw, R.drawable.raw_jpeg_plus, 0, R.drawable.size_middle },
        { 0x1640610, R.drawable.type_mraw, R.drawable.raw_jpeg_plus, 0, R.drawable.size_middle },
        { 0x1640210, R.drawable.type_mraw, R.drawable.raw_jpeg_plus, 0, R.drawable.size_small },

        { 0x264FF0F, R.drawable.type_sraw, 0, 0, 0 },
        { 0x2640013, R.drawable.type_sraw, R.drawable.raw_jpeg_plus, R.drawable.quality_fine, R.drawable.size_large },
        { 0x2640113, R.drawable.type_sraw, R.drawable.raw_jpeg_plus, R.drawable.quality_fine, R.drawable.size_middle },
        { 0x2640213, R.drawable.type_sraw, R.drawable.raw_jpeg_plus, R.drawable.quality_fine, R.drawable.size_small },
        { 0x2640012, R.drawable.type_sraw, R.drawable.raw_jpeg_plus, R.drawable.quality_normal, R.drawable.size_large },
        { 0x2640112, R.drawable.type_sraw, R.drawable.raw_jpeg_plus, R.drawable.quality_normal, R.drawable.size_middle },
        { 0x2640212, R.drawable.type_sraw, R.drawable.raw_jpeg_plus, R.drawable.quality_normal, R.drawable.size_small },
        { 0x2640E13, R.drawable.type_sraw, R.drawable.raw_jpeg_plus, R.drawable.quality_fine, R.drawable.size_small1 },
        { 0x2640E12, R.drawable.type_sraw, R.drawable.raw_jpeg_plus, R.drawable.quality_normal, R.drawable.size_small1 },
        { 0x2640F13, R.drawable.type_sraw, R.drawable.raw_jpeg_plus, 0, R.drawable.size_small2 },
        { 0x2641013, R.drawable.type_sraw, R.drawable.raw_jpeg_plus, 0, R.drawable.size_small3 },
        { 0x2640010, R.drawable.type_sraw, R.drawable.raw_jpeg_plus, 0, R.drawable.size_large },
        { 0x2640510, R.drawable.type_sraw, R.drawable.raw_jpeg_plus, 0, R.drawable.size_middle },
        { 0x2640610, R.drawable.type_sraw, R.drawable.raw_jpeg_plus, 0, R.drawable.size_middle },
        { 0x2640210, R.drawable.type_sraw, R.drawable.raw_jpeg_plus, 0, R.drawable.size_small },

        { 0x13FF0F, 0, 0, R.drawable.quality_fine, R.drawable.size_large },
        { 0x12FF0F, 0, 0, R.drawable.quality_normal, R.drawable.size_large },
        { 0x113FF0F, 0, 0, R.drawable.quality_fine, R.drawable.size_middle },
        { 0x112FF0F, 0, 0, R.drawable.quality_normal, R.drawable.size_middle },
        { 0x213FF0F, 0, 0, R.drawable.quality_fine, R.drawable.size_small },
        { 0x212FF0F, 0, 0, R.drawable.quality_normal, R.drawable.size_small },

        { 0xE13FF0F, 0, 0, R.drawable.quality_fine, R.drawable.size_small1 },
        { 0xE12FF0F, 0, 0, R.drawable.quality_normal, R.drawable.size_small1 },
        { 0xF13FF0F, 0, 0, 0, R.drawable.size_small2 },
        { 0x1013FF0F, 0, 0, 0, R.drawable.size_small3 },
        { 0x10FF0F, 0, 0, 0, R.drawable.size_large },
        { 0x510FF0F, 0, 0, 0, R.drawable.size_middle },
        { 0x610FF0F, 0, 0, 0, R.drawable.size_middle },
        { 0x210FF0F, 0, 0, 0, R.drawable.size_small },

        { 0xFFFFFFFF, 0, 0, 0, 0 },
    };
    
    //DM: Image Drive/Cont Mode
    private static final LinkedHashMap<Integer, String> sDriveModeValue = new LinkedHashMap<Integer, String>(){
        {
            // Drive labels. Code 3 is labelled "Unknown" explicitly, just like -1, and codes 8 to
            // 15 and 18 are absent, so they return "".
            put(0, "Single");
            put(1, "Continuous");
            put(2, "Movie");
            put(3, "Unknown");
            put(4, "Continuous High");
            put(5, "Continuous Low");
            put(6, "Silent");
            put(7, "Self Time Custom");
            put(16, "Self Time 10sec");
            put(17, "Self Time 2sec");
            put(19, "Silent Single");
            put(20, "Silent Continuous");
            put(-1, "Unknown");
        }
    };
    
    private static final LinkedHashMap<Integer, Integer> sDriveModeValueImage = new LinkedHashMap<Integer, Integer>(){
        {
            // Status icons for drive mode. Codes 1 and 5 share drivemode_contnu, and codes 6 and
            // 19 share drivemode_silent_single. Codes 2, 3 and -1 map to 0, so no icon is shown
            // for them.
            put(0, R.drawable.drivemode_single);         // 0x00
            put(1, R.drawable.drivemode_contnu);         // 0x01
            put(2, 0);                                  // 0x02
            put(3, 0);                                  // 0x03
            put(4, R.drawable.drivemode_conti_high);     // 0x04
            put(5, R.drawable.drivemode_contnu);         // 0x05
            put(6, R.drawable.drivemode_silent_single);  // 0x06
            put(7, R.drawable.drivemode_self_custom);    // 0x07
            put(16, R.drawable.drivemode_self_10);       // 0x10
            put(17, R.drawable.drivemode_self_2);        // 0x11
            put(19, R.drawable.drivemode_silent_single); // 0x13
            put(20, R.drawable.drivemode_silent_conti);  // 0x14
            put(-1, 0);
        }
    };
    
    private static final LinkedHashMap<Integer, Integer> sDriveModeValueButtonImage = new LinkedHashMap<Integer, Integer>(){
        {
            // Button icons for the same drive codes, read by getPropertyValueButtonImage rather
            // than getPropertyValueImage. They pair up the same way as sDriveModeValueImage: 1
            // with 5, and 6 with 19.
            put(0, R.drawable.set_drive_single);         // 0x00
            put(1, R.drawable.set_drive_continu);        // 0x01
            put(2, 0);                                  // 0x02
            put(3, 0);                                  // 0x03
            put(4, R.drawable.set_drive_conti_high);     // 0x04
            put(5, R.drawable.set_drive_continu);        // 0x05
            put(6, R.drawable.set_drive_silent_single);  // 0x06
            put(7, R.drawable.set_drive_self_custom);    // 0x07
            put(16, R.drawable.set_drive_self_10);       // 0x10
            put(17, R.drawable.set_drive_self_2);        // 0x11
            put(19, R.drawable.set_drive_silent_single); // 0x13
            put(20, R.drawable.set_drive_silent_conti);  // 0x14
            put(-1, 0);
        }
    };
    
    //AF: Auto Focus
    private static final LinkedHashMap<Integer, String> sAFModeValue = new LinkedHashMap<Integer, String>(){
        {
            // Same keys and labels as sAfModeValueSlider, so a change to an AF code usually has to
            // be made in both tables.
            put(0, "OneShot");
            put(1, "AI Servo");
            put(2, "AI Focus");
            put(3, "Manual");
            put(4, "Unknown");
            put(5, "DEP");
            put(6, "A-DEP");
            put(-1, "Unknown");
        }
    };
    
    private static final LinkedHashMap<Integer, Integer> sAFModeValueImage = new LinkedHashMap<Integer, Integer>(){
        {
            // Only codes 0 to 3 have icons. Codes 4, 5, 6 and -1 return 0.
            put(0, R.drawable.afmode_oneshot);
            put(1, R.drawable.afmode_aiservo);
            put(2, R.drawable.afmode_aifocus);
            put(3, R.drawable.afmode_manual);
            put(4, 0);
            put(5, 0);
            put(6, 0);
            put(-1, 0);
        }
    };
    
    private static final LinkedHashMap<Integer, Integer> sEvfAFModeValueImage = new LinkedHashMap<Integer, Integer>(){
        {
            // Keys were inserted in the order 1, 3, 2, 0, which is the order a LinkedHashMap
            // iteration returns. A get lookup ignores that order.
            put(1, R.drawable.afmode_flame_single);
            put(3, R.drawable.afmode_flame_plural);
            put(2, R.drawable.afmode_touch_2);
            put(0, R.drawable.afmode_quick);      // Quick
            put(-1, 0);
        }
    };
    
    private static final LinkedHashMap<Integer, Integer> sEvfAFModeValueButtonImage = new LinkedHashMap<Integer, Integer>(){
        {
            // Button counterparts of sEvfAFModeValueImage, with the same keys, for
            // getPropertyValueButtonImage.
            put(1, R.drawable.set_afmode_live);
            put(3, R.drawable.set_afmode_multi);
            put(2, R.drawable.set_afmode_face);
            put(0, R.drawable.set_afmode_quick); // Quick
            put(-1, 0);
        }
    };
    
    //WB: White Balance
    private static final LinkedHashMap<Integer, String> sWBValue = new LinkedHashMap<Integer, String>(){
        {
            // White balance labels. This table has no -1 "Unknown" entry: -1 and -2 carry their
            // own labels, and any other missing code such as 7 returns "".
            put(0, "Auto");
            put(1, "Daylight");
            put(2, "Cloudy");
            put(3, "Tangsten");
            put(4, "Fluorescent");
            put(5, "Strobe");
            put(6, "White Paper");
            put(8, "Shade");
            put(9, "Color Temp");
            put(10, "PCSet1");
            put(11, "PCSet2");
            put(12, "PCSet3");
            put(15, "White Paper2");
            put(16, "White Paper3");
            put(18, "White Paper4");
            put(19, "White Paper5");
            put(20, "PCSet4");
            put(21, "PCSet5");
            put(-1, "Click");
            put(-2, "Pasted");
        }
    };
    
    private static final LinkedHashMap<Integer, Integer> sWBValueImage = new LinkedHashMap<Integer, Integer>(){
        {
            // Codes 6, 15, 16, 18 and 19 all share wbmode_manual1. The codes given 0 (10 to 12,
            // 20, 21, -1, -2) show no icon.
            put(0, R.drawable.wbmode_auto);
            put(1, R.drawable.wbmode_daylight);
            put(2, R.drawable.wbmode_cloudy);
            put(3, R.drawable.wbmode_tungsten);
            put(4, R.drawable.wbmode_fluorescent);
            put(5, R.drawable.wbmode_storbe);
            put(6, R.drawable.wbmode_manual1);
            put(8, R.drawable.wbmode_shade);
            put(9, R.drawable.wbmode_color_temp);
            put(10, 0);
            put(11, 0);
            put(12, 0);
            put(15,R.drawable.wbmode_manual1);
            put(16,R.drawable.wbmode_manual1);
            put(18,R.drawable.wbmode_manual1);
            put(19,R.drawable.wbmode_manual1);
            put(20, 0);
            put(21, 0);
            put(-1, 0);
            put(-2, 0);
        }
    };
    
    //EV: Exposure Compensation
    private static final LinkedHashMap<Integer, String> sExposureCompensationValue = new LinkedHashMap<Integer, String>(){
        {
            // Negative compensation steps are keyed 0xD0 to 0xFD (208 to 253), not negative ints.
            // For example, a value of 0xF8 returns "-1", while a sign-extended -8 is not a key and
            // returns "". Callers must pass the unsigned byte form.
            put(0x30, "+6");
            put(0x2D, "+5 2/3");
            put(0x2C, "+5 1/2");
            put(0x2B, "+5 1/3");
            put(0x28, "+5");
            put(0x25, "+4 2/3");
            put(0x24, "+4 1/2");
            put(0x23, "+4 1/3");
            put(0x20, "+4");
            put(0x1D, "+3 2/3");
            put(0x1C, "+3 1/2");
            put(0x1B, "+3 1/3");
            put(0x18, "+3");
            put(0x15, "+2 2/3");
            put(0x14, "+2 1/2");
            put(0x13, "+2 1/3");
            put(0x10, "+2");
            put(0x0D, "+1 2/3");
            put(0x0C, "+1 1/2");
            put(0x0B, "+1 1/3");
            put(0x08, "+1");
            put(0x05, "+2/3");
            put(0x04, "+1/2");
            put(0x03, "+1/3");
            put(0x00, "0");
            put(0xFD, "-1/3");
            put(0xFC, "-1/2");
            put(0xFB, "-2/3");
            put(0xF8, "-1");
            put(0xF5, "-1 1/3");
            put(0xF4, "-1 1/2");
            put(0xF3, "-1 2/3");
            put(0xF0, "-2");
            put(0xED, "-2 1/3");
            put(0xEC, "-2 1/2");
            put(0xEB, "-2 2/3");
            put(0xE8, "-3");
            put(0xE5, "-3 1/3");
            put(0xE4, "-3 1/2");
            put(0xE3, "-3 2/3");
            put(0xE0, "-4");
            put(0xDD, "-4 1/3");
            put(0xDC, "-4 1/2");
            put(0xDB, "-4 2/3");
            put(0xD8, "-5");
            put(0xD5, "-5 1/3");
            put(0xD4, "-5 1/2");
            put(0xD3, "-5 2/3");
            put(0xD0, "-6");
            // The -1 key cannot clash with the negative steps, because those are all stored as
            // positive ints below 256.
            put(-1, "Unknown");
        }
    };

    //TemperatureStatus
    private static final LinkedHashMap<Integer, Integer> sTempStatusValueImage = new LinkedHashMap<Integer, Integer>(){
        {
            // 0 and 3 share the normal button image. This table is registered under property
            // 0x01000415 in sPropertyDataImage.
            put(0, R.drawable.btn_actionbar_flat_nomal);
            // getPropertyValueImage(0x01000415, 1) returns the overheat drawable and 5 returns
            // overcool. Unlisted codes such as 2 fall through to 0.
            put(1, R.drawable.overheat); 
            put(3, R.drawable.btn_actionbar_flat_nomal);
            put(5, R.drawable.overcool);
            put(-1, 0);
        }
    };
    
    //Slider Show Param
    //TV
    private static final LinkedHashMap<Integer, String> sTvValueSlider = new LinkedHashMap<Integer, String>(){
        {
            // The slider tables hold only a subset of the codes in the main tables.
            // getPropertyValueSliderString(0x00000406, 104) returns "60", but 108 is missing here
            // and returns "".
            put(12, "B");
            put(16, "30''");
            put(24, "15''");
            put(32, "8''");
            put(40, "4''");
            put(48, "2''");
            put(56, "1''");
            put(64, "0''5");
            put(72, "4");
            put(80, "8");
            put(88, "15");
            put(96, "30");
            put(104, "60");
            put(112, "125");
            put(120, "250");
            put(128, "500");
            put(136, "1000");
            put(144, "2000");
            put(152, "4000");
            put(160, "8000");
           put(-1, "Unknown");
            
        }
    };

    //AV
    private static final LinkedHashMap<Integer, String> sAvValueSlider = new LinkedHashMap<Integer, String>(){
        {

            // This table has no key 0, unlike sAvValue, so a value of 0 gives "" on the slider.
            put(8, "1.0"); 
            put(16, "1.4");
            put(24, "2.0");
            put(32, "2.8");
            put(40, "4.0");
            put(48, "5.6");
            put(56, "8.0");
            put(64, "11");
            put(72, "16");
            put(80, "22");
            put(88, "32");
            put(96, "45");
            put(104, "64");
            put(112, "91");
            put(-1, "Unknown");
        }
    };

    //ISO 
    private static final LinkedHashMap<Integer, String> sISOValueSlider = new LinkedHashMap<Integer, String>(){
        {
            // A listed ISO code keeps its label only if the camera does not supply a replacement.
            // For example, 100 is not listed, so it starts as "" and checkCameraReplace can still
            // turn it into the connected camera's string.
            put(0, "A");
            put(72, "100");
            put(80, "200");
            put(88, "400");
            put(96, "800");
            put(104, "1600");
            put(112, "3200");
            put(120, "6400");
            put(128, "12800");
            put(136, "25600");
            put(144, "51200");
            put(152, "102400");
            put(160, "204800");
            put(-1, "Unknown");
        }
    };

    //EV 
    private static final LinkedHashMap<Integer, String> sExposureCompensationValueSlider = new LinkedHashMap<Integer, String>(){
        {
            // Uses the same unsigned byte keys as sExposureCompensationValue, limited to whole
            // steps; 0xF8 gives "-1".
            put(0x30, "+6");
            put(0x28, "+5");
            put(0x20, "+4");
            put(0x18, "+3");
            put(0x10, "+2");
            put(0x08, "+1");
            put(0x00, "0");
            put(0xF8, "-1");
            put(0xF0, "-2");
            put(0xE8, "-3");
            put(0xE0, "-4");
            put(0xD8, "-5");
            put(0xD0, "-6");
            put(-1, "Unknown");
        }
    };
    
    //Drive
    private static final LinkedHashMap<Integer, String> sDriveModeValueSlider = new LinkedHashMap<Integer, String>(){
        {
            // Shorter drive labels for the slider, with the same keys as sDriveModeValue, so a new
            // drive code belongs in both.
            put(0, "Single");
            put(1, "Cont");
            put(2, "Movie");
            put(3, "Unknown");
            put(4, "ContHigh");
            put(5, "ContLow");
            put(6, "Silent");
            put(7, "SelfCustom");
            put(16, "Self10sec");
            put(17, "Self2sec");
            put(19, "SilentS");
            put(20, "SilentC");
            put(-1, "Unknown");
        }
    };

    //AF 
    private static final LinkedHashMap<Integer, String> sAfModeValueSlider = new LinkedHashMap<Integer, String>(){
        {
            // Identical content to sAFModeValue, registered under 0x00000404 in
            // sPropertyDataSlider.
            put(0, "OneShot");
            put(1, "AI Servo");
            put(2, "AI Focus");
            put(3, "Manual");
            put(4, "Unknown");
            put(5, "DEP");
            put(6, "A-DEP");
            put(-1, "Unknown");
        }
    };
    
    private static final LinkedHashMap<Integer, String> sEvfAfModeValue = new LinkedHashMap<Integer, String>(){
        {
            // Short labels for property 0x0000050E, with the same keys as sEvfAFModeValueImage and
            // sEvfAFModeValueButtonImage.
            put(1, "Live");
            put(3, "LiveMulti");
            put(2, "LiveFace");
            put(0, "Quick");
            put(-1, "Unknown");
        }
    };

    private static final LinkedHashMap<Integer, String> sEvfAfModeValueSlider = new LinkedHashMap<Integer, String>(){
        {
        	put(1, "Live");
            put(3, "LiveMulti");
            put(2, "LiveFace");
            put(0, "Quick");
            put(-1, "Unknown");
        }
    };
    
    // mapping of canon api, meaning and value up table
    private static final HashMap<Integer, HashMap<Integer, String>> sPropertyDataS = new HashMap<Integer, HashMap<Integer, String> >(){
        {
            // Maps a property ID to its value table. getPropertyValueString needs the ID to be
            // registered here, and getPropertyValueStringLong falls back to this map. Properties
            // 0x01000415 and 0x00000008 have icons but no label table.
            put(0x00000400, sAEModeValue);
            // put stores a reference to each table, so sPropertyDataS and the other registries
            // share the same map objects rather than copies.
            put(0x00000406, sTvValue);
            put(0x00000405, sAvValue);
            put(0x00000402, sISOValue);
            put(0x00000403, sMeteringModeValue);
            put(0x00000100, sImageQualityValue);
            put(0x00000404, sAFModeValue);
            put(0x0000050E, sEvfAfModeValue);
            put(0x00000401, sDriveModeValue);
            put(0x00000106,  sWBValue);
            put(0x00000407, sExposureCompensationValue);
        }
    };

    // Longer mapping table
    private static final HashMap<Integer, HashMap<Integer, String>> sPropertyDataL = new HashMap<Integer, HashMap<Integer, String> >(){
        {
            // Only 0x00000405 has a long form. Every other ID falls back to the short table inside
            // getPropertyValueStringLong.
            put(0x00000405, sAvValueL);
        }
    };
    
    // slider mapping table
    private static final HashMap<Integer, HashMap<Integer, String>> sPropertyDataSlider = new HashMap<Integer, HashMap<Integer, String> >(){
        {
            // Metering, image quality, white balance and AE mode have no slider table here, so
            // getPropertyValueSliderString must not be called with their IDs.
            put(0x00000406, sTvValueSlider);
            put(0x00000405, sAvValueSlider);
            put(0x00000402,sISOValueSlider);
            put(0x00000407, sExposureCompensationValueSlider);
            put(0x00000401,sDriveModeValueSlider);
            put(0x00000404,sAfModeValueSlider);
            put(0x0000050E,sEvfAfModeValueSlider);
        }
    };
    
    // Principal image mapping table
    private static final HashMap<Integer, HashMap<Integer, Integer> > sPropertyDataImage = new HashMap<Integer, HashMap<Integer, Integer> >(){
        {
            // Registry for getPropertyValueImage. Property 0x00000008 is absent because that
            // method handles it in code, and IDs that are not registered return 0.
            put(0x00000400, sAEModeValueImage);
            put(0x00000403, sMeteringModeValueImage);
            put(0x00000404, sAFModeValueImage);
            put(0x00000401, sDriveModeValueImage);
            put(0x0000050E, sEvfAFModeValueImage);
            put(0x00000106, sWBValueImage);
            put(0x01000415, sTempStatusValueImage);
        }
    };
    
    
    // mapping table for button image
    private static final HashMap<Integer, HashMap<Integer, Integer> > sPropertyDataButtonImage = new HashMap<Integer, HashMap<Integer, Integer> >(){
        {
            // Only drive mode and 0x0000050E have button icons. Any other ID makes
            // getPropertyValueButtonImage return 0.
            put(0x00000401, sDriveModeValueButtonImage);
            put(0x0000050E, sEvfAFModeValueButtonImage);
        }
    };
    
    /**
     * Precondition: inPropertyID must be a key of sPropertyDataS, because the table it returns is
     * dereferenced directly. A listed value returns its label, and a missing value returns "".
     */
    public static String getPropertyValueString(int inPropertyID, int inValue){
        HashMap<Integer, String> table = sPropertyDataS.get(inPropertyID);
        String ret = table.get(inValue);
        return ret != null ? ret : "";
    };
    
    /**
     * The long table wins when one is registered; otherwise the short table is used. For example,
     * (0x00000405, 48) returns "F5.6", and (0x00000402, 104) falls back to "1600". The ID must be
     * in one of the two registries.
     */
    public static String getPropertyValueStringLong(int inPropertyID, int inValue){
        HashMap<Integer, String> table = sPropertyDataL.get(inPropertyID);
        table = (table != null) ? table : sPropertyDataS.get(inPropertyID);
        String ret = table.get(inValue);
        return ret != null ? ret : "";
    };
    
    /*
     * @inout inStr   String for replace or correction
     * @in inPropertyID   PropertyID
     * @int inValue  PropertyValue
     * 
     * return StringData(Replace String or inStr)
     * 
     */
    public static String checkCameraReplace(String inStr, int inPropertyID, int inValue){
        // Starts from the caller's string, so any ID other than ISO, or any failed camera check,
        // returns inStr unchanged.
        String retStr = inStr;
        switch(inPropertyID){
            case 0x00000402:{//ISO
                EOSCore eosCore = EOSCore.getInstance();
                // The replacement needs three things: EOSCore initialised, a non-null connected
                // camera, and that camera reporting isConnected. Checking them left to right stops
                // before getISOExtentionStr runs without a connected camera.
                if(eosCore.isInitialized() == true && eosCore.getConnectedCamera() != null && eosCore.getConnectedCamera().isConnected()){
                    String replaceValue = eosCore.getConnectedCamera().getISOExtentionStr(inValue);//extended ISO string from the camera
                    // A null answer from the camera keeps the table label, so only a non-null
                    // string overrides it.
                    if(replaceValue != null){
                        retStr = replaceValue;
                    }
                }
            }break;
            
            default:{
            }break;
        }
        return retStr;
    }

    public static String getPropertyValueSliderString(int inPropertyID, int inValue){
        HashMap<Integer, String> table = sPropertyDataSlider.get(inPropertyID);
        // Precondition: inPropertyID must be registered in sPropertyDataSlider, because the table
        // is used without a null check.
        String ret = table.get(inValue);
        ret = ret != null ? ret : "";//use orig or use blank
        
        //camera extention
        //ISO:Some cameras have extended ranges of ISO.
        ret = checkCameraReplace(ret,inPropertyID,inValue);
        
        // The result can be the camera's ISO string, the slider table label, or "" when neither
        // applies.
        return ret;
    };
    
    public static int getPropertyValueImage(int inPropertyID, int inValue){
        Integer iret = 0;
        // Property 0x00000008 has no table. Its icon is computed from inValue and the connected
        // camera, and without a connected camera iret stays 0.
        if(inPropertyID == 0x00000008){
            EOSCore eosCore = EOSCore.getInstance();
            if(eosCore.isInitialized() == true && eosCore.getConnectedCamera() != null && eosCore.getConnectedCamera().isConnected()){
                // The camera's segment type picks between two threshold scales. With type 0, a
                // value of 65 reaches >= 50 and gives battery_3. With any other type, 65 gives
                // battery_4 and 15 gives battery_2.
                if(eosCore.getConnectedCamera().getTypeOfButterySegment() == 0){
                    // -1 is tested first so it gets battery_ac. Any other negative value fails
                    // every threshold and ends in the lowest branch.
                    if(inValue == -1){
                        iret = R.drawable.battery_ac;
                    }else if(inValue >= 80){
                        iret = R.drawable.battery_4_2;
                    }else if(inValue >= 50){
                        iret = R.drawable.battery_3;
                    }else if(inValue >= 30){
                        iret = R.drawable.battery_2;
                    }else{
                        iret = R.drawable.battery_1;
                    }
                }else{
                    // The non-zero segment scale uses five levels with thresholds of 70, 50, 20
                    // and 10. Values below 10 give battery_1.
                    if(inValue == -1){
                        iret = R.drawable.battery_ac;
                    }else if(inValue >= 70){
                        iret = R.drawable.battery_5;
                    }else if(inValue >= 50){
                        iret = R.drawable.battery_4;
                    }else if(inValue >= 20){
                        iret = R.drawable.battery_3;
                    }else if(inValue >= 10){
                        iret = R.drawable.battery_2;
                    }else{
                        iret = R.drawable.battery_1;
                    }
                }
            }
        }else{
            HashMap<Integer, Integer> table = sPropertyDataImage.get(inPropertyID);
            // An ID that is not registered returns 0 here, before any value lookup.
            if(table == null) return iret;
            // get returns null for an unlisted value. iret is an Integer so that the null survives
            // until the check at the return.
            iret = table.get(inValue);
        }
        // Both a null from the lookup and an explicit 0 entry come out as 0, meaning "no icon".
        return iret != null ? iret : 0;
        
    };
    
    public static int getPropertyValueButtonImage(int inPropertyID, int inValue){
        Integer iret = 0;
        HashMap<Integer, Integer> table = sPropertyDataButtonImage.get(inPropertyID);
        if(table != null){
            // A missing value leaves iret null, which the return turns into 0.
            iret = table.get(inValue);
        }
        return iret != null ? iret : 0;
    };
    
    /**
     * Precondition: v must contain the four capture_property_imageq_quality_image views, because
     * each findViewById result is cast and used without a null check. If id matches no row, the
     * views are left as they were.
     */
    public static void assignImageQualityBitmap(View v, int id){
        int idx = 0;
        
        // The scan stops at the -1 row, so that row must stay last. Without it, idx runs past the
        // array and throws ArrayIndexOutOfBoundsException. An id of -1 also stops here and updates
        // nothing.
        while(QImageID[idx][0] != 0xffffffff){
            if(QImageID[idx][0] == id){
                
                // The columns map in order: column 1 goes to t0, and columns 2, 3 and 4 go to b0,
                // b1 and b2.
                ImageView iv0= (ImageView)v.findViewById(R.id.capture_property_imageq_quality_image_t0);
                ImageView iv1= (ImageView)v.findViewById(R.id.capture_property_imageq_quality_image_b0);
                ImageView iv2= (ImageView)v.findViewById(R.id.capture_property_imageq_quality_image_b1);
                ImageView iv3= (ImageView)v.findViewById(R.id.capture_property_imageq_quality_image_b2);
                
                iv0.setImageResource(QImageID[idx][1]);
                iv1.setImageResource(QImageID[idx][2]);
                iv2.setImageResource(QImageID[idx][3]);
                iv3.setImageResource(QImageID[idx][4]);

                // A zero column becomes GONE so the view takes no layout space. For example, row
                // 0x640F13 hides b1 and shows the type, RAW+JPEG and size icons.
                iv0.setVisibility(QImageID[idx][1] != 0 ? View.VISIBLE : View.GONE);
                iv1.setVisibility(QImageID[idx][2] != 0 ? View.VISIBLE : View.GONE);
                iv2.setVisibility(QImageID[idx][3] != 0 ? View.VISIBLE : View.GONE);
                iv3.setVisibility(QImageID[idx][4] != 0 ? View.VISIBLE : View.GONE);
                
                // Stops at the first matching row, so if a quality value appeared twice, the later
                // row would never be used.
                break;
            }
            idx++;
        }
    }
};
