/*
 * Runnable that DisplayChangeListener posts for display events. Whatever its kind, running it
 * calls showContent on the target plugin.
 */
package app.device;

public final class RefreshTask implements Runnable {
    public final int kind;
    public final SecondaryDisplayPlugin target;

    public RefreshTask(SecondaryDisplayPlugin secondaryDisplayPlugin, int kind) {
        this.kind = kind;
        this.target = secondaryDisplayPlugin;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 is posted for added displays, 1 for removed displays and 2 for changed ones.
        switch (this.kind) {
            case 0:
                SecondaryDisplayPlugin target = this.target;
                target.showContent();
                return;
            case 1:
                SecondaryDisplayPlugin target2 = this.target;
                target2.showContent();
                return;
            default:
                SecondaryDisplayPlugin target3 = this.target;
                target3.showContent();
                return;
        }
    }
}
