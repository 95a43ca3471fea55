/*
 * Describes one row of the settings list: its cell type, an id string the callback can use to
 * recognise it, and whether it draws a bottom line. The type constants run from 0 to 17 and
 * LuSettingItemType_max is their count. The adapter uses both as view types, so any new type must
 * stay below max, and max must grow with it.
 */
package mykj.cytxipc.com.Adapter;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LuSettingItem {
    @IntDef({LuSettingItemType_general, LuSettingItemType_switch, LuSettingItemType_slider, LuSettingItemType_detail_bottom,
            LuSettingItemType_split_title, LuSettingItemType_split, LuSettingItemType_cell_button, LuSettingItemType_button,
            LuSettingItemType_righttext, LuSettingItemType_check, LuSettingItemType_tip, LuSettingItemType_center_text,
            LuSettingItemType_left_menu, LuSettingItemType_devlist, LuSettingItemType_message, LuSettingItemType_wifi_textfield,
            LuSettingItemType_stream_type, LuSettingItemType_filelist})
    @Retention(RetentionPolicy.CLASS)
    public @interface LuSettingItemType{ }
    public final static int   LuSettingItemType_general = 0;
    public final static int   LuSettingItemType_switch = 1;
    public final static int   LuSettingItemType_slider = 2;

    public final static int   LuSettingItemType_detail_bottom = 3;
    public final static int   LuSettingItemType_split_title = 4;
    public final static int   LuSettingItemType_split = 5;
    public final static int   LuSettingItemType_cell_button = 6;
    public final static int   LuSettingItemType_button = 7;


    public final static int   LuSettingItemType_righttext = 8;
    public final static int   LuSettingItemType_check = 9;
    public final static int   LuSettingItemType_tip = 10;
    public final static int   LuSettingItemType_center_text = 11;
    public final static int   LuSettingItemType_left_menu = 12;


    public final static int   LuSettingItemType_devlist = 13;
    public final static int   LuSettingItemType_message = 14;
    public final static int   LuSettingItemType_wifi_textfield = 15;
    public final static int   LuSettingItemType_stream_type = 16;
    public final static int   LuSettingItemType_filelist = 17;
    /**
     * Not a row type: it sizes getViewTypeCount, so it must equal the highest type plus one.
     */
    public final static int   LuSettingItemType_max = 18;

    public @LuSettingItemType int celltype;

    public String cellid;
    public boolean bHasBottomLine;

    /**
     * The two-argument form sets no bottom line.
     */
    public LuSettingItem(@LuSettingItemType int aCellType,String aCellId){
        cellid = aCellId;
        celltype = aCellType;
        bHasBottomLine = false;
    }

    /**
     * Same as above, but the caller chooses whether the row has a bottom line.
     */
    public LuSettingItem(@LuSettingItemType int aCellType,String aCellId,boolean bHasLine){
        cellid = aCellId;
        celltype = aCellType;
        bHasBottomLine = bHasLine;
    }
}
