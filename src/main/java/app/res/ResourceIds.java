/*
 * Holds named int constants whose values are all distinct and rise in step with the names' string
 * sort order. Every constant except coil_request_manager is a compile-time constant, which javac
 * copies into any class that reads it. The private constructor leaves the class useful only for
 * its static fields.
 */
package app.res;

public final class ResourceIds {
    /**
     * Names sort as strings, so the numbered entries run 0, 1, 10 through 19, 2, 20 and so on.
     * That is why accessibility_custom_action_2 = 2131361823 comes right after
     * accessibility_custom_action_19 = 2131361822.
     */
    public static final int accessibility_action_clickable_span = 2131361810;
    public static final int accessibility_custom_action_0 = 2131361811;
    public static final int accessibility_custom_action_1 = 2131361812;
    public static final int accessibility_custom_action_10 = 2131361813;
    public static final int accessibility_custom_action_11 = 2131361814;
    public static final int accessibility_custom_action_12 = 2131361815;
    public static final int accessibility_custom_action_13 = 2131361816;
    public static final int accessibility_custom_action_14 = 2131361817;
    public static final int accessibility_custom_action_15 = 2131361818;
    public static final int accessibility_custom_action_16 = 2131361819;
    public static final int accessibility_custom_action_17 = 2131361820;
    public static final int accessibility_custom_action_18 = 2131361821;
    public static final int accessibility_custom_action_19 = 2131361822;
    public static final int accessibility_custom_action_2 = 2131361823;
    public static final int accessibility_custom_action_20 = 2131361824;
    public static final int accessibility_custom_action_21 = 2131361825;
    public static final int accessibility_custom_action_22 = 2131361826;
    public static final int accessibility_custom_action_23 = 2131361827;
    public static final int accessibility_custom_action_24 = 2131361828;
    public static final int accessibility_custom_action_25 = 2131361829;
    public static final int accessibility_custom_action_26 = 2131361830;
    public static final int accessibility_custom_action_27 = 2131361831;
    public static final int accessibility_custom_action_28 = 2131361832;
    public static final int accessibility_custom_action_29 = 2131361833;
    public static final int accessibility_custom_action_3 = 2131361834;
    public static final int accessibility_custom_action_30 = 2131361835;
    public static final int accessibility_custom_action_31 = 2131361836;
    public static final int accessibility_custom_action_4 = 2131361837;
    public static final int accessibility_custom_action_5 = 2131361838;
    public static final int accessibility_custom_action_6 = 2131361839;
    public static final int accessibility_custom_action_7 = 2131361840;
    public static final int accessibility_custom_action_8 = 2131361841;
    public static final int accessibility_custom_action_9 = 2131361842;
    /**
     * Values are not contiguous (action_container is 2131361851 and action_divider is 2131361853),
     * so one constant cannot be derived from another by adding an offset.
     */
    public static final int action_container = 2131361851;
    public static final int action_divider = 2131361853;
    public static final int action_image = 2131361854;
    public static final int action_text = 2131361861;
    public static final int actions = 2131361862;
    public static final int async = 2131361949;
    public static final int blocking = 2131362044;
    public static final int chronometer = 2131362097;
    /**
     * Declared blank and assigned in the static block below, so it is not a constant expression.
     * Readers fetch it at run time, which first runs ResourceIds' static initializer, and a change
     * to its value reaches them without recompiling them.
     */
    public static final int coil_request_manager;
    public static final int dialog_button = 2131362156;
    public static final int forever = 2131362287;
    public static final int icon = 2131362351;
    public static final int icon_group = 2131362354;
    public static final int info = 2131362376;
    public static final int italic = 2131362595;
    public static final int line1 = 2131362642;
    public static final int line3 = 2131362643;
    public static final int normal = 2131362933;
    public static final int notification_background = 2131362934;
    public static final int notification_main_column = 2131362935;
    public static final int notification_main_column_container = 2131362936;
    public static final int right_icon = 2131363020;
    public static final int right_side = 2131363022;
    /**
     * The tag_ entries take consecutive values from 2131363159 to 2131363171 in name order, so a
     * new name sorted among them would find no free value between its neighbours.
     */
    public static final int tag_accessibility_actions = 2131363159;
    public static final int tag_accessibility_clickable_spans = 2131363160;
    public static final int tag_accessibility_heading = 2131363161;
    public static final int tag_accessibility_pane_title = 2131363162;
    public static final int tag_on_apply_window_listener = 2131363163;
    public static final int tag_on_receive_content_listener = 2131363164;
    public static final int tag_on_receive_content_mime_types = 2131363165;
    public static final int tag_screen_reader_focusable = 2131363166;
    public static final int tag_state_description = 2131363167;
    public static final int tag_transition_group = 2131363168;
    public static final int tag_unhandled_key_event_manager = 2131363169;
    public static final int tag_unhandled_key_listeners = 2131363170;
    public static final int tag_window_insets_animation_callback = 2131363171;
    public static final int text = 2131363183;
    public static final int text2 = 2131363184;
    public static final int time = 2131363202;
    public static final int title = 2131363205;
    public static final int view_tree_lifecycle_owner = 2131363260;

    static {
        // 2131362112 keeps the ordering intact, falling between chronometer at 2131362097 and
        // dialog_button at 2131362156.
        coil_request_manager = 2131362112;
    }

    /**
     * Private and empty, so no code outside this class can create an instance.
     */
    private ResourceIds() {

    }


}
