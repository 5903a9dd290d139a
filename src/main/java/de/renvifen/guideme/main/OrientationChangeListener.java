package de.renvifen.guideme.main;

/**
 * Receives the float[] that InformationHandler gets with ORIENTATION_CHANGED.
 */
public interface OrientationChangeListener
{

	/**
	 * Is called when the orientation of the device is changed.
	 * 
	 * @param values
	 *        The new orientation of the device.
	 */
	public void stateChanged(float[] values);

}
