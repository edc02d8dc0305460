/*
 * Binds a list of DrawerMenuItem rows for a settings list and recycles row views through getView.
 * Each row shows an optional index header, an icon and text formatted with currentValue. Rows
 * whose switch code is above the no_use_on_off_switch threshold also get a switch whose state is
 * loaded from Prefs. The adapter listens to each switch and passes the switch code and new state
 * to the OnItemCheckedListener, and setCurrentValue refreshes the text of every row.
 */
package com.dortevia.autoredial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

public class SettingsAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {

    private LayoutInflater inflater;
    private ArrayList<DrawerMenuItem> items = null;
    private int layoutResId;
    private OnItemCheckedListener listener;
    private Context context;
    /**
     * Substituted into each item's text with String.format; for example, a text holding %d with a
     * value of 10 shows 10 in that place.
     */
    private int currentValue;

    public interface OnItemCheckedListener {
        void onItemChecked(int code, boolean isChecked);
    }

    public SettingsAdapter(Context context, int layoutResId, ArrayList<DrawerMenuItem> items, int currentValue, OnItemCheckedListener listener) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.layoutResId = layoutResId;
        this.currentValue = currentValue;
        this.listener = listener;
    }

    private void bindView(int position, View view, ViewGroup parent) {
        DrawerMenuItem item = items.get(position);
        String index = item.getIndex();

        LinearLayout ll_index = (LinearLayout) view.findViewById(R.id.ll_navi_index);

        // An index equal to the st_cat_nothing string means no header, so the whole index block is
        // hidden.
        if (!context.getResources().getString(R.string.st_cat_nothing).equals(index)) {

            TextView textViewIndex = (TextView) view.findViewById(R.id.navi_index);
            textViewIndex.setText(index);

            ll_index.setVisibility(View.VISIBLE);
        } else {
            ll_index.setVisibility(View.GONE);
        }
        ImageView imageViewDrawable = (ImageView) view.findViewById(R.id.navi_icon);
        TextView textViewText = (TextView) view.findViewById(R.id.navi_text);
        imageViewDrawable.setImageDrawable(item.getIcon());
        textViewText.setText(String.format(item.getText(), currentValue));

        int code = item.getSwitchCode();
        int noUseOnOffSwitch = context.getResources().getInteger(R.integer.no_use_on_off_switch);

        // Codes at or below the threshold hide the switch, which matters when a recycled row
        // showed one before.
        if (code > noUseOnOffSwitch) {
            Switch sw = (Switch) view.findViewById(R.id.sw_navi_setting_onoff);
            sw.setVisibility(View.VISIBLE);
            // A reused row still carries another row's listener, which setChecked would call.
            sw.setOnCheckedChangeListener(null);

            boolean checked = false;
            // Only the speaker, alarm and keep-call codes read a stored state, and each lookup
            // reads SharedPreferences through Prefs on every bind.
            if (code == context.getResources().getInteger(R.integer.use_on_off_switch_speaker)) {
                checked = Prefs.isSpeakerEnabled(context);
                sw.setChecked(checked);
            } else if (code == context.getResources().getInteger(R.integer.use_on_off_switch_alarm)) {
                checked = Prefs.isAlarmEnabled(context);
                sw.setChecked(checked);
            } else if (code == context.getResources().getInteger(R.integer.use_on_off_switch_keepcall)) {
                checked = Prefs.isKeepCallEnabled(context);
                sw.setChecked(checked);
            }

            // The tag carries the code back to onCheckedChanged, since a single listener serves
            // every switch.
            sw.setTag(code);
            sw.setOnCheckedChangeListener(this);
        } else {
            view.findViewById(R.id.sw_navi_setting_onoff).setVisibility(View.GONE);
        }
    }

    /**
     * Notifies only on a real change, so setting the same value twice rebinds nothing.
     */
    public void setCurrentValue(int value) {
        if (currentValue != value) {
            currentValue = value;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the raw unformatted text rather than the item, and getItemId is simply the
        // position.
        return items.get(position).getText();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
        }
        bindView(position, convertView, parent);
        return convertView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (listener != null) {
            // The tag is unboxed from the Integer set in bindView, and a null listener drops the
            // change.
            listener.onItemChecked((int) buttonView.getTag(), isChecked);
        }
    }
}
