/*
 * Builds a live preview of launcher icon shadows and reflections next to the preferences that
 * control them. onCreate reads the cell size, icon size, text size and title colors, first from
 * this app and then, where readable, from the MIUI home launcher. It turns the stored shadow and
 * mirror preferences into pixels and colors, renders light and dark shadow bitmaps plus one
 * reflection from the app logo, and applies them to two preview containers through applyIconStyle.
 * onSharedPreferenceChanged repeats the preference and bitmap steps while the listener registered
 * in onStart is active. The apply preference broadcasts an intent and closes the task.
 */
package software.fensario.xmiui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import miui.content.res.IconCustomizer;

import software.fensario.ui.IconContainer;

@SuppressWarnings("deprecation")
public class LauncherIconsShadowSettingsFragment extends SettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.launcher_icons_shadow_settings);

        // World-readable mode lets other processes read the stored preferences file; it is set
        // before the preferences are inflated and bound.
        getPreferenceManager().setSharedPreferencesMode(MODE_WORLD_READABLE);

        addPreferencesFromResource(R.xml.launcher_icons_shadow);

        initSharedPreferences();
        updateSummaries(getPreferenceScreen());

        // These values from this app's own resources, together with the fixed colors, are the
        // defaults kept when the launcher's resources cannot be read.
        resources = getResources();
        cellWidth = resources.getDimensionPixelSize(DimenIds.ids[78]);
        cellHeight = resources.getDimensionPixelSize(DimenIds.ids[90]);
        iconSize = resources.getDimensionPixelSize(DimenIds.ids[60]);
        titleTextSize = resources.getDimensionPixelSize(DimenIds.ids[12]);
        darkTextColor = Color.WHITE;
        darkShadowColor = 0;
        lightTextColor = 0x80000000;
        lightShadowColor = 0;
        try {
            // This needs com.miui.home to be installed. If it is not, or a name lookup returns 0
            // and getDimensionPixelSize or getColor throws, the catch keeps whatever was assigned
            // so far, so a failure part way through leaves a mix of launcher and default values.
            Resources miuiHomeResources = createPackageContext("com.miui.home", CONTEXT_IGNORE_SECURITY).getResources();
            cellWidth = miuiHomeResources.getDimensionPixelSize(miuiHomeResources.getIdentifier("workspace_cell_width", "dimen", "com.miui.home"));
            cellHeight = miuiHomeResources.getDimensionPixelSize(miuiHomeResources.getIdentifier("workspace_cell_height", "dimen", "com.miui.home"));
            iconSize = miuiHomeResources.getDimensionPixelSize(miuiHomeResources.getIdentifier("config_icon_width", "dimen", "com.miui.home"));
            titleTextSize = miuiHomeResources.getDimensionPixelSize(miuiHomeResources.getIdentifier("workspace_icon_text_size", "dimen", "com.miui.home"));
            darkTextColor = miuiHomeResources.getColor(miuiHomeResources.getIdentifier("icon_title_text", "color", "com.miui.home"));
            darkShadowColor = miuiHomeResources.getColor(miuiHomeResources.getIdentifier("icon_title_text_shadow", "color", "com.miui.home"));
            lightTextColor = miuiHomeResources.getColor(miuiHomeResources.getIdentifier("icon_title_text_dark", "color", "com.miui.home"));
            lightShadowColor = miuiHomeResources.getColor(miuiHomeResources.getIdentifier("icon_title_text_shadow_light", "color", "com.miui.home"));            
        } catch (Exception err) {}

        iconTopMargin = MiuiUtils.dpToPx(resources, 12);
        // Each shadow bitmap and icon container is extended below the cell by one icon height.
        bottomPadding = iconSize + MiuiUtils.dpToPx(resources, 0);

        // Stored colors are used for RGB only, because the alpha byte is replaced below; the
        // defaults 0 and 0xFFFFFF therefore give black and white shadows.
        shadowColorLight = prefs.getInt("pref_cat_launcher_icon_shadow_color_light", 0);
        shadowColorDark = prefs.getInt("pref_cat_launcher_icon_shadow_color_dark", 0xFFFFFF);
        // Shadow size and offsets are stored in dp and converted to pixels here; power stays a
        // percentage.
        shadowSize = MiuiUtils.dpToPx(resources, prefs.getInt("pref_cat_launcher_icon_shadow_size", 8));
        shadowPower = prefs.getInt("pref_cat_launcher_icon_shadow_power", 50);
        shadowOffsetX = MiuiUtils.dpToPx(resources, prefs.getInt("pref_cat_launcher_icon_shadow_offset_x", 0));
        shadowOffsetY = MiuiUtils.dpToPx(resources, prefs.getInt("pref_cat_launcher_icon_shadow_offset_y", 8));
        // shadow power (percent) becomes the alpha of the shadow color
        shadowColorLight = ((int)(shadowPower * 255 / 100f + 0.5f) << 24) | (shadowColorLight & 0x00FFFFFF);
        // Worked example: power 50 gives 50 * 255 = 12750; divided by 100f that is 127.5, and
        // adding 0.5 rounds it to 128, an alpha of 0x80. Power 100 gives 255, fully opaque.
        shadowColorDark = ((int)(shadowPower * 255 / 100f + 0.5f) << 24) | (shadowColorDark & 0x00FFFFFF);

        // Factor and alpha are percentages divided by 100f when the reflection is built, so the
        // defaults 50 and 80 become 0.5 and 0.8; the gap stays in dp until applyIconStyle converts
        // it.
        mirrorFactor = prefs.getInt("pref_cat_launcher_icon_mirror_factor", 50);
        mirrorAlpha = prefs.getInt("pref_cat_launcher_icon_mirror_alpha", 80);
        mirrorGap = prefs.getInt("pref_cat_launcher_icon_mirror_gap", 0);

        iconDrawable = IconCustomizer.generateShortcutIconDrawable(getResources().getDrawable(R.drawable.logo));
        // Each shadow bitmap covers the cell plus bottomPadding, with the icon placed at x =
        // (cellWidth - iconSize) / 2 and y = iconTopMargin. For a 200 px cell and a 136 px icon, x
        // is 32.
        lightShadowBitmap = MiuiUtils.createShadowBitmap(cellWidth, cellHeight + bottomPadding, iconDrawable.getBitmap(), iconSize, iconSize, (cellWidth - iconSize) / 2, iconTopMargin, shadowSize, shadowOffsetX, shadowOffsetY, shadowColorLight);
        darkShadowBitmap = MiuiUtils.createShadowBitmap(cellWidth, cellHeight + bottomPadding, iconDrawable.getBitmap(), iconSize, iconSize, (cellWidth - iconSize) / 2, iconTopMargin, shadowSize, shadowOffsetX, shadowOffsetY, shadowColorDark);
        reflectionBitmap = MiuiUtils.createFadedReflection(iconDrawable.getBitmap(), iconSize, mirrorFactor / 100f, mirrorAlpha / 100f);

        shadowContainer = (ViewGroup)findViewById(R.id.shadow_icons);
        mirrorContainer = (ViewGroup)findViewById(R.id.mirror_icons);

        applyIconStyle(shadowContainer);
        applyIconStyle(mirrorContainer);
    }

    /**
     * Sizes and styles the light and dark preview items inside one container. Each item view must
     * sit directly inside an IconContainer, because getParent is cast to one. Both containers read
     * the same bitmap fields, so replacing those fields and calling this again updates both
     * previews; postInvalidate redraws each IconContainer with its new bitmaps.
     */
    private void applyIconStyle(ViewGroup container) {
        ViewGroup itemContainer;
        ViewGroup.LayoutParams itemLayoutParams;
        IconContainer iconContainer;
        ViewGroup.LayoutParams iconLayoutParams;
        ImageView imageView;
        ViewGroup.LayoutParams imageViewLayoutParams;
        TextView textView;

        itemContainer = (ViewGroup)container.findViewById(R.id.icon_container_light);
        itemLayoutParams = itemContainer.getLayoutParams();
        itemLayoutParams.width = cellWidth;
        itemLayoutParams.height = cellHeight + iconTopMargin;

        iconContainer = (IconContainer)itemContainer.getParent();
        iconLayoutParams = iconContainer.getLayoutParams();
        iconLayoutParams.height = cellHeight + bottomPadding;
        iconContainer.setShadowBitmap(lightShadowBitmap);
        // Only the mirror container gets the reflection and its gap; the shadow container shows
        // just the shadow.
        if (container.getId() == R.id.mirror_icons) {
            iconContainer.setReflectionBitmap(reflectionBitmap);
            iconContainer.setReflectionGap(MiuiUtils.dpToPx(resources, mirrorGap));
        }
        iconContainer.postInvalidate();

        imageView = (ImageView)itemContainer.findViewById(R.id.icon_icon);
        imageView.setImageDrawable(iconDrawable);
        imageViewLayoutParams = imageView.getLayoutParams();
        imageViewLayoutParams.width = iconSize;
        imageViewLayoutParams.height = iconSize;

        textView = (TextView)itemContainer.findViewById(R.id.icon_title);
        // The size read from resources is already in pixels, hence COMPLEX_UNIT_PX instead of the
        // default sp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        textView.setTextColor(lightTextColor);
        // The light item takes the launcher's icon_title_text_dark color and its light shadow
        // color; the shadow layer has radius 1 and offset 1, 1.
        textView.setShadowLayer(1, 1, 1, lightShadowColor);

        itemContainer = (ViewGroup)container.findViewById(R.id.icon_container_dark);
        itemLayoutParams = itemContainer.getLayoutParams();
        itemLayoutParams.width = cellWidth;
        itemLayoutParams.height = cellHeight + iconTopMargin;

        iconContainer = (IconContainer)itemContainer.getParent();
        iconLayoutParams = iconContainer.getLayoutParams();
        iconLayoutParams.height = cellHeight + bottomPadding;
        iconContainer.setShadowBitmap(darkShadowBitmap);
        if (container.getId() == R.id.mirror_icons) {
            iconContainer.setReflectionBitmap(reflectionBitmap);
            iconContainer.setReflectionGap(MiuiUtils.dpToPx(resources, mirrorGap));
        }
        iconContainer.postInvalidate();

        imageView = (ImageView)itemContainer.findViewById(R.id.icon_icon);
        imageView.setImageDrawable(iconDrawable);
        imageViewLayoutParams = imageView.getLayoutParams();
        imageViewLayoutParams.width = iconSize;
        imageViewLayoutParams.height = iconSize;

        textView = (TextView)itemContainer.findViewById(R.id.icon_title);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
        textView.setTextColor(darkTextColor);
        textView.setShadowLayer(1, 1, 1, darkShadowColor);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Only the apply key acts: it broadcasts MOD_LAUNCHER_APPLY, and finishAffinity closes
        // this activity along with those below it in the task that share its affinity. Returning
        // true marks every click as handled, so the framework launches no preference intent.
        String key = preference.getKey();
        if (!TextUtils.isEmpty(key)) {
            if (key.equals("pref_cat_launcher_apply")) {
                Intent intent = new Intent();
                intent.setAction("software.fensario.xmiui.MOD_LAUNCHER_APPLY");
                sendBroadcast(intent);
                finishAffinity();
            }
        }
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key rebuilds everything, repeating the onCreate conversions so that the preview
        // matches the stored values.
        super.onSharedPreferenceChanged(sharedPreferences, key);

        shadowColorLight = prefs.getInt("pref_cat_launcher_icon_shadow_color_light", 0);
        shadowColorDark = prefs.getInt("pref_cat_launcher_icon_shadow_color_dark", 0xFFFFFF);
        shadowSize = MiuiUtils.dpToPx(resources, prefs.getInt("pref_cat_launcher_icon_shadow_size", 8));
        shadowPower = prefs.getInt("pref_cat_launcher_icon_shadow_power", 50);
        shadowOffsetX = MiuiUtils.dpToPx(resources, prefs.getInt("pref_cat_launcher_icon_shadow_offset_x", 0));
        shadowOffsetY = MiuiUtils.dpToPx(resources, prefs.getInt("pref_cat_launcher_icon_shadow_offset_y", 8));
        shadowColorLight = ((int)(shadowPower * 255 / 100f + 0.5f) << 24) | (shadowColorLight & 0x00FFFFFF);
        shadowColorDark = ((int)(shadowPower * 255 / 100f + 0.5f) << 24) | (shadowColorDark & 0x00FFFFFF);

        mirrorFactor = prefs.getInt("pref_cat_launcher_icon_mirror_factor", 50);
        mirrorAlpha = prefs.getInt("pref_cat_launcher_icon_mirror_alpha", 80);
        mirrorGap = prefs.getInt("pref_cat_launcher_icon_mirror_gap", 0);

        // The old shadow bitmaps' pixel memory is freed at once; applyIconStyle below gives the
        // containers the new ones before anything is drawn again on this thread.
        if (lightShadowBitmap != null) lightShadowBitmap.recycle();
        if (darkShadowBitmap != null) darkShadowBitmap.recycle();
        lightShadowBitmap = MiuiUtils.createShadowBitmap(cellWidth, cellHeight + bottomPadding, iconDrawable.getBitmap(), iconSize, iconSize, (cellWidth - iconSize) / 2, iconTopMargin, shadowSize, shadowOffsetX, shadowOffsetY, shadowColorLight);
        darkShadowBitmap = MiuiUtils.createShadowBitmap(cellWidth, cellHeight + bottomPadding, iconDrawable.getBitmap(), iconSize, iconSize, (cellWidth - iconSize) / 2, iconTopMargin, shadowSize, shadowOffsetX, shadowOffsetY, shadowColorDark);
        reflectionBitmap = MiuiUtils.createFadedReflection(iconDrawable.getBitmap(), iconSize, mirrorFactor / 100f, mirrorAlpha / 100f);

        applyIconStyle(shadowContainer);
        applyIconStyle(mirrorContainer);

        // The toast is shown once for each changed key.
        Toast.makeText(this, R.string.need_apply_or_reboot, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is active only between onStart and onStop, so changes made while this
        // screen is stopped do not rebuild the preview. prefs is set by initSharedPreferences in
        // onCreate, which runs first.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Preview views shared by onCreate, applyIconStyle and the change listener.
     */
    ViewGroup shadowContainer;
    ViewGroup mirrorContainer;
    Resources resources;
    BitmapDrawable iconDrawable;
    /**
     * Current rendered bitmaps; the shadow ones are recycled and replaced on each change.
     */
    Bitmap lightShadowBitmap;
    Bitmap darkShadowBitmap;
    Bitmap reflectionBitmap;
    /**
     * Launcher metrics in pixels and title colors in ARGB, read from the launcher when possible,
     * otherwise the onCreate defaults.
     */
    int cellWidth;
    int cellHeight;
    int iconSize;
    int titleTextSize;
    int darkTextColor;
    int darkShadowColor;
    int lightTextColor;
    int lightShadowColor;
    int iconTopMargin;
    int bottomPadding;

    /**
     * Shadow colors carry the alpha derived from power; size and offsets are in pixels.
     */
    int shadowColorLight;
    int shadowColorDark;
    int shadowSize;
    int shadowPower;
    int shadowOffsetX;
    int shadowOffsetY;

    /**
     * Raw preference values: factor and alpha in percent, gap in dp.
     */
    int mirrorFactor;
    int mirrorAlpha;
    int mirrorGap;
}
