package de.renvifen.guideme.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the answer of a web service.
 */
public class WebRequest
{
	/**
	 * @return the body of a GET request as UTF-8 text
	 * @throws IOException when the server cannot be reached or answers with an error status
	 */
	public static String get(String url) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestProperty("User-Agent", "GuideMe");
		try
		{
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
			{
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} finally
		{
			c.disconnect();
		}
	}
}
