package install;

import io.flutter.plugin.common.MethodChannel;

/**
 * The pending call of one install; replied keeps it from being answered twice.
 */
public final class InstallCallback {
    public final MethodChannel.Result result;
    public boolean replied;

    public InstallCallback(MethodChannel.Result result) {
        this.result = result;
    }

    public final void fail(String reason) {
        if (!this.replied) {
            this.replied = true;
            this.result.error("install_failed", reason, null);
        }
    }
}
