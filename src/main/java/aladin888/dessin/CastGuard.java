/*
 * Throws ClassCastException whenever requireNull receives any non-null reference.
 */
package aladin888.dessin;

abstract public class CastGuard {

    public static void requireNull(Object object) {
        if (object != null) {
            throw new ClassCastException();
        }
    }

}
