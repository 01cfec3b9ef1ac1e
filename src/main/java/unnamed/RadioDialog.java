/*
 * Single-choice list dialog with a title, a ListView filled by RadioDialogAdapter, and an optional
 * help button. Every setItems variant ends in setItemsWithIds(String[], int[]), which clears the
 * selection, installs a new adapter and hides the help button. setHelpAction therefore has to come
 * after the items are set. getSelected and getSelectedItem read selected, and the saved instance
 * state keeps the title, the items and the optional item ids.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.ixletro.android.taskercupcake.R;

public class RadioDialog extends android.app.Dialog {
    private ListView list;
    private TextView titleView;
    int[] itemIds;
    String[] items;
    int selected = -1;
    int title;
    LayoutInflater inflater;

    public RadioDialog(Context context, int titleId) {
        super(context);
        title = titleId;
        setCanceledOnTouchOutside(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        inflater = LayoutInflater.from(context);
        // buildLayout must follow requestWindowFeature, since Android allows window features only
        // before content is set.
        buildLayout();
        TaskerUtils.setDimBackground(getWindow());
    }

    private void buildLayout() {
        setContentView(R.layout.radiodialog);
        titleView = (TextView) findViewById(R.id.title);

        list = (ListView) findViewById(R.id.list);
        helpButton = (ImageView) findViewById(R.id.help_button);

        list.setOnItemClickListener(new DialogItemClickListener(this));
    }

    public int getTitle() {
        return title;
    }

    public void setItems(List<String> itemList) {
        setItemsWithIds(itemList, null);
    }

    public void setItemsWithIds(List<String> itemList, List<Integer> idList) {
        items = new String[itemList.size()];
        // idList, when given, is read by index alongside itemList, so it needs at least as many
        // entries.
        if (idList == null)
            itemIds = null;
        else
            itemIds = new int[idList.size()];

        for (int i = 0; i < itemList.size(); i++) {
            items[i] = itemList.get(i);
            if (idList != null)
                itemIds[i] = idList.get(i).intValue();
        }

        setItemsWithIds(items, itemIds);
    }

    public void setItems(Set<String> itemSet) {
        items = new String[itemSet.size()];
        int i = 0;
        for (String s : itemSet) {
            if (s == null) {
                TaskerLog.warn("RadioDialog", "null list element");
            } else {
                items[i] = s;
                i++;
            }
        }

        // drop the slots left empty by skipped null elements
        items = Arrays.copyOf(items, i);
        // Sorted in natural string order so the set's iteration order does not decide the display
        // order.
        Arrays.sort(items);
        setItems(items);
    }

    public void setItems(String[] itemStrings) {
        setItemsWithIds(itemStrings, null);
    }

    public void setItemsWithIds(String[] itemStrings, int[] itemResources) {
        // Any new item set starts with nothing chosen, and getSelectedItem returns "" until
        // selected changes.
        selected = -1;
        items = itemStrings;
        itemIds = itemResources;
        RadioDialogAdapter adapter = new RadioDialogAdapter(this);
        list.setAdapter(adapter);
        list.setDividerHeight(1);
        titleView.setText(title);
        helpButton.setVisibility(View.GONE);
    }

    public int getSelected() {
        return selected;
    }

    public void setDividerSize(int sizePixels) {
        list.setDividerHeight(sizePixels);
    }

    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);

        title = bundle.getInt("tit");
        // itr is absent when no ids were saved, so getIntArray gives null ids, the same as the
        // plain setItems path.
        setItemsWithIds(bundle.getStringArray("icn"), bundle.getIntArray("itr"));
    }

    public Bundle onSaveInstanceState() {
        Bundle b = super.onSaveInstanceState();
        if (itemIds != null)
            b.putIntArray("itr", itemIds); // item res
        b.putStringArray("icn", items);
        b.putInt("tit", title);
        return b;
    }

    public void setTitle(int id) {
        title = id;
        titleView.setText(title);
    }

    // optional help button
    private ImageView helpButton;

    public void setHelpAction(int action) {
        helpButton.setVisibility(View.VISIBLE);
        helpButton.setOnClickListener(new HelpClickListener(this, action));
    }


    public String getSelectedItem() {
        // With no selection, logs an error and returns an empty string instead of indexing with
        // -1.
        if (selected == -1) {
            TaskerLog.error("RadioDialog", "requested string without ID");
            return "";
        }
        return items[selected];
    }
}
