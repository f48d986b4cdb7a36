/*
 * Gson target for a response that carries the ad list under "adList" and configuration under
 * "config"; either stays null when its key is absent.
 */
package com.bellaren.sdk.model;

import com.bellaren.sdk.AdConfiguration;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class AdListResponse {

    @SerializedName("adList")
    private List<AdAsset> adList;

    @SerializedName("config")
    private AdConfiguration.ConfigData config;

    public List<AdAsset> getAdList() {
        return adList;
    }

    public void setAdList(List<AdAsset> adList) {
        this.adList = adList;
    }

    public AdConfiguration.ConfigData getConfig() {
        return config;
    }

    public void setConfig(AdConfiguration.ConfigData config) {
        this.config = config;
    }
}
