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
class ActionCodeAdapter2 extends BaseAdapter 
{
	final ActionCodeSelectDialog owner;
    private LayoutInflater inflater;
    private Context context;
	private int position;
	
    public ActionCodeAdapter2(ActionCodeSelectDialog actioncodeselectdialog, Context context1) 
    {
		super();
		owner = actioncodeselectdialog;
		context = context1;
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
    	return EventSpecs.getEventLabel(EventSpecs.getEventCodeInCategory(position, i)); 
    }
    
    public final long getItemId(int i)
    { 
    	// The id is the event code, not the row index.
    	return EventSpecs.getEventCodeInCategory(position, i); 
    }

    public View getView(int i, View view, ViewGroup viewgroup)
    {
        ActionCodeHolder actioncodeholder;
        View dummy;
        if(view == null)
        {
        	// New rows store their holder in the view tag, and recycled rows reuse it.
        	dummy = inflater.inflate(R.layout.actioncodeselect_item, null);
            actioncodeholder = new ActionCodeHolder(this);
            actioncodeholder.label = (TextView)dummy.findViewById(R.id.text);
            dummy.setTag(actioncodeholder);
        } else
        {
            actioncodeholder = (ActionCodeHolder)view.getTag();
            dummy = view;
        }
        int j = EventSpecs.getEventCodeInCategory(position, i);
        String s = EventSpecs.getEventLabel(j);
        // A leading "*" marks an event that isEventEnabled reports as disabled.
        if(!EventSpecs.isEventEnabled(j))
            s = (new StringBuilder()).append("*").append(s).toString();
        actioncodeholder.label.setText(s);
        return dummy;
    }
}
