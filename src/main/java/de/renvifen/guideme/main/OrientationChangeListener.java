package de.renvifen.guideme.main;

/**
 * Receives the float[] that InformationHandler gets with message code 1.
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
