/*
 * Lets a user fill a contact field in an EditText, then later tests a phone number against what
 * was entered. showPicker either launches the system pick activity on the phones URI or, for
 * multi-select on SDK 5 and up, opens dialog 95849. onPickerOption turns the choice made in that
 * dialog into a launch or into a C:FAV or C:ANY token, and the pick result comes back through
 * onActivityResult, which writes a name or number into the field. matchSpec splits the stored
 * "/"-separated text and checks each part against the number, the contact name from
 * lookupContactField, or the starred flag. hasNewContactsApi decides which URIs and columns every
 * step uses.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.EditText;

import java.util.regex.Pattern;

import net.ixletro.android.taskercupcake.R;

public class ContactPicker {
    /**
     * Request code passed by startContactPicker; isContactPickRequest and onActivityResult compare
     * the request against the same literal value.
     */
    private static final int CONTACT_SELECTOR = 943472;
    /**
     * Tokens written into the field by onPickerOption and recognised again by matchSpec.
     */
    private static final String CONTACT_SELECT_FAVORITE = "C:FAV";
    private static final String CONTACT_SELECT_WILDCARD = "C:ANY";
    /**
     * Joins the parts of a spec when appending and splits them again in matchSpec, so both sides
     * must use the same string.
     */
    private static final String CONTACT_SEPARATOR = "/";

    /**
     * True on SDK 5 or above. The URI, the column and the features offered in this class all
     * branch on this check.
     */
    public static boolean hasNewContactsApi() {
        return TaskerUtils.getSdkVersion() >= 5;
    }

    public static Uri getPhonesUri() {
        return hasNewContactsApi()?
                Uri.parse("content://com.android.contacts/data/phones") : Uri.parse("content://contacts/phones");
    }

    public static String getPhoneColumn() {
        // Name of the phone-number column in rows from getPhonesUri, chosen for the same API level
        // as that URI.
        return hasNewContactsApi()? "data1" : "number";
    }

    public static Dialog createDialog(Activity act, int id) {
        // This is the same id that showPicker passes to showDialog. Any other id gives null.
        if (id == 95849) {
            return new RadioDialog(act, R.string.dialog_title_contact_type);
        }
        return null;
    }

    public static boolean prepareDialog(Resources res, int id, Dialog dialog) {
        if (id == 95849) {
            ((RadioDialog) dialog).setItems(res.getStringArray(R.array.contact_select_types));
            return true;
        }
        return false;
    }

    public static boolean isContactDialog(DialogInterface dialog) {
        // An exact class comparison, so a subclass of RadioDialog gives false. The title is
        // compared as a resource id, not as text.
        return dialog.getClass() != RadioDialog.class ? false :
                ((RadioDialog) dialog).getTitle() == R.string.dialog_title_contact_type;
    }

    public static void onPickerOption(Activity act, DialogInterface dialog, EditText text) {
        RadioDialog rDialog = (RadioDialog) dialog;
        int item = rDialog.getSelected();
        // Index 0 opens the picker, and the chosen contact arrives later through onActivityResult.
        // Index 1 appends the favourite token, and every other index appends the wildcard token.
        if (item == 0) {
            startContactPicker(act);
            return;
        }
        if (item == 1) {
            appendText(text, "C:FAV", CONTACT_SEPARATOR);
        } else {
            appendText(text, "C:ANY", CONTACT_SEPARATOR);
        }
    }

    private static void appendText(EditText text, String n, String sep) {
        TaskerLog.debug("MyContacts", "append " + n + " sep " + sep);
        // Adds sep only between entries. For example, "Bob" plus C:FAV becomes "Bob/C:FAV", "Bob/"
        // becomes "Bob/C:FAV", and an empty field becomes just "C:FAV".
        if (text.length() > 0 && !text.getText().toString().endsWith(sep)) {
            text.append(sep);
        }
        text.append(n);
    }

    public static boolean isContactPickRequest(int request) {
        return request == 943472;
    }

    public static boolean onActivityResult(int request, int result, Intent data, ContentResolver cr, EditText text, int action, boolean removeFormat) {
        boolean pickSuccess = false;
        // Returns true only when all of these hold: the request code matches, the result is -1,
        // data carries a URI, and the first row has a non-empty first column.
        if (request == 943472 && result == -1) {
            boolean success;
            if (data == null) {
                success = false;
                TaskerLog.debug("MyContacts", "null data back from contact select");
            } else if (data.getData() == null) {
                success = false;
                TaskerLog.debug("MyContacts", "null data URI back from: ");
            } else {
                success = true;
            }
            if (success) {
                pickSuccess = false;
                Cursor cursor = null;
                String key = getPhoneColumn();
                try {
                    // On the new API without removeFormat, the display name is read. Otherwise the
                    // phone-number column is read, so removeFormat always yields a number.
                    if (hasNewContactsApi() && !removeFormat) {
                        key = "display_name";
                    }
                    cursor = cr.query(data.getData(), new String[] { key }, null, null, null);
                    if (cursor == null) {
                        TaskerLog.warn("MyContacts", "onActivityResult: null cursor");
                    } else {
                        TaskerLog.debug("MyContacts", "have cursor");
                        if (cursor.moveToFirst()) {
                            TaskerLog.debug("MyContacts", "have row");
                            String n = cursor.getString(0);
                            if (!TextUtils.isEmpty(n)) {
                                TaskerLog.debug("MyContacts", "n: " + n);
                                pickSuccess = true;
                                if (removeFormat) {
                                    n = stripSeparators(n);
                                }
                                // action 0 replaces the field, action 1 appends with a comma, and
                                // any other value appends with "/".
                                if (action == 0) {
                                    text.setText(n);
                                } else if (action == 1) {
                                    appendText(text, n, ",");
                                } else {
                                    appendText(text, n, CONTACT_SEPARATOR);
                                }
                            }
                        }
                    }
                    // Closes the cursor on the normal path. Each catch also closes it, and any
                    // Throwable that is not an Exception is rethrown after closing.
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    TaskerLog.errorException("MyContacts", "onActivityResult", e);
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Throwable th) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    throw th;
                }
            }
        }
        return pickSuccess;
    }

    private static String stripSeparators(String n) {
        // Each argument is a regex, but both are literal characters here. For example, "555
        // 123-4567" becomes "5551234567".
        return n.replaceAll(" ", "").replaceAll("-", "");
    }

    private static boolean startContactPicker(Activity act) {
        TaskerLog.debug("MyContacts", "showContactPicker");
        try {
            // Returns false instead of throwing when the activity cannot be started. The chosen
            // row comes back to onActivityResult under CONTACT_SELECTOR.
            act.startActivityForResult(new Intent("android.intent.action.PICK", getPhonesUri()), CONTACT_SELECTOR);
            return true;
        } catch (Exception e) {
            TaskerLog.warn("MyContacts", "failed to start contact picker at: " + getPhonesUri() + ": " + e.toString());
            return false;
        }
    }

    public static boolean showPicker(Activity act, boolean multiselect) {
        // The type dialog is offered only for multi-select on the new API. Every other case goes
        // straight to the single pick activity.
        if (multiselect && hasNewContactsApi()) {
            act.showDialog(95849);
            return true;
        } else {
            return startContactPicker(act);
        }
    }

    /**
     * ts must hold at least one character, because its first character is read before any check. A
     * leading "!" inverts the result. For example, "!Mum / C:FAV" is split into "Mum" and "C:FAV",
     * and the method returns true only when neither part matches.
     */
    public static boolean matchSpec(ContentResolver cResolver, String ts, String number) {
        String sa;
        String PATH_SEPARATOR_RX_SAFE = Pattern.quote(CONTACT_SEPARATOR);
        String name = lookupContactField(cResolver, number, "display_name");
        TaskerLog.debug("MyContacts", "match spec " + ts + " number " + number + " found contact: " + name);
        boolean negated = false;
        if (ts.charAt(0) == '!') {
            negated = true;
            sa = ts.substring(1);
        } else {
            sa = ts;
        }
        // String.split drops trailing empty parts, but an empty middle part from "a//b" is still
        // tried.
        String[] outerParts = sa.split(PATH_SEPARATOR_RX_SAFE);
        int i_op = 0;
        int length = outerParts.length;
        boolean match = false;
        while (i_op < length) {
            String opart = outerParts[i_op].trim();
            TaskerLog.debug("MyContacts", "try match part: " + opart);
            // The wildcard matches only when the number resolved to a contact name on the new API.
            if (opart.equals(CONTACT_SELECT_WILDCARD)) {
                if (name != null && hasNewContactsApi()) {
                    match = true;
                    TaskerLog.debug("MyContacts", "matched it against looked up (any) name");
                    break;
                }
            } else if (opart.equals(CONTACT_SELECT_FAVORITE)) {
                if (hasNewContactsApi()) {
                    TaskerLog.debug("MyContacts", "try favourite match");
                    String fav = lookupContactField(cResolver, number, "starred");
                    TaskerLog.debug("MyContacts", "got: " + fav);
                    if (fav != null && fav.equals("1")) {
                        match = true;
                        TaskerLog.debug("MyContacts", "matched it against looked up favourite");
                        break;
                    }
                }
            } else if (name != null && TaskerUtils.matchesPath(opart, name)) {
                match = true;
                TaskerLog.debug("MyContacts", "matched it against looked up name");
                break;
            } else if (TaskerUtils.matchesPath(opart, number)) {
                match = true;
                TaskerLog.debug("MyContacts", "matched it against phone number");
                break;
            }
            i_op++;
        }
        if (!negated) {
            return match;
        }
        return !match;
    }

    public static String lookupContactField(ContentResolver cResolver, String number, String field) {
        String result = null;
        Cursor cursor = null;
        try {
            if (hasNewContactsApi()) {
                // Uri.encode lets characters such as "+" or "#" in the number survive as a single
                // path segment.
                cursor = cResolver.query(Uri.withAppendedPath(Uri.parse("content://com.android.contacts/phone_lookup"), Uri.encode(number)), new String[] { field }, null, null, null);
                if (cursor == null) {
                    TaskerLog.warn("MyContacts", "phoneToName: no cursor for URI content://com.android.contacts/phone_lookup");
                } else {
                    int column = cursor.getColumnIndex(field);
                    if (column == -1) {
                        TaskerLog.warn("MyContacts", "phoneToName: no column: " + field);
                    } else if (cursor.moveToNext()) {
                        result = cursor.getString(column);
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            TaskerLog.warnException("MyContacts", "phoneToData: " + e.toString(), e);
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        // result stays null on the old API, or when the cursor, the column or any row is missing,
        // or when the query throws.
        TaskerLog.debug("MyContacts", "phoneToData: " + number + " -> " + result);
        return result;
    }
}
