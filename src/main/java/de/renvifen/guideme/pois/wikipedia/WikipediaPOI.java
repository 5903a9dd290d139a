package de.renvifen.guideme.pois.wikipedia;

import android.content.Context;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;

import de.renvifen.guideme.R;
import de.renvifen.guideme.util.PointOfInterest;
import de.renvifen.guideme.util.WebPOI;

import java.net.URL;

/**
 * A Wikipedia article at its place.
 */
public class WikipediaPOI extends PointOfInterest implements WebPOI
{
	private static final long serialVersionUID = 6204466235810947611L;

	private final URL url;

	public WikipediaPOI(double lat, double lon, String title, URL url)
	{
		super(lat, lon, title);
		this.url = url;
	}

	public URL getUrl()
	{
		return url;
	}

	/**
	 * The view carries this POI as its context menu info, so the context menu's items know it.
	 */
	@Override
	public View getView(Context context)
	{
		ImageView view = new ImageView(context) {
			@Override
			protected ContextMenu.ContextMenuInfo getContextMenuInfo()
			{
				return WikipediaPOI.this;
			}
		};
		view.setImageResource(R.drawable.wiki_icon);
		return view;
	}
}
