/*
 * Re-exposes the LoadingDialog style id from resources.R; the class cannot be instantiated.
 */
package res;

/** Styles the ad code uses. */
public final class StyleIds {
    public static final int LoadingDialog = resources.R.style.LoadingDialog;

    private StyleIds() { }
}
