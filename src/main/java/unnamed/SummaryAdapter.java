/*
 * Builds the rows of the profile list: each row shows a profile name, up to four context slots and
 * up to two task slots, each task slot with an icon and up to three summary lines. Profiles come
 * from TaskerData, either sorted for a tab or grouped by one context type; reloadData replaces the
 * list and notifies observers. getView reads display preferences on every call, recycles rows
 * through a LayoutHolder, and binds new click, long-click and touch listeners that carry the row
 * position and this adapter.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.ixletro.android.taskercupcake.R;

public class SummaryAdapter extends BaseAdapter {

	private Context context = null;
	private LayoutInflater inflater;
	private PackageManager packageManager = null;
	private TaskerData dataStore;
	/**
	 * A contextType of -1 means no specific context type: reloadData then sorts by tab and sort
	 * type, and getView places contexts in the profile's own order.
	 */
	private int contextType = -1, tab = -1; 
	protected TaskSlotListener taskSlotListener = null;
	protected ContextSlotListener contextSlotListener = null;
	protected TaskerCallbacks rowCommandListener = null;
	private Resources resources = null;
	private Drawable timeIcon, locationIcon, eventIcon, stateIcon, dayIcon;
	private SharedPreferences prefs;
	/**
	 * getView indexes this array by a task's handle type, so only handle types 0 and 1 have a
	 * colour.
	 */
	private ColorStateList []textColors = new ColorStateList[2];	
	/**
	 * Raw list of TaskerProfile objects. getView casts each element to TaskerProfile.
	 */
	List profiles = new ArrayList();
	
 	public SummaryAdapter(Context context, TaskerData dataStore, int tab, int contextType, int sortType) {
		this.context = context;
		this.dataStore = dataStore;
		this.contextType = contextType;
		this.tab = tab;
		this.inflater = LayoutInflater.from(context);
		this.packageManager = context.getPackageManager();
		this.resources = context.getResources();
		timeIcon = resources.getDrawable(R.drawable.contexttime);
		locationIcon = resources.getDrawable(R.drawable.contextloc);
		eventIcon = resources.getDrawable(R.drawable.contextevent);
		stateIcon = resources.getDrawable(R.drawable.contextstate);
		dayIcon = resources.getDrawable(R.drawable.contextday);
		// getView reads the "pop", "pen" and "pTs" keys from this store; isAnimationEnabled reads
		// "anm".
		prefs = context.getSharedPreferences("net.ixletro.android.tasker.preffy", Context.MODE_PRIVATE);
		
		textColors[0] = TaskerUtils.loadColorStateList(resources, R.color.faded_text_orange_focused);
		textColors[1] = TaskerUtils.loadColorStateList(resources, R.color.faded_blue_text_orange_focused);
		
		// The list is filled here, before the first getCount or getView.
		reloadData(sortType); // causes sort
	}

 	
 	
	/**
	 * A label, when present, replaces everything else. Otherwise code 37 appends its condition.
	 * With details, every enabled argument is appended, the first after a space and the rest after
	 * commas, e.g. "Name A, B". Without details only argument 0 is appended, whether enabled or
	 * not, followed by " ..." when hasExtraArgs(1) is true.
	 */
	private String buildSummary(Resources res, Action a, boolean details) {
		String s = "";
		if (a.hasLabel())
			s = a.getLabel();
		else {
			s = a.getCodeName();
			if (a.getCode() == 37) {
				s += " " + a.describeCondition(res);
				
			} else {
				if (details) {
					for (int i = 0; i < a.getArgCount(); i++) {
						if (a.isArgEnabled(i))
							s = s + (i == 0 ? " " : ", ") + a.describeArg(res, i);
					}
				} else {
					if (a.getArgCount() > 0) {
						s = s + " " + a.describeArg(res, 0);
						if (a.hasExtraArgs(1)) {				
							s += " ...";
						}
					}
				}					
			}				
		}		
		return s;
	}
	
	
	public void reloadData(int sortType) {
		TaskerLog.debug("SummaryViewAdapter", "dataupdate: tab: " + tab + " context: " + contextType + " sort: " + sortType);
		// With a specific context type, the tab and sort type are ignored.
		profiles = contextType == -1 ? dataStore.getSortedProfiles(resources, sortType, tab) : dataStore.sortProfilesBy(null, contextType);
		notifyDataSetChanged();
	}
	
	
	/**
	 * Without clear the new tab and context type are only stored, and the current list stays until
	 * reloadData runs.
	 */
	public void setShowDetails(int tab, int contextType, int sortType, boolean clear) {
		this.contextType = contextType;
		this.tab = tab;
		TaskerLog.debug("SummaryViewAdapter", "setshowdetails: tab: " + tab + " context: " + contextType + " sort: " + sortType);
		if (clear) {
			reloadData(sortType);
		}
	}
	
	public void setListeners(TaskerCallbacks rowCommandListener, ContextSlotListener contextSlotListener, TaskSlotListener taskSlotListener) {
		this.rowCommandListener = rowCommandListener;
		this.contextSlotListener = contextSlotListener;
		this.taskSlotListener = taskSlotListener;
	}
	

	public boolean isAnimationEnabled() {
		return prefs.getBoolean("anm", true);
	}
	
	
    /** The number of items in the list */
    public int getCount() {
		return profiles.size();
	}
    
    public Object getItem(int position) {
    	// A position at or beyond the count logs an error and returns null.
    	if (position < getCount()) {
    		return profiles.get(position);
    	} else {
    		TaskerLog.error("SummaryViewAdapter", "requesting item " + position + ", there are only " + profiles.size() + " profiles");
    		return null;
    	}
    }
    
	public long getItemId(int position) {
		// Ids are positions, so they follow the sorted order rather than the profile.
		return position;
	}


	/** Render a view based on the array position  */
	public View getView(int position, View convertView, ViewGroup parent) {    
		View rowView = convertView;

		final TaskerProfile profile = (TaskerProfile)profiles.get(position);	    
		final boolean pop = prefs.getBoolean("pop", false); 	
		// Under "pop" the properties button stays usable while a clear is pending; "pen" below
		// does the same for the enable button.
		final boolean allowProperties = pop || !profile.isClearPending();
		final boolean pen = prefs.getBoolean("pen", true);	    
		final boolean allowEnable = pen || !profile.isClearPending();
		
		LayoutHolder holder = null;
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.summaryitem, null);
			// look up the row's child views once and keep them in the holder
			holder = new LayoutHolder(this);
			holder.icons = new ImageView[4];
			holder.taskIcons = new ImageView[2];
			holder.contextDirIcons = new ImageView[2];
			holder.contextTexts = new TextView[4];
			holder.taskTexts = new TextView[2][3];
			holder.contextLayouts = new LinearLayout[4];
			holder.taskLayouts = new LinearLayout[2];

			holder.profileName = (TextView)rowView.findViewById(R.id.profile_name);
			holder.indicatorLayout = (LinearLayout)rowView.findViewById(R.id.indicator_layout);
			holder.taskLayouts[0] = (LinearLayout)rowView.findViewById(R.id.task_layout_one); 
			holder.taskLayouts[1] = (LinearLayout)rowView.findViewById(R.id.task_layout_two); 
			holder.contextLayouts[0] = (LinearLayout)rowView.findViewById(R.id.context_layout_one);
			holder.contextLayouts[1] = (LinearLayout)rowView.findViewById(R.id.context_layout_two);
			holder.contextLayouts[2] = (LinearLayout)rowView.findViewById(R.id.context_layout_three);
			holder.contextLayouts[3] = (LinearLayout)rowView.findViewById(R.id.context_layout_four);
			holder.contextTexts[0] = (TextView)rowView.findViewById(R.id.context_text_one);
			holder.contextTexts[1] = (TextView)rowView.findViewById(R.id.context_text_two);
			holder.contextTexts[2] = (TextView)rowView.findViewById(R.id.context_text_three);
			holder.contextTexts[3] = (TextView)rowView.findViewById(R.id.context_text_four);	
			holder.icons[0] = (ImageView)rowView.findViewById(R.id.icon_one);
			holder.icons[1] = (ImageView)rowView.findViewById(R.id.icon_two);
			holder.icons[2] = (ImageView)rowView.findViewById(R.id.icon_three);
			holder.icons[3] = (ImageView)rowView.findViewById(R.id.icon_four);
			holder.taskTexts[0][0] = (TextView)rowView.findViewById(R.id.task_text_one_line_one);
			holder.taskTexts[0][1] = (TextView)rowView.findViewById(R.id.task_text_one_line_two);
			holder.taskTexts[0][2] = (TextView)rowView.findViewById(R.id.task_text_one_line_three);
			holder.taskTexts[1][0] = (TextView)rowView.findViewById(R.id.task_text_two_line_one);
			holder.taskTexts[1][1] = (TextView)rowView.findViewById(R.id.task_text_two_line_two);
			holder.taskTexts[1][2] = (TextView)rowView.findViewById(R.id.task_text_two_line_three);
			holder.contextDirIcons[0] = (ImageView)rowView.findViewById(R.id.icon_context_enter);
			holder.contextDirIcons[1] = (ImageView)rowView.findViewById(R.id.icon_context_exit);
			holder.taskIcons[0] = (ImageView)rowView.findViewById(R.id.task_icon_one);
			holder.taskIcons[1] = (ImageView)rowView.findViewById(R.id.task_icon_two);
			holder.lockIcon = (ImageView)rowView.findViewById(R.id.icon_lock);
			// "pen" also swaps which slot holds the status and properties buttons; this is fixed
			// when the row is inflated, and recycled rows keep the slots chosen then.
			holder.statusButton = (ImageButton)rowView.findViewById(pen ? R.id.icon_slot_two : R.id.icon_slot_one);
			holder.propertiesButton = (ImageButton)rowView.findViewById(pen ? R.id.icon_slot_one : R.id.icon_slot_two);
			
			rowView.setTag(holder);
		} else {    		
			holder = (LayoutHolder)convertView.getTag();
		}

		// The name turns green when allMarked reports true.
		holder.profileName.setTextColor(TaskerUtils.loadColorStateList(resources, profile.allMarked() ? R.color.green_text_orange_focused : R.color.faded_text_orange_focused));

		// determine orientation for wraps
		boolean land = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		
		// set up callbacks
		holder.profileName.setTextSize(prefs.getInt("pTs", 19));
		// A profile without a name is titled with its context description.
		holder.profileName.setText(profile.hasName() ? profile.getName() : profile.describeContexts(resources, true, false, false));	
		final Context c = context;
		// Listeners are rebound on every call because a recycled row can show a different
		// position.
		holder.profileName.setOnClickListener(new ProfileNameClickListener(this, position, pop, c, holder, pen, parent));
		holder.profileName.setOnLongClickListener(new ProfileDragStartListener(this, position));
		holder.profileName.setOnTouchListener(new ProfileDragEndTouchListener(this, position));

		holder.statusButton.setOnClickListener(new ProfileToggleClickListener(this, position));
		holder.propertiesButton.setOnClickListener(new ProfileOptionsClickListener(this, position));

		holder.lockIcon.setVisibility(profile.isLocked() ? View.VISIBLE : View.GONE);
		
		// Runnable profiles get the icon_not_success image; others get the disabled image.
		holder.statusButton.setImageResource(profile.isRunnable() ? R.drawable.icon_not_success : R.drawable.profile_disabled_small);
		TaskerUtils.setVisible(holder.statusButton, allowEnable);
		holder.propertiesButton.setImageResource(R.drawable.icon_task_properties_small);
		TaskerUtils.setVisible(holder.propertiesButton, allowProperties);
		
		
		// context
		
		final AppContext appContext = (AppContext)profile.findContextType(0);
		final TimeContext timeContext = (TimeContext)profile.findContextType(1);
		final LocationContext locContext = (LocationContext)profile.findContextType(3);
		final EventContext eventContext = (EventContext)profile.findContextType(6);
		final TaskerStateContext state1Context = (TaskerStateContext)profile.findContextType(4);
		final TaskerStateContext state2Context = (TaskerStateContext)profile.findContextType(5);
		final DayContext dayContext = (DayContext)profile.findContextType(2);
		
		int contextLayoutIndex = 0;
		// While a clear is pending no slots are filled, the index stays 0, and the loop after this
		// block hides all four context layouts.
		if (!profile.isClearPending()) {
		
			// if specific context type asked for, it takes the first layout
			contextLayoutIndex = contextType == -1 ? 0 : 1;
			int i, x;
			int[] contexts = new int[profile.getContextCount()];
			if (contextType == -1) {
				// all contexts
				for (i = 0; i < contexts.length; i++)
					contexts[i] = profile.getContextType(i);
			} else {
				// contexts in type order
				x = 0;
				// In type order, a profile holding types 3 and 1 gives {1, 3}; the array length
				// comes from getContextCount.
				for (i = 0; i < 7; i++) {
					if (profile.hasContextType(i)) {
						contexts[x++] = i;
					}
				}
			}
			
			// For example, with contextType 3 and contexts {1, 3}, the index starts at 1: type 1
			// takes slot 1 and the index becomes 2, while type 3 takes slot 0, and slots 2 and 3
			// are hidden afterwards.
			for (i = 0; i < contexts.length; i++) {
				if (contexts[i] == contextType) {
					x = 0;
				} else {
					x = contextLayoutIndex;
					contextLayoutIndex++;
				}
				switch (contexts[i]) {
				case 0: 
					if (appContext != null) {
						// The first package's icon is used, and the question-mark icon replaces it
						// when loading returns null.
						Drawable d = new ComponentArg(appContext.getFirstPackageName(), appContext.getFirstClassName(), null).loadIcon(packageManager);
						if (d == null) holder.icons[x].setImageResource(R.drawable.icon_question);
						else holder.icons[x].setImageDrawable(d);
						holder.contextTexts[x].setText(appContext.hasContextName() ? appContext.getContextName() : appContext.toString());
					}
					break;
				case 1: 
					if (timeContext != null) {
						holder.icons[x].setImageDrawable(timeIcon);
						holder.contextTexts[x].setText(timeContext.hasContextName() ? timeContext.getContextName() : timeContext.toString());						
					}
					break;
					
				case 3: 
					if (locContext != null) {
						holder.icons[x].setImageDrawable(locationIcon);
						holder.contextTexts[x].setText(locContext.hasContextName() ? locContext.getContextName() : locContext.toString());
					}
					break;
					
				case 4: 
				case 5: 
					
					TaskerStateContext stateContext = contexts[i] == 4 ? state1Context : state2Context;
					if (stateContext != null) {
						holder.icons[x].setImageDrawable(stateIcon);
						holder.contextTexts[x].setText(stateContext.hasContextName() ? stateContext.getContextName() : stateContext.toString());
					}
					break;
					
				case 6:
					if (eventContext != null) {
						holder.icons[x].setImageDrawable(eventIcon);
						// Events always show their description; they have no custom-name check.
						holder.contextTexts[x].setText(eventContext.getDescription());
					}
					break;
					
				case 2: 
					if (dayContext != null) {
						holder.icons[x].setImageDrawable(dayIcon);
						holder.contextTexts[x].setText(dayContext.hasContextName() ? dayContext.getContextName() : dayContext.toString());
					}
					break;
					
				default:
					TaskerLog.error("SummaryViewAdapter", "getView: bad subcontext type");
				}
				// The slot is shown even when the matching context object was not found, in which
				// case it keeps its previous icon and text.
				holder.contextLayouts[x].setVisibility(View.VISIBLE);
				
				final ImageView iv = holder.icons[x];
				// Click and long-click share one SelectIndicatorRunnable bound to the slot's icon.
				final SelectIndicatorRunnable r = new SelectIndicatorRunnable(this, iv);
				final ContextSlotClickListener cl = new ContextSlotClickListener(this, position, contexts[i], iv, r);
				final ContextSlotLongClickListener ll = new ContextSlotLongClickListener(this, position, contexts[i], iv, r);
				holder.contextLayouts[x].setOnClickListener(cl);
				holder.contextLayouts[x].setOnLongClickListener(ll);
				holder.icons[x].setOnClickListener(cl);
				holder.icons[x].setOnLongClickListener(ll);
			}

		} 
		// else no context layouts visible

		for (int i = contextLayoutIndex; i < 4; i++)
			holder.contextLayouts[i].setVisibility(View.GONE);
		
		
		// Task slot 0 and slot 1 are handled alike, except that only slot 1 gets a direction icon.
		for (int i = 0; i < 2; i++) {
			// possible task and image handler
			if (profile.isClearPending() || !profile.hasMid(i)) {
				holder.taskLayouts[i].setVisibility(View.GONE);				
			} else { 
				final ImageView iv = holder.contextDirIcons[i];
				final SelectIndicatorRunnable r = new SelectIndicatorRunnable(this, iv);
				final TaskSlotClickListener cl = new TaskSlotClickListener(this, position, i, iv, r);
				final TaskSlotLongClickListener ll = new TaskSlotLongClickListener(this, position, i, iv, r);
				holder.taskLayouts[i].setOnClickListener(cl);
				holder.taskLayouts[i].setOnLongClickListener(ll);
				holder.contextDirIcons[i].setOnClickListener(cl);
				holder.contextDirIcons[i].setOnLongClickListener(ll);
				
				if (i == 1)  // enter/exit Task
					holder.contextDirIcons[i].setImageResource(profile.isInstant() ? R.drawable.context_enter : R.drawable.context_exit);
				
				// get icon
				int entryId = profile.getMid(i);
				// The task looked up by id is used without a null check.
				Task entry = dataStore.getMacroById(entryId);
				
				AppIconArg iconArg = entry.getIcon();
				Drawable icon = null;
				// Any exception while loading the icon leaves it null, and then a first action
				// with code 20 supplies its app's icon.
				try { icon = iconArg.getDrawable(packageManager, resources, false); } catch (Exception e) { }
				if ((icon == null) && (entry.getActionCount() > 0)) {
					Action a = entry.getAction(0);
					if (a.getCode() == 20) {
						icon = a.getAppArg(0).loadIcon(packageManager);
					}
				}
				if (icon == null) {
					// INVISIBLE keeps the icon's space, so the text stays aligned with rows that
					// do show an icon.
					holder.taskIcons[i].setVisibility(View.INVISIBLE);				
				} else {
					holder.taskIcons[i].setImageDrawable(icon);
					holder.taskIcons[i].setVisibility(View.VISIBLE);										
				}

				// description text 
				int[] vis = {View.GONE, View.GONE, View.GONE};
				String[] strings = {"", "", ""};

				if (entry.hasName()) {
					vis[0] = View.VISIBLE;
					strings[0] = entry.getNameOrId(); 
				} else {				
					int count = entry.getActionCount();
					if (count > 0) {
						vis[0] = View.VISIBLE;
						// The landscape flag is passed as details, so landscape rows list every
						// enabled argument.
						strings[0] = buildSummary(resources, entry.getAction(0), land);						
						if (count > 1) {
							vis[1] = View.VISIBLE;
							strings[1] = buildSummary(resources, entry.getAction(1), land);
							
							if (count > 2) {
								vis[2] = View.VISIBLE;
								if (count == 3) {
									strings[2] = buildSummary(resources, entry.getAction(2), land);					
								} else {
									strings[2] = "+";
								}
							} 
						} 
					} 
				}
				for (int j = 0; j < 3; j++) {
					final TextView tv = holder.taskTexts[i][j];
					tv.setText(strings[j]); 
					tv.setVisibility(vis[j]);
					// The text colour follows the task's handle type through textColors.
					tv.setTextColor(textColors[entry.getHandleType()]);
				}
				holder.taskLayouts[i].setVisibility(View.VISIBLE);
			}
		}

		return rowView;
	}	
	
}
