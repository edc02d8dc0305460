/*
 * Provides a dial pad made of a number field, twelve keys, a delete button and a contact-picker
 * button, inflated into itself by every constructor. Key clicks feed synthetic key-down events
 * into the field, which carries a phone-number formatting watcher, so digits are formatted as they
 * arrive. The contact button starts a contact pick on the host activity with request code 99. The
 * host must pass the result to handleContactResult, which reads the contact's phone rows and then
 * either fills the field or opens a chooser. setActivity must be called before either path runs.
 */
package com.dortevia.autoredial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CustomKeyboardLayout extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Host activity supplied by setActivity; it starts the picker, runs the content query,
     * resolves label strings and owns the chooser dialog.
     */
    private Activity activity;
    private EditText numberEdit;

    public CustomKeyboardLayout(Context context) {
        super(context);
        init();
    }

    public CustomKeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomKeyboardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Each constructor ends here, so the child views exist before any listener is wired to them.
     */
    private void init() {
        inflate(getContext(), R.layout.custom_keyboard, this);
        setupListeners();
    }

    private void setupListeners() {
        numberEdit = findView(R.id.et_number);
        numberEdit.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        findView(R.id.t9_key_0).setOnClickListener(this);
        findView(R.id.t9_key_1).setOnClickListener(this);
        findView(R.id.t9_key_2).setOnClickListener(this);
        findView(R.id.t9_key_3).setOnClickListener(this);
        findView(R.id.t9_key_4).setOnClickListener(this);
        findView(R.id.t9_key_5).setOnClickListener(this);
        findView(R.id.t9_key_6).setOnClickListener(this);
        findView(R.id.t9_key_7).setOnClickListener(this);
        findView(R.id.t9_key_8).setOnClickListener(this);
        findView(R.id.t9_key_9).setOnClickListener(this);
        findView(R.id.t9_key_star).setOnClickListener(this);
        findView(R.id.t9_key_sharp).setOnClickListener(this);
        findView(R.id.ibtn_delete).setOnClickListener(this);

        // Only the 0 key and delete also get long-press handling; see onLongClick.
        findView(R.id.t9_key_0).setOnLongClickListener(this);
        findView(R.id.ibtn_delete).setOnLongClickListener(this);
        findView(R.id.ibtn_contact).setOnClickListener(this);
    }

    /**
     * The return type is inferred from the assignment target, so a mismatched view type fails with
     * ClassCastException where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    protected <T extends View> T findView(int id) {
        return (T) super.findViewById(id);
    }

    /**
     * Only resultCode is checked; requestCode is not read. Each phone row of the picked contact becomes
     * an entry "<type label>  <number>" with two spaces. More than one entry opens a chooser;
     * otherwise the last number read goes straight into the field.
     */
    public void handleContactResult(int requestCode, int resultCode, Intent data) {
        // Stays empty when no row is read. Otherwise it holds the last row's number, which the
        // single-result branch below writes into the field.
        String number = "";
        List<String> contactList = new ArrayList<String>();
        Cursor numCursor = null;

        if (resultCode == Activity.RESULT_OK) {
            try {
                // The picked contact's URI ends in its id, which then filters the phone rows by
                // contact id.
                String contactId = data.getData().getLastPathSegment();

                numCursor = Objects.requireNonNull(activity).getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{contactId}, null);
                int numberIdx = numCursor.getColumnIndex(CommonDataKinds.Phone.NUMBER);
                int numberTypeIdx = numCursor.getColumnIndex(CommonDataKinds.Phone.TYPE);
                if (numCursor.moveToFirst()) {
                    while (!numCursor.isAfterLast()) {
                        number = numCursor.getString(numberIdx);
                        int type = numCursor.getInt(numberTypeIdx);
                        // Default label for any type other than home, mobile or work.
                        String numberType = activity.getString(R.string.st_dialog_content_others_select_number);
                        switch (type) {
                            case CommonDataKinds.Phone.TYPE_HOME:
                                numberType = activity.getString(R.string.st_dialog_content_home_select_number);

                                break;
                            case CommonDataKinds.Phone.TYPE_MOBILE:
                                numberType = activity.getString(R.string.st_dialog_content_Mobile_select_number);

                                break;
                            case CommonDataKinds.Phone.TYPE_WORK:
                                numberType = activity.getString(R.string.st_dialog_content_Work_select_number);
                                break;

                            default:
                                break;
                        }
                        contactList.add(numberType + "  " + number);
                        numCursor.moveToNext();
                    }
                } else {
                    Logger.d2("KLM no results");
                }
            } catch (Exception e) {
                // Any failure, such as a null result intent, is only logged; the finally block
                // still runs with whatever rows were collected before it.
                Logger.d2("KLM errors");
            } finally {

                if (numCursor != null)
                    numCursor.close();

                // The dialog is built in every case but only shown when there are two or more
                // entries.
                final CharSequence[] items = contactList.toArray(new String[contactList.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
                builder
                        .setTitle(activity.getString(R.string.st_dialog_title_select_number))
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Objects.requireNonNull(activity).getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

                                // Strip the number type label from the chosen entry
                                String selectedNumber = items[which].toString().replace(activity.getString(R.string.st_dialog_content_others_select_number) + "  ", " ")
                                        .replace(activity.getString(R.string.st_dialog_content_home_select_number) + "  ", " ")
                                        .replace(activity.getString(R.string.st_dialog_content_Mobile_select_number) + "  ", " ")
                                        .replace(activity.getString(R.string.st_dialog_content_Work_select_number) + "  ", " ");

                                // Example: choosing "<label>  555 0101" gives " 555 0101", because
                                // the label and its two spaces are replaced by one space. The
                                // cursor is then moved to the end, so further key presses append.
                                numberEdit.getText().clear();
                                numberEdit.setText(selectedNumber);
                                numberEdit.setSelection(numberEdit.getText().length());
                            }
                        });
                AlertDialog alert = builder.create();
                // Several numbers let the user choose; otherwise the last read number is used directly
                if (contactList.size() > 1) {
                    alert.show();
                } else {
                    // Here number is a raw NUMBER value with no label prefix, so the replacements
                    // only change it if it happens to contain a label followed by two spaces. With
                    // zero rows it is empty, and the field is cleared.
                    String selectedNumber = number.replace(activity.getString(R.string.st_dialog_content_others_select_number) + "  ", " ")
                            .replace(activity.getString(R.string.st_dialog_content_home_select_number) + "  ", " ")
                            .replace(activity.getString(R.string.st_dialog_content_Mobile_select_number) + "  ", " ")
                            .replace(activity.getString(R.string.st_dialog_content_Work_select_number) + "  ", " ");
                    numberEdit.getText().clear();
                    numberEdit.setText(selectedNumber);
                    numberEdit.setSelection(numberEdit.getText().length());
                }
            }
        }
    }

    /**
     * Returns the field's text as displayed, including any separators the formatting watcher
     * inserted.
     */
    public String getEtNumber() {
        return numberEdit.getText().toString();
    }

    @Override
    public void onClick(View v) {
        Logger.d2("button clicked");
        // Digit, star and pound keys act only when their tag is "number_button". Delete and
        // contact are handled by the second switch whatever their tag.
        if (v.getTag() != null && "number_button".equals(v.getTag())) {
            switch (v.getId()) {
                case R.id.t9_key_1:
                    numberEdit.onKeyDown(KeyEvent.KEYCODE_1, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
                    break;
                case R.id.t9_key_2:
                    numberEdit.onKeyDown(KeyEvent.KEYCODE_2, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
                    break;
                case R.id.t9_key_3:
                    numberEdit.onKeyDown(KeyEvent.KEYCODE_3, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
                    break;
                case R.id.t9_key_4:
                    numberEdit.onKeyDown(KeyEvent.KEYCODE_4, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4));
                    break;
                case R.id.t9_key_5:
                    numberEdit.onKeyDown(KeyEvent.KEYCODE_5, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
                    break;
                case R.id.t9_key_6:
                    numberEdit.onKeyDown(KeyEvent.KEYCODE_6, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_6));
                    break;
                case R.id.t9_key_7:
                    numberEdit.onKeyDown(KeyEvent.KEYCODE_7, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
                    break;
                case R.id.t9_key_8:
                    numberEdit.onKeyDown(KeyEvent.KEYCODE_8, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8));
                    break;
                case R.id.t9_key_9:
                    numberEdit.onKeyDown(KeyEvent.KEYCODE_9, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
                    break;
                case R.id.t9_key_star:
                    // The numeric-keypad multiply key code is used to produce the star character.
                    numberEdit.onKeyDown(KeyEvent.KEYCODE_NUMPAD_MULTIPLY, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_NUMPAD_MULTIPLY));
                    break;
                case R.id.t9_key_0:
                    numberEdit.onKeyDown(KeyEvent.KEYCODE_0, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
                    break;
                case R.id.t9_key_sharp:
                    numberEdit.onKeyDown(KeyEvent.KEYCODE_POUND, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POUND));
                    break;
            }
        }
        switch (v.getId()) {
            case R.id.ibtn_delete:
                // A DEL key-down removes the character before the cursor, like a hardware
                // backspace.
                numberEdit.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                break;
            case R.id.ibtn_contact:
                Logger.d2("contact button clicked");
                Intent contactsListIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // The pick result arrives at the host activity, not at this view, so the host has
                // to forward it to handleContactResult.
                activity.startActivityForResult(contactsListIntent, 99);
                break;
            default:
                break;
        }
    }


    @Override
    public boolean onLongClick(View v) {
        Logger.d2("button onLongClicked");
        switch (v.getId()) {
            case R.id.ibtn_delete:
                numberEdit.getText().clear();
                break;
            case R.id.t9_key_0:
                // Long-pressing 0 enters '+', the international prefix.
                numberEdit.onKeyDown(KeyEvent.KEYCODE_PLUS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS));
                break;
        }
        // Returning true consumes the long press, so no click follows it on either of the two
        // registered views.
        return true;
    }

    /**
     * Must be called before the contact button is used or a result is handled, because both paths
     * dereference this field.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
