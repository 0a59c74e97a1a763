package merlin.wizard.panels;

/**
 * Lets the splash screen go away after its display time, then clears
 * "wizard.splashShowing", which the loader waits on.
 */
public class SplashWaiter extends Thread {

    private int displayTime;
    private SplashScreenInitializer initializer;

    /**
     * @param displayTime in milliseconds; a short default when null
     * @param initializer the SplashScreenInitializer, or null
     */
    public SplashWaiter(Integer displayTime, Object initializer) {
        this.displayTime = 
            (displayTime == null) ? 2000 : displayTime.intValue();
        this.initializer = (SplashScreenInitializer) initializer;
        // The thread starts itself, so callers must not call start again.
        start();
    }

    public void run() {
        try {
            // An interrupt only ends the wait early; the splash still closes.
            sleep(displayTime);
        } catch (InterruptedException e) {
        }
        if (initializer != null) {
            initializer.close();
        }
        // The property is cleared even without an initializer, so the loader's wait still ends.
        System.clearProperty("wizard.splashShowing");
    }
}
