/*
 * Listens for display changes. For each added, changed or removed display, it posts a RefreshTask
 * onto the plugin's handler, so the plugin's content refresh runs on that handler's thread.
 */
package app.device;

import android.hardware.display.DisplayManager;

public final class DisplayChangeListener implements DisplayManager.DisplayListener {
    public final SecondaryDisplayPlugin owner;

    public DisplayChangeListener(SecondaryDisplayPlugin secondaryDisplayPlugin) {
        this.owner = secondaryDisplayPlugin;
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayAdded(int displayId) {
        SecondaryDisplayPlugin secondaryDisplayPlugin = this.owner;
        // The display id is not passed on, so every event leads to the same showContent call on
        // the plugin.
        secondaryDisplayPlugin.handler.post(new RefreshTask(secondaryDisplayPlugin, 0));
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayChanged(int displayId) {
        SecondaryDisplayPlugin secondaryDisplayPlugin = this.owner;
        secondaryDisplayPlugin.handler.post(new RefreshTask(secondaryDisplayPlugin, 2));
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayRemoved(int displayId) {
        SecondaryDisplayPlugin secondaryDisplayPlugin = this.owner;
        secondaryDisplayPlugin.handler.post(new RefreshTask(secondaryDisplayPlugin, 1));
    }
}
