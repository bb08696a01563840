package software.fensario.xmiui;

import android.view.View;

public class MiuiHooks {
    private static String panelClassName, expandHelperField, expandHelperMethod, resetTouchMethod, stringSlot05, stringSlot06, stringSlot07;
    private static String getTouchYMethod, stringSlot09, stringSlot10, offsetMethod, stringSlot12, stringSlot13, stringSlot14;
    private static String setExpandedMethod, stringSlot16, onTouchEventMethod, onInterceptTouchEventMethod, stringSlot19, stringSlot20;
    private static String secondPanelClassName, secondTouchClassName, stringSlot23, getScreenMethod, staticMethodName2, stringSlot26;
    private static String hideMethodName, fieldName, setVisibleMethodName, refreshMethodName, staticMethodName, hookMethod;
    private static String listClassName, listFieldName, listValue;
    private static View contentView;

    // Decodes the encoded names into the static string fields.
    private static void initStrings() {
        panelClassName = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        expandHelperField = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        expandHelperMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        resetTouchMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        stringSlot05 = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        stringSlot06 = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        stringSlot07 = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        getTouchYMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        stringSlot09 = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        stringSlot10 = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        offsetMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        stringSlot12 = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        stringSlot13 = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        stringSlot14 = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        setExpandedMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        stringSlot16 = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        onTouchEventMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        onInterceptTouchEventMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        stringSlot19 = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        stringSlot20 = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        secondPanelClassName = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        secondTouchClassName = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        stringSlot23 = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        getScreenMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        staticMethodName2 = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        stringSlot26 = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        hideMethodName = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        fieldName = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        setVisibleMethodName = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        refreshMethodName = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        staticMethodName = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        hookMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        listClassName = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        listFieldName = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        listValue = MiuiUtils.decryptWithLicenseKey(new byte[]{});
    }
}
