/*
 * Picks the cast controller from the customization's cast framework setting. A null setting yields
 * null, a value equal to "chromecast" in any letter case yields the shared Chromecast controller
 * (given the context when one is passed), and any other value yields a new empty controller. One
 * lazily created factory instance serves all callers.
 */
package com.gallavio.android.cast;

import android.content.Context;

import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;

public class CastControllerFactory {
    private static CastControllerFactory factory;
    public static final String CAST_EMPTY = "";
    public static final String CAST_CHROMCAST = "chromecast";

    private CastControllerFactory() {
    }

    public static CastControllerFactory getFactory()
    {
        if (factory == null)
            factory = new CastControllerFactory();

        return factory;
    }

    public Cast getCastByFactory() {
        // With a null context, this call skips setContext on the Chromecast controller.
        return getCastByFactory(null);
    }

    public Cast getCastByFactory(Context mContext) {
        Cast castController = null;
        Controller controller = Controller.getInstance();
        Customization customization = controller.getCustomization();
        String type = customization.getCastFramework();

        // A null framework means there is no need to do anything.
        if (type == null)
            return castController;

        if (type.equalsIgnoreCase(CAST_CHROMCAST)) {
            castController = ChromecastController.getInstance();
            if (mContext != null)
                ((ChromecastController) castController).setContext(mContext);
        } else {
            // Unlike the Chromecast branch, this creates a new controller on every call.
            castController = new EmptyCastController();
        }
        return castController;
    }
}
