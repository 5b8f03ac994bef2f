/*
 * Stand-in for the Urovo terminals' scanner SDK class android.device.ScanManager (a device, not
 * rebuilt here). Its calls do nothing: the scans reach the app as the "urovo.rcv.message"
 * broadcasts that its receivers handle.
 */
package android.device;

public class ScanManager {

    public void openScanner() {
    }

    /** 0 sends the scans as broadcasts, 1 types them into the focused field. */
    public void switchOutputMode(int mode) {
    }

    public void startDecode() {
    }

    public void stopDecode() {
    }
}
