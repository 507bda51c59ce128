/*
 * Keeps the running plug-in in a static field, set after super.start and cleared before
 * super.stop, for getDefault to return.
 */
package taltelor.ai;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator. Its preference store holds the values of TalteLorPreferencePage.
 */
public class Activator extends AbstractUIPlugin {
    private static Activator plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns null before start and after stop.
     */
    public static Activator getDefault() {
        return plugin;
    }
}
