package coldfusion.util;

import java.util.ResourceBundle;

public class RB {

    /**
     * Reads key from the resource bundle named RB in the package of the given class.
     */
    public static String getString(Class<?> c, String key) {
        // Example: a class in coldfusion.util reads bundle coldfusion.util.RB; a missing key
        // throws MissingResourceException.
        return ResourceBundle.getBundle(c.getPackageName() + ".RB").getString(key);
    }
}
