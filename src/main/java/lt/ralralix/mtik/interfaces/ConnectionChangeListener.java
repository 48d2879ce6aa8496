/*
 * Callback reporting whether a connection is now up or down.
 */
package lt.ralralix.mtik.interfaces;

public interface ConnectionChangeListener {
    void onConnectionChanged(boolean connected);
}
