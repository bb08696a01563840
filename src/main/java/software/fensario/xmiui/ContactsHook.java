/*
 * Installs Xposed hooks into the package described by lpparam so that a twelve-key dialer maps
 * Latin and Cyrillic letters to digits, contact search results get extra per-contact data appended
 * to their name and label, and call log entries can optionally be kept apart by id. hookContacts
 * reloads preferences and calls initStrings first, because every class, method, field and SQL name
 * the hooks use comes from the static fields that initStrings fills. A database-open hook stores
 * the SQLiteDatabase, three kind ids and a selection string in static fields, and the search hook
 * reads them later when it fires. The call log hooks put an "id:" prefix on entry data when an
 * entry is built and strip it only while certain cursor methods run; a shared filterPending flag
 * lets two of those methods arm a single rewrite of the next query built by SQLiteQueryBuilder. A
 * last hook registers a broadcast receiver that, when asked, rewrites four table schemas by
 * swapping oldValue and newValue in either direction.
 */
package software.fensario.xmiui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Handler;
import android.text.TextUtils;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * All state is static and shared by every hook. Each name field stays null until initStrings runs;
 * the hooks read those fields either when they are installed or each time they fire.
 */
public class ContactsHook {
    /**
     * Class and method names for the provider hook in the last block of hookContacts; each
     * overload of databaseMethod found there is hooked.
     */
    private static String databaseClass;
    private static String databaseMethod;

    /**
     * Names of the provider fields that hold the SQLiteOpenHelper and Handler. The receiver uses
     * the helper and handler to run schema updates.
     */
    private static String helperField;
    private static String handlerField;
    /**
     * The four table names that the receiver passes to updateTable, in the order contacts, data,
     * call log, group.
     */
    private static String contactsTable;
    private static String dataTable;
    private static String callLogTable;
    private static String groupTable;
    private static String contextMethod;
    /**
     * queryFormat and execFormat each take the table name as their single %s argument in
     * updateTable. oldValue and newValue are the schema fragments that updateTable swaps.
     */
    private static String queryFormat;
    private static String execFormat;
    private static String oldValue;
    private static String newValue;

    /**
     * Kind ids and the database, set by the database-open hook. They stay 0 and null until that
     * hook has run, and the search hook compares each row's third column against these ids.
     */
    private static long firstKindId;
    private static long secondKindId;
    private static long thirdKindId;
    private static SQLiteDatabase database;
    /**
     * Built from the three kind ids. The search query passes one selection argument (the contact
     * id) with it, so the formatted text has to hold exactly one bind placeholder.
     */
    private static String selectionFormat;

    /**
     * Names used to find the dialer, contact, phone utility and call log classes and the members
     * to hook. Each one is set in initStrings.
     */
    private static String dialerClass;
    private static String contactClass;
    private static String phoneUtilClass;
    private static String keyForCharMethod;
    private static String dbOpenMethod;
    private static String searchMethod;
    private static String listItemClass;
    private static String cursorClass;
    private static String entryClass;
    private static String idField;
    private static String dataField;
    private static String readWindowMethod;
    private static String getStringMethod;
    private static String setStringMethod;
    private static String cursorStringMethod;
    private static String cursorSetMethod;
    private static String flagMethod;
    private static String buildQueryMethod;
    /**
     * The replace pair applied to the query string the armed buildQuery hook returns.
     */
    private static String oldSeparator;
    private static String newSeparator;

    /**
     * One-shot switch. The cursorSetMethod and flagMethod hooks set it, and the next buildQuery
     * call on SQLiteQueryBuilder anywhere in the process clears it, so one arming changes at most
     * one built query.
     */
    private static boolean filterPending = false;

    /**
     * Gives every static name field its value from MiuiUtils.decryptWithLicenseKey. It has to run
     * before any findClass or findAndHookMethod call in hookContacts; calling it again just
     * assigns the fields again.
     */
    static void initStrings() {
        dialerClass = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        contactClass = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        phoneUtilClass = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        keyForCharMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        dbOpenMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        searchMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        listItemClass = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        cursorClass = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        entryClass = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        idField = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        dataField = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        readWindowMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        getStringMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        setStringMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        cursorStringMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        cursorSetMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        flagMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        buildQueryMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        oldSeparator = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        newSeparator = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        databaseClass = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        databaseMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        helperField = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        handlerField = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        contactsTable = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        dataTable = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        callLogTable = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        groupTable = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        contextMethod = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        queryFormat = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        execFormat = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        oldValue = MiuiUtils.decryptWithLicenseKey(new byte[]{});
        newValue = MiuiUtils.decryptWithLicenseKey(new byte[]{});
    }

