/*
 * Stand-in for the Urovo terminals' scanner SDK class android.device.ScanManager (a device, not
 * rebuilt here). It keeps the scanner's state only; the scans themselves reach the app as the
 * "urovo.rcv.message" broadcasts that its receivers handle.
 */
package android.device;

public class ScanManager {
    private boolean open;
    private int outputMode;
    private boolean decoding;

    public void openScanner() {
        open = true;
    }

    /** 0 sends the scans as broadcasts, 1 types them into the focused field. */
    public void switchOutputMode(int mode) {
        outputMode = mode;
    }

    public void startDecode() {
        decoding = open;
    }

    public void stopDecode() {
        decoding = false;
    }
}
