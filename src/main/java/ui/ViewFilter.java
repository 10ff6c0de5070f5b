/*
 * Declares a boolean condition evaluated over a view.
 */
package ui;

import android.view.View;

public class ViewFilter {
    public interface Condition { boolean isFocused(View view); }
}