    /**
     * Installs the hooks in three independent groups, each in its own try block. A failure such as
     * a class not being found logs the error and skips the rest of that group only. The call log
     * group is installed only when the split preference is on.
     */
    protected static void hookContacts(final xMIUI.ModPreferences prefs,
                                       final XC_LoadPackage.LoadPackageParam lpparam) {
        // Reloading makes the split setting match what is saved when the package loads. The value
        // is read once here, so a later change takes effect only the next time hooks are
        // installed.
        prefs.reloadPrefs();
        final boolean splitCallLog = prefs.getBoolean("pref_cat_contacts_split_callog", false);

        // Has to come before the findClass calls below, since they use dialerClass, contactClass
        // and phoneUtilClass.
        initStrings();

        try {
            final Class<?> DIALER_TWELVE_KEY_DIALER = XposedHelpers.findClass(dialerClass, lpparam.classLoader);
            final Class<?> CONTACTS_CONTACT = XposedHelpers.findClass(contactClass, lpparam.classLoader);
            final Class<?> PHONE_UTIL = XposedHelpers.findClass(phoneUtilClass, lpparam.classLoader);

            // Overrides the dialer's per-character key lookup. A typed letter resolves to its
            // keypad digit before the original method runs.
            XposedHelpers.findAndHookMethod(DIALER_TWELVE_KEY_DIALER,
                    keyForCharMethod, char.class, new XC_MethodHook() {
                        // The keys are uppercase only, because the lookup uppercases its input
                        // first. For example 'b' becomes 'B' and maps to '2', and 'я' becomes 'Я'
                        // and maps to '9'.
                        private final HashMap<Character, Character> charMap = new HashMap<Character, Character>();
                        {
                            // Digits and dial symbols map to themselves
                            charMap.put('1', '1');
                            charMap.put('2', '2');
                            charMap.put('3', '3');
                            charMap.put('4', '4');
                            charMap.put('5', '5');
                            charMap.put('6', '6');
                            charMap.put('7', '7');
                            charMap.put('8', '8');
                            charMap.put('9', '9');
                            charMap.put('0', '0');
                            charMap.put('+', '+');
                            charMap.put('*', '*');
                            charMap.put('#', '#');
                            charMap.put(',', ',');
                            // Cyrillic keymap
                            charMap.put('А', '2');
                            charMap.put('Б', '2');
                            charMap.put('В', '2');
                            charMap.put('Г', '2');
                            charMap.put('Ґ', '2');

                            charMap.put('Д', '3');
                            charMap.put('Е', '3');
                            charMap.put('Ё', '3');
                            charMap.put('Ж', '3');
                            charMap.put('З', '3');
                            charMap.put('Є', '3');

                            charMap.put('И', '4');
                            charMap.put('Й', '4');
                            charMap.put('К', '4');
                            charMap.put('Л', '4');
                            charMap.put('І', '4');
                            charMap.put('Ї', '4');

                            charMap.put('М', '5');
                            charMap.put('Н', '5');
                            charMap.put('О', '5');
                            charMap.put('П', '5');

                            charMap.put('Р', '6');
                            charMap.put('С', '6');
                            charMap.put('Т', '6');
                            charMap.put('У', '6');

                            charMap.put('Ф', '7');
                            charMap.put('Х', '7');
                            charMap.put('Ц', '7');
                            charMap.put('Ч', '7');

                            charMap.put('Ш', '8');
                            charMap.put('Щ', '8');
                            charMap.put('Ъ', '8');
                            charMap.put('Ы', '8');

                            charMap.put('Ь', '9');
                            charMap.put('Э', '9');
                            charMap.put('Ю', '9');
                            charMap.put('Я', '9');
                            // Latin keymap
                            charMap.put('A', '2');
                            charMap.put('B', '2');
                            charMap.put('C', '2');

                            charMap.put('D', '3');
                            charMap.put('E', '3');
                            charMap.put('F', '3');

                            charMap.put('G', '4');
                            charMap.put('H', '4');
                            charMap.put('I', '4');

                            charMap.put('J', '5');
                            charMap.put('K', '5');
                            charMap.put('L', '5');

                            charMap.put('M', '6');
                            charMap.put('N', '6');
                            charMap.put('O', '6');

                            charMap.put('P', '7');
                            charMap.put('Q', '7');
                            charMap.put('R', '7');
                            charMap.put('S', '7');

                            charMap.put('T', '8');
                            charMap.put('U', '8');
                            charMap.put('V', '8');

                            charMap.put('W', '9');
                            charMap.put('X', '9');
                            charMap.put('Y', '9');
                            charMap.put('Z', '9');
                        }

                        // Works only while the system property check returns true. Calling
                        // setResult in a before hook skips the original method and returns the
                        // mapped character. A character not in the map, such as '-', leaves the
                        // result alone and the original method runs as usual.
                        protected void beforeHookedMethod(MethodHookParam param) {
                            if (MiuiUtils.getSystemPropertyBoolean("", false)) {
                                Character digit = charMap.get(Character.toUpperCase(((Character) param.args[0]).charValue()));

                                if (digit != null) {
                                    param.setResult(digit);
                                }
                            }
                        }
                    });

            // Runs before the dialer's database-open method. It captures the database from args[1]
            // and computes the kind ids that the search hook later filters and compares against.
            XposedHelpers.findAndHookMethod(DIALER_TWELVE_KEY_DIALER,
                    dbOpenMethod, Context.class, SQLiteDatabase.class, new XC_MethodHook() {
                        // Names for the static lookup on PHONE_UTIL: the method name, three kind
                        // names, and the format that combines the three ids.
                        private String staticMethodName = MiuiUtils.decryptWithLicenseKey(new byte[]{});
                        private String firstKindName = MiuiUtils.decryptWithLicenseKey(new byte[]{});
                        private String secondKindName = MiuiUtils.decryptWithLicenseKey(new byte[]{});
                        private String thirdKindName = MiuiUtils.decryptWithLicenseKey(new byte[]{});
                        private String formatString = MiuiUtils.decryptWithLicenseKey(new byte[]{});

                        @Override
                        protected void beforeHookedMethod(MethodHookParam methodParam) {
                            database = (SQLiteDatabase) methodParam.args[1];

                            // Each call passes the database and one kind name to the static method
                            // and casts the returned value to long. The three results fill
                            // firstKindId, secondKindId and thirdKindId in that order.
                            firstKindId = (long) XposedHelpers.callStaticMethod(PHONE_UTIL, staticMethodName, database, firstKindName);
                            secondKindId = (long) XposedHelpers.callStaticMethod(PHONE_UTIL, staticMethodName, database, secondKindName);
                            thirdKindId = (long) XposedHelpers.callStaticMethod(PHONE_UTIL, staticMethodName, database, thirdKindName);
                            // The three ids fill formatString in order first, second, third. The
                            // result is stored for every later search query until the database
                            // opens again.
                            selectionFormat = String.format(formatString, firstKindId, secondKindId, thirdKindId);
                        }
                    });

            // After the contact search builds its result object, this hook adds every matching
            // data row to that object's name and label as ";"-separated parts and then sets its
            // flag field to 1.
            XposedHelpers.findAndHookMethod(CONTACTS_CONTACT,
                    searchMethod, listItemClass, String.class,
                    ArrayList.class, boolean.class, new XC_MethodHook() {
                        // Field names read and written on the result object, plus the table and
                        // three columns for the per-contact query.
                        private String idFieldName = MiuiUtils.decryptWithLicenseKey(new byte[]{});
                        private String nameFieldName = MiuiUtils.decryptWithLicenseKey(new byte[]{});
                        private String labelFieldName = MiuiUtils.decryptWithLicenseKey(new byte[]{});
                        private String flagFieldName = MiuiUtils.decryptWithLicenseKey(new byte[]{});

                        private String tableName = MiuiUtils.decryptWithLicenseKey(new byte[]{});
                        private String idColumn = MiuiUtils.decryptWithLicenseKey(new byte[]{});
                        private String dataColumn = MiuiUtils.decryptWithLicenseKey(new byte[]{});;
                        private String typeColumn = MiuiUtils.decryptWithLicenseKey(new byte[]{});;

                        private String formatMethodName = MiuiUtils.decryptWithLicenseKey(new byte[]{});

                        @Override
                        protected void afterHookedMethod(MethodHookParam methodParam) {
                            try {
                                // The whole body is skipped unless the property check is true. If
                                // the database-open hook has not run yet, database is null, the
                                // query throws, and the catch below logs the error and leaves the
                                // result unchanged.
                                if (MiuiUtils.getSystemPropertyBoolean("", false)) {
                                    Object result = methodParam.getResult();

                                    long id = XposedHelpers.getLongField(result, idFieldName);
                                    String name = (String) XposedHelpers.getObjectField(result, nameFieldName);
                                    String label = (String) XposedHelpers.getObjectField(result, labelFieldName);

                                    // Columns come back in the order idColumn, dataColumn,
                                    // typeColumn. Below they are read as data1 (index 0), data2
                                    // (index 1) and kind (index 2), and the contact id is bound as
                                    // the only selection argument.
                                    Cursor cursor = database.query(tableName,
                                            new String[]{idColumn, dataColumn, typeColumn},
                                            selectionFormat, new String[]{Long.toString(id)},
                                            null, null, null);

                                    if (cursor != null) {
                                        if (cursor.moveToFirst()) {
                                            do {
                                                String data1 = cursor.getString(0);
                                                String data2 = cursor.getString(1);
                                                long kind = cursor.getLong(2);

                                                // First kind: a non-empty data1 is added raw to name
                                                // and, after the static format method, to label.
                                                // Example: name "Ann" with data1 "555 0101" becomes
                                                // "Ann;555 0101".
                                                if (kind == firstKindId) {
                                                    if (!TextUtils.isEmpty(data1)) {
                                                        String normPhone = (String) XposedHelpers.callStaticMethod(CONTACTS_CONTACT,
                                                                formatMethodName, data1);

                                                        name += ";" + data1;
                                                        label += ";" + normPhone;
                                                    }
                                                } else if (kind == secondKindId) {
                                                    // Both emptiness flags are taken before data1 is
                                                    // reassigned, so the check further down uses the
                                                    // original values. Example: data1 "Main St" and
                                                    // data2 "Kyiv" become "Main St, Kyiv"; only data2
                                                    // set gives "Kyiv"; both empty adds nothing.
                                                    boolean data1Empty = TextUtils.isEmpty(data1);
                                                    boolean data2Empty = TextUtils.isEmpty(data2);

                                                    if (!data1Empty && !data2Empty)
                                                        data1 = data1 + ", " + data2;
                                                    else if (data1Empty) {
                                                        if (!data2Empty)
                                                            data1 = data2;
                                                        else
                                                            data1 = "";
                                                    }

                                                    if (!data1Empty || !data2Empty) {
                                                        String normPhone = (String) XposedHelpers.callStaticMethod(CONTACTS_CONTACT,
                                                                formatMethodName, data1);

                                                        name += ";" + data1;
                                                        label += ";" + normPhone;
                                                    }
                                                } else if (kind == thirdKindId) {
                                                    // Third kind: newlines become spaces, so the added
                                                    // text stays on one line inside the ";"-joined name
                                                    // and label.
                                                    if (!TextUtils.isEmpty(data1)) {
                                                        data1 = data1.replace('\n', ' ');

                                                        String normPhone = (String) XposedHelpers.callStaticMethod(CONTACTS_CONTACT,
                                                                formatMethodName, data1);

                                                        name += ";" + data1;
                                                        label += ";" + normPhone;
                                                    }
                                                }
                                            } while (cursor.moveToNext());
                                        }

                                        cursor.close();
                                    }

                                    // The fields are written back even if no row matched. In that
                                    // case name and label keep their old values, but the flag
                                    // field is always set to 1 once the property check passes.
                                    XposedHelpers.setObjectField(result, nameFieldName, name);
                                    XposedHelpers.setObjectField(result, labelFieldName, label);
                                    XposedHelpers.setLongField(result, flagFieldName, 0x00000001L);
                                }
                            } catch (Throwable t) {
                                XposedBridge.log(t);
                            }
                        }
                    });
        } catch (Throwable t) {
            XposedBridge.log(t);
        }

        if (splitCallLog) {
            try {
                // The call log list item, cursor and entry classes. The hooks below need all
                // three.
                final Class<?> CALLLOG_CALLLOG_LISTITEMVIEW = XposedHelpers.findClass(listItemClass, lpparam.classLoader);
                final Class<?> CALLLOG_CALLLOG_CURSOR = XposedHelpers.findClass(cursorClass, lpparam.classLoader);
                final Class<?> CALLLOG_CALLLOG_ENTRY = XposedHelpers.findClass(entryClass, lpparam.classLoader);

                // Prefix each entry's data with its id so entries stay distinct
                XposedBridge.hookAllConstructors(CALLLOG_CALLLOG_ENTRY, new XC_MethodHook() {
                    // Runs after every constructor of the entry class. Example: id 42 with data
                    // "5550101" becomes "42:5550101"; null data becomes "42:null" through string
                    // concatenation.
                    protected void afterHookedMethod(MethodHookParam param) {
                        long id = XposedHelpers.getLongField(param.thisObject, idField);
                        String data = (String) XposedHelpers.getObjectField(param.thisObject, dataField);

                        data = Long.toString(id) + ":" + data;

                        XposedHelpers.setObjectField(param.thisObject, dataField, data);
                    }
                });

                // While readWindowMethod runs, the entry in args[3] shows its data without the
                // "id:" prefix, and the prefix is put back afterwards. Example: "42:a:b" is cut at
                // the first colon to "a:b". Data with no colon, or with a colon at position 0, is
                // left as it is.
                XposedHelpers.findAndHookMethod(CALLLOG_CALLLOG_CURSOR,
                        readWindowMethod, CursorWindow.class, int.class, int.class,
                        CALLLOG_CALLLOG_ENTRY, new XC_MethodHook() {
                            // Carries the prefixed value from the before hook to the after hook.
                            // One field serves every call of this method, so the before and after
                            // hooks of a call have to run with no other call of the same method in
                            // between.
                            String oldData;

                            @Override
                            protected void beforeHookedMethod(MethodHookParam param) {
                                oldData = (String) XposedHelpers.getObjectField(param.args[3], dataField);

                                if (oldData != null && oldData.indexOf(':') > 0) {
                                    XposedHelpers.setObjectField(param.args[3], dataField, oldData.substring(oldData.indexOf(':') + 1));
                                } else
                                    oldData = null;
                            }

                            @Override
                            protected void afterHookedMethod(MethodHookParam param) {
                                if (oldData != null) {
                                    XposedHelpers.setObjectField(param.args[3], dataField, oldData);
                                }
                            }
                        });

                // The same strip-and-restore pattern for getStringMethod, acting on the entry
                // passed as args[0].
                XposedHelpers.findAndHookMethod(CALLLOG_CALLLOG_CURSOR,
                        getStringMethod, CALLLOG_CALLLOG_ENTRY, new XC_MethodHook() {
                            String oldData;

                            @Override
                            protected void beforeHookedMethod(MethodHookParam param) {
                                oldData = (String) XposedHelpers.getObjectField(param.args[0], dataField);

                                if (oldData != null && oldData.indexOf(':') > 0) {
                                    XposedHelpers.setObjectField(param.args[0], dataField, oldData.substring(oldData.indexOf(':') + 1));
                                } else
                                    oldData = null;
                            }

                            @Override
                            protected void afterHookedMethod(MethodHookParam param) {
                                if (oldData != null) {
                                    XposedHelpers.setObjectField(param.args[0], dataField, oldData);
                                }
                            }
                        });

                // The same pattern for setStringMethod. Here the entry is the second argument,
                // args[1], after the list item view.
                XposedHelpers.findAndHookMethod(CALLLOG_CALLLOG_CURSOR,
                        setStringMethod, CALLLOG_CALLLOG_LISTITEMVIEW, CALLLOG_CALLLOG_ENTRY, new XC_MethodHook() {
                            String oldData;

                            @Override
                            protected void beforeHookedMethod(MethodHookParam param) {
                                oldData = (String) XposedHelpers.getObjectField(param.args[1], dataField);

                                if (oldData != null && oldData.indexOf(':') > 0) {
                                    XposedHelpers.setObjectField(param.args[1], dataField, oldData.substring(oldData.indexOf(':') + 1));
                                } else
                                    oldData = null;
                            }

                            @Override
                            protected void afterHookedMethod(MethodHookParam param) {
                                if (oldData != null) {
                                    XposedHelpers.setObjectField(param.args[1], dataField, oldData);
                                }
                            }
                        });

                // The same pattern for cursorStringMethod, acting on the entry in args[0].
                XposedHelpers.findAndHookMethod(CALLLOG_CALLLOG_CURSOR,
                        cursorStringMethod, CALLLOG_CALLLOG_ENTRY, new XC_MethodHook() {
                            String oldData;

                            @Override
                            protected void beforeHookedMethod(MethodHookParam param) {
                                oldData = (String) XposedHelpers.getObjectField(param.args[0], dataField);

                                if (oldData != null && oldData.indexOf(':') > 0) {
                                    XposedHelpers.setObjectField(param.args[0], dataField, oldData.substring(oldData.indexOf(':') + 1));
                                } else
                                    oldData = null;
                            }

                            @Override
                            protected void afterHookedMethod(MethodHookParam param) {
                                if (oldData != null) {
                                    XposedHelpers.setObjectField(param.args[0], dataField, oldData);
                                }
                            }
                        });

                // The same strip-and-restore pattern, plus arming the one-shot query rewrite.
                XposedHelpers.findAndHookMethod(CALLLOG_CALLLOG_CURSOR,
                        cursorSetMethod, CALLLOG_CALLLOG_ENTRY, new XC_MethodHook() {
                            String oldData;

                            @Override
                            protected void beforeHookedMethod(MethodHookParam param) {
                                oldData = (String) XposedHelpers.getObjectField(param.args[0], dataField);

                                if (oldData != null && oldData.indexOf(':') > 0) {
                                    XposedHelpers.setObjectField(param.args[0], dataField, oldData.substring(oldData.indexOf(':') + 1));
                                } else
                                    oldData = null;

                                // Set whether or not a prefix was stripped, so every call of
                                // cursorSetMethod arms the next buildQuery rewrite.
                                filterPending = true;
                            }

                            @Override
                            protected void afterHookedMethod(MethodHookParam param) {
                                if (oldData != null) {
                                    XposedHelpers.setObjectField(param.args[0], dataField, oldData);
                                }
                            }
                        });

                // A no-argument cursor method. Its only effect is to arm the rewrite before it
                // runs.
                XposedHelpers.findAndHookMethod(CALLLOG_CALLLOG_CURSOR,
                        flagMethod, new XC_MethodHook() {
                            @Override
                            protected void beforeHookedMethod(MethodHookParam param) {
                                filterPending = true;
                            }
                        });

                // Hooks the SQLiteQueryBuilder overload that takes a String[] and five Strings.
                // After it builds the query, an armed flag makes it replace every oldSeparator in
                // the SQL text with newSeparator.
                XposedHelpers.findAndHookMethod(SQLiteQueryBuilder.class, buildQueryMethod,
                        String[].class, String.class,
                        String.class, String.class, String.class, String.class,
                        new XC_MethodHook() {
                            @Override
                            protected void afterHookedMethod(MethodHookParam param) {
                                if (filterPending) {
                                    // The flag is cleared before the empty check, so an empty or
                                    // null query still uses up the single arming.
                                    filterPending = false;

                                    String query = (String) param.getResult();

                                    if (!TextUtils.isEmpty(query)) {
                                        query = query.replace(oldSeparator, newSeparator);

                                        param.setResult(query);
                                    }
                                }
                            }
                        });
            } catch (Throwable t) {
                XposedBridge.log(t);
            }
        }

        try {
            // Hooks every overload of databaseMethod on the provider class. Each time one returns,
            // a receiver is registered that can switch the four table schemas between the oldValue
            // and newValue forms.
            Class<?> contactsProvider = XposedHelpers.findClass(databaseClass, lpparam.classLoader);

            XposedBridge.hookAllMethods(contactsProvider, databaseMethod, new XC_MethodHook() {
                // Reads one table's schema text from column 0 of the first row returned by
                // queryFormat. It then runs the execFormat statement for that table, followed by
                // the rewritten schema. Calling it again with the same fix value does nothing,
                // because the converted schema no longer contains the text being replaced.
                void updateTable(SQLiteDatabase db, String table, boolean fix) {
                    Cursor cursor = null;

                    try {
                        cursor = db.rawQuery(String.format(queryFormat, table), null);

                        if (cursor != null) {
                            // moveToFirst's result is not checked. If no row comes back, getString
                            // throws, the catch logs it, and the table is left untouched.
                            cursor.moveToFirst();

                            String schema = cursor.getString(0);

                            cursor.close();

                            // With fix true, every oldValue becomes newValue; with fix false, the
                            // swap goes the other way. A schema without the source text is not
                            // changed at all.
                            if (fix && schema.contains(oldValue)) {
                                String newSchema = schema.replace(oldValue, newValue);

                                // The table's execFormat statement is executed first, then the
                                // rewritten schema text, in that order.
                                db.execSQL(String.format(execFormat, table));
                                db.execSQL(newSchema);
                            } else if (!fix && schema.contains(newValue)) {
                                String newSchema = schema.replace(newValue, oldValue);

                                db.execSQL(String.format(execFormat, table));
                                db.execSQL(newSchema);
                            }
                        }
                    } catch (Throwable t) {
                        if (cursor != null)
                            cursor.close();

                        XposedBridge.log(t);
                    }
                }

                @Override
                protected void afterHookedMethod(MethodHookParam methodParam) {
                    // The helper, the handler and the context come from the provider instance that
                    // just ran the hooked method. The helper and handler are final so the receiver
                    // and the Runnable can capture them.
                    final SQLiteOpenHelper helper = (SQLiteOpenHelper) XposedHelpers.getObjectField(methodParam.thisObject, helperField);
                    final Handler handler = (Handler) XposedHelpers.getObjectField(methodParam.thisObject, handlerField);

                    Context context = (Context) XposedHelpers.callMethod(methodParam.thisObject, contextMethod);

                    IntentFilter intentFilter = new IntentFilter();
                    // Registered with ModConstants.applyPermission, so only broadcasts from
                    // senders holding that permission are delivered. Every call of a hooked
                    // overload registers one more receiver.
                    intentFilter.addAction("software.fensario.xmiui.MOD_CONTACTS_APPLY");

                    context.registerReceiver(new BroadcastReceiver() {
                        public void onReceive(Context context, Intent intent) {
                            // Intents without a fix_filters extra are ignored, so the false
                            // default in getBooleanExtra applies only when the extra is there but
                            // not a boolean.
                            if (intent.getAction().equals("software.fensario.xmiui.MOD_CONTACTS_APPLY") &&
                                    intent.hasExtra("fix_filters")) {
                                final boolean fix = intent.getBooleanExtra("fix_filters", false);

                                XposedBridge.log("  fix contacts filters = " + fix);
                                XposedBridge.log("\n");

                                // Posting to the provider's own handler runs the schema rewrites
                                // on that handler's thread instead of in onReceive. The four
                                // tables are processed one after another in a fixed order.
                                handler.post(new Runnable() {
                                    public void run() {
                                        // Opened here for each request, inside the posted task, so
                                        // the writable database comes from the provider's helper
                                        // on the handler's thread.
                                        SQLiteDatabase db = helper.getWritableDatabase();

                                        updateTable(db, contactsTable, fix);
                                        updateTable(db, dataTable, fix);
                                        updateTable(db, callLogTable, fix);
                                        updateTable(db, groupTable, fix);
                                    }
                                });
                            }
                        }
                    }, intentFilter, ModConstants.applyPermission, null);

                    XposedBridge.log("\n");
                }
            });
        } catch (Throwable t) {
            XposedBridge.log(t);
        }
    }
}
