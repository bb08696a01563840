package software.fensario.xmiui;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.widget.FrameLayout;

public class KeyguardMod {

    /**
     * The lock screen widget: shows the bound widget appWidgetId when it comes from the provider
     * named (flattened component name); empty otherwise. The widget's view comes from the host that
     * the Lock screen settings allocate the ids from.
     */
    public static class LockWidgetView extends FrameLayout {
        public LockWidgetView(Context context, int appWidgetId, String provider) {
            super(context);
            // getAppWidgetInfo is null for an id with no bound widget; the view then stays empty.
            AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
            // A provider check, so an id that is now bound to another widget shows nothing.
            if (info != null && info.provider.flattenToString().equals(provider)) {
                // The same host id as the settings screen's widget host.
                AppWidgetHost host = new AppWidgetHost(context, 1262836039);
                // The host must listen for the widget's view to get updates.
                host.startListening();
                addView(host.createView(context, appWidgetId, info));
            }
        }
    }
}
