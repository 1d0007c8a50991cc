package com.gallavio.client.source.family;

import com.gallavio.util.bus.BusMessage;

/**
 * This is the message wrapper that is sent to the bus when a changes occurs
 * to {@link FamilyModel}. It carries both the old and the new model.
 */
public class FamilyModelChangeBusMessage extends BusMessage{
	
    private FamilyModel oldModel;
    private FamilyModel newModel;
    
    /**
     * Either model may be compared by listeners to find what changed; EMPTY_MODEL can stand for a
     * missing side.
     */
    public FamilyModelChangeBusMessage(FamilyModel oldModel, FamilyModel newModel){
        this.oldModel = oldModel;
        this.newModel = newModel;
    }
    
    public FamilyModel getOldModel(){
        return oldModel;
    }
    
    public FamilyModel getNewModel(){
        return newModel;
    }

}
