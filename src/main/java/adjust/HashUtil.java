package adjust;

public final class HashUtil {

    /**
     * Sum can overflow and wraps silently; a null key throws NullPointerException.
     */
    public static int combineHash(final String key, final int hash, final int prime) {
        return (key.hashCode() + hash) * prime;
    }
}
