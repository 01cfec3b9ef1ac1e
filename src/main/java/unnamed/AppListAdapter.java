/*
 * Supplies the rows of the app picker list from the owning dialog's shownApps, hiding the entry
 * whose package equals TaskerUtils.getAppPackage() unless AppSelectDialog.allTargets is set. The
 * constructor finds that entry once, and getCount, getItem and getView translate list positions
 * through mapPosition. Each row shows the entry's icon and title. When the dialog stays open on
 * pick, the row also gets a border showing whether the dialog's selection holds that package and
 * class.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import net.ixletro.android.taskercupcake.R;

public class AppListAdapter extends BaseAdapter 
{
    /**
     * Index in shownApps of this app's own entry, found in the constructor; list positions at or
     * past it shift up by one.
     */
    private int selfIndex;
	final AppSelectDialog owner;
    
    public AppListAdapter(AppSelectDialog dialog) 
    {
        super(); 
		owner = dialog;
		
		String appPackage = TaskerUtils.getAppPackage();

		for (int i=0; i<dialog.shownApps.size(); i++)
			if (dialog.shownApps.get(i).packageName.equals(appPackage))
            {
                selfIndex = i;
                break;
            }
	}

	// skips this app's own entry unless all targets are shown
	final int mapPosition(int i)
	{
        // Example with selfIndex 3: positions 0 to 2 return unchanged and position 3 returns 4, so
        // entry 3 is never shown.
        return (AppSelectDialog.allTargets || i < selfIndex) ? i : i+1;
	}

	public final int getCount() { return AppSelectDialog.allTargets ? owner.shownApps.size() : owner.shownApps.size()-1; }
    public final Object getItem(int i) { return owner.shownApps.get(mapPosition(i)); }
    public final long getItemId(int i) { return i; }

    public View getView(int position0, View view, ViewGroup viewgroup)
    {
    	int position = mapPosition(position0);
    	
        ListRowHolder rowHolder;
        View row;

        if(view == null)
        {
        	row = owner.inflater.inflate(R.layout.appselect_item, null);
            rowHolder = new ListRowHolder(this);
            rowHolder.label = (TextView)row.findViewById(R.id.text);
            rowHolder.icon = (ImageView)row.findViewById(R.id.icon);
            row.setTag(rowHolder);
        } else
        {
            rowHolder = (ListRowHolder)view.getTag();
            row = view;
        }
        
        ComponentEntry ce = owner.shownApps.get(position);
        
        rowHolder.icon.setImageDrawable(ce.getIcon(owner.packageManager));
        
        rowHolder.label.setText(ce.title);
        
        if(!owner.closeOnPick)
            if(owner.selection.hasApp(ce.packageName, ce.className))
                rowHolder.label.setBackgroundResource(R.drawable.dateitemborder_selected);
            else
                rowHolder.label.setBackgroundResource(R.drawable.dateitemborder_unselected);
        return row;
    }
}
