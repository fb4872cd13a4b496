/*
 * Callback for CustomScrollView that receives the new vertical scroll offset on each change.
 */
package ir.talrania.appbook;

public interface ScrollListener{
    void onScrolled(int y);
}
