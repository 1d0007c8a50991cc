package com.gallavio.client.controller;

import java.util.Map;

/**
 * This interface should be implemented by all the controller that will be
 * asked to keep or restore their current UI data(for ex position of the UI element
 * in a list , filters on data..etc )
 */

public interface ControllerSavedState {

    /**
     * Restore method is asking to it's implementers to restore their local data from the
     * argument that is passed.
     * @param state, A map representing the local data as saved by the same controller
     *               previously.
     */
    public void restoreState(Map<String,Object> state);


    /**
     * saveState method is called by the system to ask to the implementing controller
     * to save their local data into the parameter that is passed.
     *
     * @param state, A map in which to save the local data of the controller. It is a new instance
     *             of Map<String,Object> that will be passed any time the system will want to save
     *             the current data.
     */
    public void saveState(Map<String,Object> state);
}
