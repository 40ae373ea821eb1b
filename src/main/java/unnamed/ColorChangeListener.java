/*
 * Single-method callback that is handed a color as an int.
 */
package unnamed;

public interface ColorChangeListener {
    void onColorChanged(int color);
}
