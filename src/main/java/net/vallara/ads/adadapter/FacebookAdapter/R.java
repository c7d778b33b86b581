package net.vallara.ads.adadapter.FacebookAdapter;

public final class R {

    public static final class attr {
        public static final int adSize = 2130837538;
        public static final int adSizes = 2130837539;
        public static final int adUnitId = 2130837540;
        public static final int layoutManager = 2130837646;
        public static final int reverseLayout = 2130837742;
        public static final int spanCount = 2130837763;
        public static final int stackFromEnd = 2130837769;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130903040;
    }

    public static final class color {
        public static final int notification_action_color_filter = 2130968675;
        public static final int notification_icon_bg_color = 2130968677;
        public static final int notification_material_background_media_default_color = 2130968678;
        public static final int primary_text_default_material_dark = 2130968685;
        public static final int ripple_material_light = 2130968695;
        public static final int secondary_text_default_material_dark = 2130968696;
        public static final int secondary_text_default_material_light = 2130968697;
    }

    public static final class dimen {
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131034203;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131034204;
        public static final int item_touch_helper_swipe_escape_velocity = 2131034205;
        public static final int notification_action_icon_size = 2131034218;
        public static final int notification_action_text_size = 2131034219;
        public static final int notification_big_circle_margin = 2131034220;
        public static final int notification_content_margin_start = 2131034221;
        public static final int notification_large_icon_height = 2131034222;
        public static final int notification_large_icon_width = 2131034223;
        public static final int notification_main_column_padding_top = 2131034224;
        public static final int notification_media_narrow_margin = 2131034225;
        public static final int notification_right_icon_size = 2131034226;
        public static final int notification_right_side_padding_top = 2131034227;
        public static final int notification_small_icon_background_padding = 2131034228;
        public static final int notification_small_icon_size_as_large = 2131034229;
        public static final int notification_subtext_size = 2131034230;
        public static final int notification_top_pad = 2131034231;
        public static final int notification_top_pad_large_text = 2131034232;
    }

    public static final class drawable {
        public static final int lib_native_fullad_arrow = 2131099778;
        public static final int notification_action_background = 2131099793;
        public static final int notification_bg = 2131099795;
        public static final int notification_bg_low = 2131099796;
        public static final int notification_bg_low_normal = 2131099797;
        public static final int notification_bg_low_pressed = 2131099798;
        public static final int notification_bg_normal = 2131099799;
        public static final int notification_bg_normal_pressed = 2131099800;
        public static final int notification_icon_background = 2131099803;
        public static final int notification_template_icon_bg = 2131099807;
        public static final int notification_template_icon_low_bg = 2131099808;
        public static final int notification_tile_bg = 2131099809;
        public static final int notify_panel_notification_icon_bg = 2131099810;
    }

    public static final class id {
        public static final int action0 = 2131165186;
        public static final int action_container = 2131165194;
        public static final int action_divider = 2131165196;
        public static final int action_image = 2131165198;
        public static final int action_text = 2131165204;
        public static final int actions = 2131165205;
        public static final int cancel_action = 2131165250;
        public static final int chronometer = 2131165257;
        public static final int end_padder = 2131165276;
        public static final int icon = 2131165285;
        public static final int icon_group = 2131165287;
        public static final int info = 2131165293;
        public static final int italic = 2131165294;
        public static final int item_touch_helper_previous_elevation = 2131165295;
        public static final int line1 = 2131165298;
        public static final int line3 = 2131165299;
        public static final int media_actions = 2131165309;
        public static final int normal = 2131165318;
        public static final int notification_background = 2131165319;
        public static final int notification_main_column = 2131165320;
        public static final int notification_main_column_container = 2131165321;
        public static final int right_icon = 2131165337;
        public static final int right_side = 2131165338;
        public static final int status_bar_latest_event_content = 2131165373;
        public static final int text = 2131165382;
        public static final int text2 = 2131165383;
        public static final int time = 2131165386;
        public static final int title = 2131165387;
    }

    public static final class integer {
        public static final int cancel_button_image_alpha = 2131230722;
        public static final int google_play_services_version = 2131230723;
        public static final int status_bar_notification_info_maxnum = 2131230724;
    }

    public static final class layout {
        public static final int notification_action = 2131296312;
        public static final int notification_action_tombstone = 2131296313;
        public static final int notification_media_action = 2131296315;
        public static final int notification_media_cancel_action = 2131296316;
        public static final int notification_template_big_media = 2131296318;
        public static final int notification_template_big_media_custom = 2131296319;
        public static final int notification_template_big_media_narrow = 2131296320;
        public static final int notification_template_big_media_narrow_custom = 2131296321;
        public static final int notification_template_custom_big = 2131296322;
        public static final int notification_template_icon_group = 2131296323;
        public static final int notification_template_lines_media = 2131296324;
        public static final int notification_template_media = 2131296325;
        public static final int notification_template_media_custom = 2131296326;
        public static final int notification_template_part_chronometer = 2131296327;
        public static final int notification_template_part_time = 2131296328;
    }

    public static final class string {
        public static final int common_google_play_services_unknown_issue = 2131492914;
        public static final int s1 = 2131492981;
        public static final int s2 = 2131492982;
        public static final int s3 = 2131492983;
        public static final int s4 = 2131492984;
        public static final int s5 = 2131492985;
        public static final int s6 = 2131492986;
        public static final int s7 = 2131492987;
        public static final int status_bar_notification_info_overflow = 2131492990;
    }

    public static final class style {
        public static final int Theme_IAPTheme = 2131558694;
    }

    public static final class styleable {
        public static final int[] AdsAttrs;
        public static final int AdsAttrs_adSize = 0;       //0
        public static final int AdsAttrs_adSizes = 1;      //1
        public static final int AdsAttrs_adUnitId = 2;     //2
        public static final int[] RecyclerView;
        public static final int RecyclerView_android_descendantFocusability = 1;   //1
        public static final int RecyclerView_android_orientation = 0;              //0
        public static final int RecyclerView_layoutManager = 2;                    //2
        public static final int RecyclerView_reverseLayout = 3;                    //3
        public static final int RecyclerView_spanCount = 4;                        //4
        public static final int RecyclerView_stackFromEnd = 5;                     //5

        static {
            AdsAttrs = new int[]{R.attr.adSize, R.attr.adSizes, R.attr.adUnitId};
            RecyclerView = new int[]{android.R.attr.orientation,
                    android.R.attr.descendantFocusability, R.attr.layoutManager,
                    R.attr.reverseLayout, R.attr.spanCount, R.attr.stackFromEnd};
        }
    }
}
