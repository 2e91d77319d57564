/*
 * Ends the current process by killing its own process id when run.
 */
package app.device;

public final class ProcessKiller implements Runnable {
    @Override // java.lang.Runnable
    public final void run() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
