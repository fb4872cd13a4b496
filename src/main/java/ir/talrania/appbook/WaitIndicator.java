/*
 * A show and dismiss pair. BookLoadTask calls show before copying and dismiss after.
 */
package ir.talrania.appbook;

public interface WaitIndicator {
    void show();
    void dismiss();
}
