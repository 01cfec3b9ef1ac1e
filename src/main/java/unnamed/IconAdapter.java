/*
 * Shows a list of drawable resource ids as image cells for the host dialog. Each new cell is
 * inflated with the host's inflater and keeps its ImageView in a holder stored as the view's tag,
 * so a recycled view can skip the lookup.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import net.ixletro.android.taskercupcake.R;

public class IconAdapter extends BaseAdapter
{
	int[] icons;
	Resources resources;
	final BuiltinIconSelectDialog host;
	
	public IconAdapter(BuiltinIconSelectDialog _host, Resources resources, int[] icons)
	{
		host = _host;
		this.resources = resources;
		this.icons = icons;
	}

	@Override
	public final int getCount()
	{
		return icons.length;
	}

	@Override
	public final Object getItem(int position)
	{
		return icons[position];
	}

	@Override
	public final long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		IconCellHolder holder;
		View retVal = convertView;

		// A null convertView means there is no recycled cell, so a new one is inflated with no
		// parent and given its holder. Otherwise the holder comes from the recycled view's tag.
		if (convertView == null)
		{
			retVal = host.inflater.inflate(R.layout.iconselect_item, null);

			holder = new IconCellHolder(this);
			holder.icon = (ImageView) retVal.findViewById(R.id.icon);

			retVal.setTag(holder);
		}
		else
			holder = (IconCellHolder) convertView.getTag();

		int resId = icons[position];
		Drawable d = null;
		try
		{
			// An id that does not resolve throws NotFoundException. The exception is swallowed so
			// that d stays null and the default icon below is used instead.
			d = resources.getDrawable(resId);
		}
		catch (Resources.NotFoundException e)
		{}
		
		// fall back to the default icon
		if (d == null)
			d = resources.getDrawable(R.drawable.zzh_icon_icon);
		
		if (d != null)
			holder.icon.setImageDrawable(d);

		return retVal;
	}
}
