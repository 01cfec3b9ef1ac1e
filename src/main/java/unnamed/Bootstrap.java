/*
 * Builds and refreshes the shared static catalogs from an Android Context through two static
 * methods that lock on the class, so the two never run at once. initStatics does the full setup:
 * logging, mirror, plugin intents, labels and event names, then availability. reinitPackage does
 * not load labels or set up logging, and it resets plugin intents instead of initialising them.
 */
package unnamed;

import android.content.Context;

public class Bootstrap {

    public static synchronized void reinitPackage(Context ctx) {
        TaskerLog.debug("Init", "packageReinit");
        Mirror.initialize(ctx);
        PluginIntents.reset();
        // The availability refreshes here pass true, where initStatics passes false.
        ActionSpecs.refreshUnavailable(ctx, true);
        EventSpecs.refreshDisabledEvents(ctx, true);
        StateCatalog.refreshUnavailable(ctx, true);
        TaskerLog.debug("Init", "packageReinit done");
    }

    public static synchronized void initStatics(Context ctx, String from) {
        TaskerLog.debug("Init", "initContextStatics: " + from);
        TaskerLog.init(ctx);
        Mirror.initialize(ctx);
        PluginIntents.init(ctx.getPackageManager());
        ActionSpecs.loadLabels(ctx.getResources());
        StateCatalog.loadLabels(ctx.getResources());
        EventSpecs.loadEventNames(ctx.getResources());
        ActionSpecs.refreshUnavailable(ctx, false);
        EventSpecs.refreshDisabledEvents(ctx, false);
        StateCatalog.refreshUnavailable(ctx, false);
    }
}
