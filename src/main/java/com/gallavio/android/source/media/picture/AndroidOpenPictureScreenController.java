/*
 * Binds picture opening to the Android open-item screen by returning AndroidOpenItemScreen as the
 * screen class from the single override of the shared picture controller.
 */
package com.gallavio.android.source.media.picture;

import com.gallavio.android.activities.AndroidOpenItemScreen;
import com.gallavio.client.controller.OpenPictureScreenController;
import com.gallavio.client.ui.OpenItemScreen;

public class AndroidOpenPictureScreenController extends OpenPictureScreenController {

    private static final String TAG_LOG = AndroidOpenPictureScreenController.class.getSimpleName();

    @Override
    public Class<? extends OpenItemScreen> getOpenItemScreenClass() {
        return AndroidOpenItemScreen.class;
    }
}
