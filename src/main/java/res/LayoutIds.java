/*
 * Re-exposes two layout ids from resources.R under res; the private constructor keeps the class
 * from being instantiated.
 */
package res;

/** Layouts the ad code inflates. */
public final class LayoutIds {
    public static final int commerce_layout_dialog_loading = resources.R.layout.commerce_layout_dialog_loading;
    public static final int commerce_layout_native_custom_ad_view = resources.R.layout.commerce_layout_native_custom_ad_view;

    private LayoutIds() { }
}
