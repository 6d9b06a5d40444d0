/*
 * Holds ironSource ad settings from the officialAd section: an enable switch, the ironSource key,
 * a check switch and an ad-quality test switch. All four are Strings passed through unchanged, so
 * the code that reads them decides what each switch value means.
 */
package com.melleria.config.entity;

public class OfficialAdConfig {

    private String openIronSourceSwitch;

    /**
     * Kept as given, with no trimming or empty check here.
     */
    private String ironSourceKey;

    private String ironSourceCheckSwitch;

    private String ironSourceAdQualityTestSwitch;


    public String getOpenIronSourceSwitch() {
        return openIronSourceSwitch;
    }

    public void setOpenIronSourceSwitch(String openIronSourceSwitch) {
        this.openIronSourceSwitch = openIronSourceSwitch;
    }

    public String getIronSourceKey() {
        return ironSourceKey;
    }

    public void setIronSourceKey(String ironSourceKey) {
        this.ironSourceKey = ironSourceKey;
    }

    public String getIronSourceCheckSwitch() {
        return ironSourceCheckSwitch;
    }

    public void setIronSourceCheckSwitch(String ironSourceCheckSwitch) {
        this.ironSourceCheckSwitch = ironSourceCheckSwitch;
    }

    public String getIronSourceAdQualityTestSwitch() {
        return ironSourceAdQualityTestSwitch;
    }

    public void setIronSourceAdQualityTestSwitch(String ironSourceAdQualityTestSwitch) {
        this.ironSourceAdQualityTestSwitch = ironSourceAdQualityTestSwitch;
    }
}
