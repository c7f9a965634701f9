/*
 * Re-exposes the native ad layout's view ids from resources.R as constants under res. Code can
 * then find the title, body, advertiser, icon, media, ad options, rating and call-to-action views
 * by id, and the private constructor prevents instances.
 */
package res;

/** Views of the native ad layout that the ad view binder names. */
public final class ViewIds {
    public static final int title_text_view = resources.R.id.title_text_view;
    public static final int body_text_view = resources.R.id.body_text_view;
    public static final int advertiser_textView = resources.R.id.advertiser_textView;
    public static final int icon_image_view = resources.R.id.icon_image_view;
    public static final int media_view_container = resources.R.id.media_view_container;
    public static final int ad_options_view = resources.R.id.ad_options_view;
    public static final int star_rating_view = resources.R.id.star_rating_view;
    public static final int cta_button = resources.R.id.cta_button;

    private ViewIds() { }
}
