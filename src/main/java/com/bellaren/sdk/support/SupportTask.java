package com.bellaren.sdk.support;

import L1.g;
import L1.t_2;
import L1.w_2;

import android.os.Bundle;

import n3.e_2;

import org.json.JSONObject;

import w1.F_2;
import w1.G_2;
import w1.q_2;
import w1.x_2;

/**
 * Action 0 delivers a support-reply push; any other action refreshes the
 * "auto_event_setup_enabled" flag.
 */
public final class SupportTask implements Runnable {
    /**
     * 0 delivers a reply push; every other value runs the flag refresh.
     */
    public final int action;
    /**
     * For action 0 the ticket id; otherwise stored in setting.d alongside the refreshed flag.
     */
    public final long value;

    public SupportTask(int action, long value) {
        this.action = action;
        this.value = value;
    }

    @Override
    public final void run() {
        long value = this.value;
        switch (action) {
            case 0:
                // Delivered on whatever thread runs this task; there is no hop to the main thread
                // here.
                SupportLiveUpdates.deliverSupportReply(value);
                return;
            default:
                // The refresh is skipped entirely when Q1.a_2.b(G_2.class) is true; any throwable
                // goes to Q1.a_2.a instead of propagating.
                if (!Q1.a_2.b(G_2.class)) {
                    try {
                        if (G_2.f.a()) {
                            w_2 instance = w_2.a;
                            t_2 config = w_2.h(q_2.b(), false);
                            if (config != null) {
                                if (config.g) {
                                    String advertiserId = null;
                                    L1.c_2 advertiserInfo = g.b(q_2.a());
                                    if (!(advertiserInfo == null || advertiserInfo.a() == null)) {
                                        advertiserId = advertiserInfo.a();
                                    }
                                    // Without an advertiser id no request is made and the stored
                                    // setting is left unchanged.
                                    if (advertiserId != null) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("advertiser_id", advertiserId);
                                        bundle.putString("fields", "auto_event_setup_enabled");
                                        String ignored = x_2.j;
                                        x_2 request = e_2.w(null, "app", null);
                                        request.d = bundle;
                                        JSONObject json = request.c().b;
                                        if (json != null) {
                                            F_2 setting = G_2.g;
                                            // A response lacking the key is stored as false.
                                            setting.c = json.optBoolean("auto_event_setup_enabled", false);
                                            setting.d = value;
                                            G_2.a.m(setting);
                                        }
                                    }
                                }
                            }
                        }
                        // Reset on every path that does not throw, including when nothing was
                        // fetched; a thrown error skips this reset.
                        G_2.c.set(false);
                    } catch (Throwable throwable) {
                        Q1.a_2.a(throwable, G_2.class);
                    }
                }
                return;
        }
    }
}
