/*
 * Callback with a single argument-free method, onAction, returning nothing.
 */
package ads.core.events;

public interface OnActionListener {
    void onAction();
}
