/*
 * Shows and hides a permanent casting notification bar while casting is active. The constructor
 * obtains the cast controller and display manager, registers for ToggleCroutonBarMessage on the
 * bus and refreshes once. onDestroy unregisters that handler. Each refresh or message does nothing
 * unless a cast controller exists and allows the operation.
 */
package com.gallavio.android.controller;

import com.digicel.space.R;
import com.gallavio.android.cast.CastControllerFactory;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;

public class CastBarController extends NotificationBarController {

    private Cast castController;

    private DisplayManager displayManager;

    public CastBarController(AndroidMainScreenController mainScreenController) {
        super(mainScreenController);
        CastControllerFactory factory = CastControllerFactory.getFactory();
        // The factory may yield null, so refresh and receiveMessage check castController before
        // using it.
        castController = factory.getCastByFactory(mainScreenController.context);
        displayManager = mainScreenController.getController().getDisplayManager();
        Bus.getInstance().registerMessageHandler(Cast.ToggleCroutonBarMessage.class, this);
        refresh();
    }

    @Override
    public void onDestroy() {
        Bus.getInstance().unregisterMessageHandler(Cast.ToggleCroutonBarMessage.class, this);
    }

    @Override
    public void refresh() {
        if (castController != null && castController.isOperationAllowed()) {
            String castDeviceName = castController.getCastName();
            String text;
            if (StringUtil.isNotNullNorEmpty(castDeviceName)) {
                // Every ${DEVICE_NAME} in the localized text is replaced with the device name.
                // With a null or empty name, the generic casting text is used instead.
                String to = localization.getLanguage("chromecast_casting_to");
                text = to.replace("${DEVICE_NAME}", castDeviceName);
            } else {
                text = localization.getLanguage("chromecast_casting");
            }

            CroutonContent content = new CroutonContent(text, CroutonContent.CroutonCategory.CHROMECAST_CASTING);
            content.setBackgroundColor(mainScreen.getApplicationContext().getResources().getColor(R.color.accent));
            content.setForegroundColor(mainScreen.getApplicationContext().getResources().getColor(R.color.notificationbar_foreground_default));
            content.setImage(CroutonContent.NO_IMAGE);
            content.setOnClick(CroutonContent.NO_SPECIAL_ACTION);
            content.setPermanent(true);
            content.setShowOnItems(true);
            content.setAlphaOnBackground(200);

            // The bar is shown only when the cast controller reports the item is being cast by us;
            // otherwise restartCroutonShown is called on the cast controller and nothing is
            // displayed.
            if (castController.isItemBeingCastedByUs()) {
                displayManager.showCrouton(content);
            } else {
                castController.restartCroutonShown();
            }
        }
    }

    @Override
    public void receiveMessage(BusMessage message) {
        if (castController != null && castController.isOperationAllowed()) {
            if (message instanceof Cast.ToggleCroutonBarMessage) {
                Cast.ToggleCroutonBarMessage toggleMsg = (Cast.ToggleCroutonBarMessage) message;
                // A show request rebuilds and shows the bar through refresh. A hide request
                // removes every crouton in the casting category.
                if (toggleMsg.isShow()) {
                    refresh();
                } else {
                    displayManager.hideAllCroutons(CroutonContent.CroutonCategory.CHROMECAST_CASTING);
                }
            }
        }
    }
}
