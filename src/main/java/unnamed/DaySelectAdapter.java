/*
 * List adapter for a grid of selectable weekdays, days of the month or months, with one boolean
 * per cell. The constructor marks cells from a set of stored numbers, and toggleDay and setDay
 * change cells by zero-based position. getSelectedDays turns the cells back into stored numbers,
 * with an empty set meaning all are selected. getView labels each cell for the mode and gives
 * selected cells a different background.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.ixletro.android.taskercupcake.R;

public class DaySelectAdapter extends BaseAdapter
{
    final DaySelectDialog owner;
    // 1: days of the week, 0: days of the month, otherwise months
    int mode;
    int dayCount;
    /**
     * Indexed by zero-based position and sized 7, 31 or 12 according to mode.
     */
    boolean selected[];

    public DaySelectAdapter(DaySelectDialog owner, int mode, Set checked)
    {
        super();

        this.owner = owner;

        this.mode = mode;

        if (mode == 1)
        	dayCount = 7;
        else if (mode == 0)
        	dayCount = 31;
        else
            dayCount = 12;
        
        selected = new boolean[dayCount];

        if (checked != null)
            for (Iterator it = checked.iterator(); it.hasNext(); )
            {
                Integer n = (Integer) it.next();

                int num = n.intValue();
                // months are stored zero-based, days one-based
                if (mode != 2)
                    num--;
                
                // For example, weekday mode with stored {1, 7} marks positions 0 and 6. A number
                // outside the range throws ArrayIndexOutOfBoundsException.
                selected[num] = true;
            }
    }

    // return Set of Integer or empty set if all
    public Set getSelectedDays()
    {
        Set days = new HashSet();
        for (int i = 0; i < dayCount; i++)
        {
            if (selected[i])
            {
            	int day = (mode == 2) ? i : i+1;
                days.add(day);
            }
        }
        // A full selection collapses to an empty set. For example, all 12 months selected returns
        // {}, while no selection also returns {}.
        if (days.size() == dayCount)
            days = new HashSet();
        return days;
    }

    public void toggleDay(int day)
    {
        selected[day] = !selected[day];
    }


    public void setDay(int day, boolean sel)
    {
        selected[day] = sel;
    }

    @Override
    public final int getCount()
    {
        return dayCount;
    }

    @Override
    public final Object getItem(int position)
    {
        // Returns position + 1 in every mode.
        return new Integer(position+1);
    }

    @Override
    public final long getItemId(int position)
    {
        return position+1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	View v;

        DayItemViewHolder holder;
        if (convertView == null)
        {
            // Each row is inflated once, with its holder stored as the tag; recycled rows reuse
            // that holder instead of looking up the label again.
            v = owner.inflater.inflate(R.layout.dayselectitem, null);
            holder = new DayItemViewHolder(this);
            holder.label = (TextView) v.findViewById(R.id.text);
            v.setTag(holder);
        }
        else
        {
            v = convertView;
            holder = (DayItemViewHolder) v.getTag();
        }

        if (mode == 1)
        	holder.label.setText(DayContext.WEEKDAYS[position]);
        else if (mode == 0)
            holder.label.setText(Integer.toString(position+1));
        else
        	holder.label.setText(DayContext.MONTHS[position]);
        
        if (selected[position])
            holder.label.setBackgroundResource(R.drawable.dateitemborder_selected);
        else
            holder.label.setBackgroundResource(R.drawable.dateitemborder_unselected);

        return v;
    }


}
