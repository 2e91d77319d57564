/*
 * Holds one write call's link settings, compared by value: the ordered connection strategies, the
 * chunk size and the write retry count.
 */
package app.device;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class LinkOptions {
    /**
     * Strategy strings such as "sdp" or "channel:N", in the order BluetoothPrinter built them.
     */
    public final List<String> connectOrder;
    public final int chunkSize;
    public final int writeRetries;

    public LinkOptions(List connectOrder, int chunkSize, int writeRetries) {
        this.connectOrder = connectOrder;
        this.chunkSize = chunkSize;
        this.writeRetries = writeRetries;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LinkOptions)) {
            return false;
        }
        LinkOptions other = (LinkOptions) obj;
        if (!Intrinsics.areEqual(this.connectOrder, other.connectOrder) || this.chunkSize != other.chunkSize || this.writeRetries != other.writeRetries) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combined as ((order hash * 31) + chunk hash) * 31 + retries hash. This uses the same
        // three fields as equals, so equal objects hash alike.
        int hashCode = ((this.connectOrder.hashCode() * 31) + Integer.hashCode(this.chunkSize)) * 31;
        return Integer.hashCode(this.writeRetries) + hashCode;
    }

    @Override
    public final String toString() {
        return "LinkOptions(connectOrder=" + this.connectOrder + ", chunkSize=" + this.chunkSize + ", writeRetries=" + this.writeRetries + ")";
    }
}
