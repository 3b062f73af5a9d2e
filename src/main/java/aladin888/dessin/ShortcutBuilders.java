/*
 * Wraps the ShortcutInfo.Builder constructor and returns a new builder for the given context and
 * shortcut id.
 */
package aladin888.dessin;

import android.content.Context;
import android.content.pm.ShortcutInfo;

abstract public class ShortcutBuilders {
    
    public static ShortcutInfo.Builder newShortcutBuilder(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }
}
