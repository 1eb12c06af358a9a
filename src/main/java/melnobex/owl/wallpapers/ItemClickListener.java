/*
 * Callback with a single method that is handed an int position.
 */
package melnobex.owl.wallpapers;

public interface ItemClickListener {
    void onItemClick(int position);
}
