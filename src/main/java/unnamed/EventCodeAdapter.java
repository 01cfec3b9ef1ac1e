/*
 * Lists the event rows of one category for EventCodeSelectDialog. Every lookup turns row i into an
 * event code through getEventCodeInCategory(position, i), and labels come from that code. Changing
 * position changes the count, items and ids together, so a list showing this adapter reads
 * different data after setPosition.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.ixletro.android.taskercupcake.R;

/**
 * Lists the events of one category, where position is the category index set through setPosition.
 */
class EventCodeAdapter extends BaseAdapter 
{
	final EventCodeSelectDialog owner;
    private LayoutInflater inflater;
    private Context context;
	/**
	 * A category index, not a category code; it stays 0 until setPosition runs.
	 */
	private int position;
	
    public EventCodeAdapter(EventCodeSelectDialog owner, Context context) 
    {
		super();
		this.owner = owner;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

    final void setPosition(int i)
    { 
    	position = i; 
    }

    public int getPosition()
    { 
    	return position; 
    }

    public final int getCount()
    { 
    	// The count depends on position, so the category must be set before the list reads the
    	// adapter.
    	return EventSpecs.getEventCountInCategory(position); 
    }
    
    public final Object getItem(int i)
    { 
    	// Returns the plain label, without the "*" mark that getView may add.
    	return EventSpecs.getEventLabel(EventSpecs.getEventCodeInCategory(position, i)); 
    }
    
    public final long getItemId(int i)
    { 
    	// The id is the event code, not the row index.
    	return EventSpecs.getEventCodeInCategory(position, i); 
    }

    public View getView(int i, View view, ViewGroup parent)
    {
        EventCodeHolder holder;
        View row;
        if(view == null)
        {
        	// New rows store their holder in the view tag, and recycled rows reuse it.
        	row = inflater.inflate(R.layout.actioncodeselect_item, null);
            holder = new EventCodeHolder(this);
            holder.label = (TextView)row.findViewById(R.id.text);
            row.setTag(holder);
        } else
        {
            holder = (EventCodeHolder)view.getTag();
            row = view;
        }
        int code = EventSpecs.getEventCodeInCategory(position, i);
        String label = EventSpecs.getEventLabel(code);
        // A leading "*" marks an event that isEventEnabled reports as disabled.
        if(!EventSpecs.isEventEnabled(code))
            label = "*" + label;
        holder.label.setText(label);
        return row;
    }
}
