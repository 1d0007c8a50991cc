package com.gallavio.android.activities.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.digicel.space.R;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.configuration.BandwidthSaverStatus;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.SettingsUIItem;
import com.gallavio.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings row for the bandwidth saver: a spinner chooses wifi only or wifi plus mobile, and a
 * checkbox, shown only for wifi plus mobile, excludes large items on mobile.
 */
public class BandwidthSaverSettingView extends LinearLayout implements SettingsUIItem {
    
    /**
     * Spinner-side codes kept in each BandwidthItem; they are not the stored configuration values,
     * which getBandwidthSaverStatus and setBandwidthSaverValue translate.
     */
    private final int SPINNERBOX_WIFI = 0;
    private final int SPINNERBOX_WIFI_3G = 1;

    private Spinner bandwidthSaverSpinner;
    private BandwidthAdapter adapter;
    private TextView bandwithSaverDescription;
    private CheckBox bandwithSaverLargeFile;
    /**
     * Status read in loadSettings; hasChanges compares against it, so it must be set before
     * hasChanges is called.
     */
    private int originalBandwidthStatus;

    public BandwidthSaverSettingView(Context context) {
        super(context);

        AppInitializer appInitializer = AppInitializer.i(getContext());
        Localization loc = appInitializer.getLocalization();
        Customization customization = appInitializer.getCustomization();
        final Configuration configuration = appInitializer.getConfiguration();
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.vwsettingsbandwidthsaver, null);
        addView(view);

        bandwithSaverDescription    = (TextView)findViewById(R.id.settings_lblbandwidthitemdescription);
        bandwithSaverLargeFile      = (CheckBox)findViewById(R.id.settings_lblbandwidthlargeitem);
        bandwidthSaverSpinner       = (Spinner) view.findViewById(R.id.settings_spibandwidthsaver);
        bandwidthSaverSpinner.setPrompt(loc.getLanguage("settings_spibandwidthprompt"));

        // Portal address without its protocol, substituted into both item descriptions at
        // ${PORTAL_URL}.
        String portalUrl = StringUtil.extractAddressFromUrl(
                customization.getPortalURL(),
                StringUtil.getProtocolFromUrl(customization.getPortalURL()));

        //wifi only option comes first
        List<BandwidthItem> listItems = new ArrayList<BandwidthItem>();
        // The order of this list is the spinner order; lookups go by configValue rather than
        // position, so reordering keeps selection working.
        listItems.add(new BandwidthItem(loc.getLanguage("settings_spibandwidthwifionly"),
                                        StringUtil.replaceAll(
                                            loc.getLanguage("settings_spibandwidthwifionly_desc"),
                                            "${PORTAL_URL}",
                                            portalUrl),
                                        SPINNERBOX_WIFI));
        listItems.add(new BandwidthItem(loc.getLanguage("settings_spibandwidthwifimobile"),
                                        StringUtil.replaceAll(
                                            loc.getLanguage("settings_spibandwidthwifimobile_desc"),
                                            "${PORTAL_URL}",
                                            portalUrl),
                                        SPINNERBOX_WIFI_3G));

        //load text for the large item
        String bandwithSaverLargeItemText = loc.getLanguage("settings_lblbandwidthlargeitem");
        // The size threshold is formatted with the localized MB/GB units and put into the checkbox
        // label at ${N}.
        String maxVideoSizeFormatted = StringUtil.getFormattedSize(
            customization.getMaxAllowedFileSizeThresholdForBWS(),
            loc.getLanguage("accountsettings_unitsMB"),
            loc.getLanguage("accountsettings_unitsGB"));
        bandwithSaverLargeItemText = StringUtil.replaceAll(bandwithSaverLargeItemText, "${N}", maxVideoSizeFormatted);
        bandwithSaverLargeFile.setText(bandwithSaverLargeItemText);

