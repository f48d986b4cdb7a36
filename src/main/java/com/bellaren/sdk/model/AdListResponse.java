package com.bellaren.sdk.model;

import com.bellaren.sdk.AdConfiguration;

import java.util.List;

import m3.b_2;

/**
 * Neither field has a default, so both stay null until they are set.
 */
public class AdListResponse {

    @b_2("adList")
    private List<AdAsset> adList;

    @b_2("config")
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
