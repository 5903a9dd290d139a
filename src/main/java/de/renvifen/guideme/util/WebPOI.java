/*
 * A POI that also supplies a web address through getUrl.
 */
package de.renvifen.guideme.util;

import java.net.URL;

public interface WebPOI extends POI
{
	public URL getUrl();
	
}