        // Create an ArrayAdapter using the items list and a spinner item layout
        adapter = new BandwidthAdapter(context, R.layout.vwspinner_item, listItems);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bandwidthSaverSpinner.setAdapter(adapter);
        // Every selection change refreshes the description and checkbox visibility, and re-reads
        // the checked state from the configuration.
        bandwidthSaverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                BandwidthItem item = (BandwidthItem)parent.getItemAtPosition(position);
                showItemDescription(item);
                showLargeItemCheckBox(item, configuration);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }
    
    /**
     * Indicates if this view has some settings changed.
     * @return true if the selected status differs from the loaded one
     */
    @Override
    public boolean hasChanges() {
        return originalBandwidthStatus != getBandwidthSaverStatus();
    }
    
    /**
     * Loads all the settings used by this view from the configuration. Settings
     * are set to the view components. In this moment, the user can change them
     * and optionally can compare the new values with the original ones in order
     * to show any alert.
     * @param configuration
     * @param fromScratch
     */
    @Override
    public void loadSettings(Configuration configuration, boolean fromScratch) {
        // Loading order matters: the spinner selection is set first, so the item read back from
        // the selected position matches the loaded status.
        originalBandwidthStatus = configuration.getBandwidthSaverStatus();
        setBandwidthSaverValue(originalBandwidthStatus);
        setBandwidthSaverLargeItem(originalBandwidthStatus);
        // The description and checkbox are refreshed here as well, because setSelection may not
        // fire the listener when the position is unchanged.
        BandwidthItem item = adapter.getItem(bandwidthSaverSpinner.getSelectedItemPosition());
        showItemDescription(item);
        showLargeItemCheckBox(item, configuration);
    }
    
    /**
     * Save all the settings present in view inside the configuration. It is not
     * commit on the storage.
     * @param conf
     */
    @Override
    public void saveSettings(Configuration conf) {
        // The value is written to the configuration object only; persisting it is left to the
        // caller.
        int bandwidthSaverStatus = getBandwidthSaverStatus();
        conf.setBandwidthSaverStatus(bandwidthSaverStatus);
    }

    /**
     * Maps the spinner selection and the large item checkbox to the
     * configuration status: 1 = wifi only, 2 = wifi and mobile without
     * large items, 0 = wifi and mobile.
     */
    public int getBandwidthSaverStatus() {
        BandwidthItem selectedMode = (BandwidthItem)bandwidthSaverSpinner.getSelectedItem();
        int spinnerValue = selectedMode.configValue;
        boolean largeItemDisabled = bandwithSaverLargeFile.isChecked();
        // Any spinner value other than the two known codes leaves the result at 0.
        int value = BandwidthSaverStatus.BANDWIDTH_SAVER_OFF;
        if (spinnerValue == SPINNERBOX_WIFI) {
            value = BandwidthSaverStatus.BANDWIDTH_SAVER_WIFI_ONLY;
        } else if (spinnerValue == SPINNERBOX_WIFI_3G && largeItemDisabled) {
            value = BandwidthSaverStatus.BANDWIDTH_SAVER_WIFI_LARGE_ITEMS;
        } else if (spinnerValue == SPINNERBOX_WIFI_3G) {
            value = BandwidthSaverStatus.BANDWIDTH_SAVER_OFF;
        }
        return value;
    }

    public boolean getBandwidthSaverLargeItemCheckBoxStatus() {
        return bandwithSaverLargeFile.isChecked();
    }

    /**
     * Selects the spinner item matching the given configuration status
     * @param originalBandwidthStatus
     */
    private void setBandwidthSaverValue(int originalBandwidthStatus) {
        // Every status except 1, including 0, 2 and unknown values, selects the wifi plus mobile
        // item.
        int originalSpinnerValue = SPINNERBOX_WIFI_3G;
        if (originalBandwidthStatus == BandwidthSaverStatus.BANDWIDTH_SAVER_WIFI_ONLY) {
            originalSpinnerValue = SPINNERBOX_WIFI;
        }
        // If no item has the matching code the selection is left unchanged.
        for (int position = 0; position < adapter.getCount(); position++){
            if(adapter.getItem(position).configValue == originalSpinnerValue){
               bandwidthSaverSpinner.setSelection(position);
               break;
            }
        }

    }
    
    /**
     * Check the large item checkbox if large items are excluded on mobile
     * @param bandwidthStatus
     */
    private void setBandwidthSaverLargeItem(int bandwidthStatus) {
        // Only status 2 checks the box; 0 and 1 both clear it.
        boolean largeItemChecked = bandwidthStatus == BandwidthSaverStatus.BANDWIDTH_SAVER_WIFI_LARGE_ITEMS;
        bandwithSaverLargeFile.setChecked(largeItemChecked);
    }

    /**
     * Show/Hide description
     */
    private void showItemDescription(BandwidthItem item) {
        if (StringUtil.isNotNullNorEmpty(item.description)) {
            bandwithSaverDescription.setVisibility(View.VISIBLE);
            // The text is taken from the current selection rather than from item; from both
            // callers they are the same entry.
            bandwithSaverDescription.setText(
                    adapter.getItem(bandwidthSaverSpinner.getSelectedItemPosition()).description);
        } else {
            bandwithSaverDescription.setVisibility(View.GONE);
        }
    }

    /**
     * Show/Hide large item checkbox
     * @param item
     */
    private void showLargeItemCheckBox(BandwidthItem item, Configuration configuration) {
        // Hiding the checkbox does not clear it; getBandwidthSaverStatus ignores it while wifi
        // only is selected.
        boolean showCheckbox = item.configValue == SPINNERBOX_WIFI_3G;
        bandwithSaverLargeFile.setVisibility(!showCheckbox ? View.GONE : View.VISIBLE);
        if (showCheckbox) {
            //the checked state is restored from configuration
            setBandwidthSaverLargeItem(configuration.getBandwidthSaverStatus());
        }
    }

    /**
     *  Extends ArrayAdapter to use BandwidthItem as a object.
     */
    private class BandwidthAdapter extends ArrayAdapter<BandwidthItem> {

        public BandwidthAdapter(Context context, int textViewResourceId,
                List<BandwidthItem> objects) {
            super(context, textViewResourceId, objects);
        }
    }

    /**
     * Holds the items used by the bandwidth saver
     */
    private class BandwidthItem {
        public final String spinnerItemValue; //Spinner text
        public final String description;      //text of description
        public final int configValue;         //value for configuration

        public BandwidthItem(String text, String description, int value) {
            this.spinnerItemValue = text;
            this.description = description;
            this.configValue = value;
        }
        
        @Override
        public String toString() {
            return spinnerItemValue;
        }
    }
}
