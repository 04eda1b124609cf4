package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.eltanix.android.ninjumpdeluxe.NinJumpBillingService;

import org.robolectric.Robolectric;

/**
 * Does Android's part for the billing services under Robolectric, where bindService creates
 * nothing: creates the app's NinJumpBillingService and the Market stand-in, and registers their
 * binders for the intents the app binds them with. Call once per application, before the game
 * is ready.
 */
public final class MarketBillingHost {

    public static void bindServices(Application app) {
        register(app, new Intent(app, NinJumpBillingService.class), NinJumpBillingService.class);
        register(app, new Intent(MarketBillingService.ACTION).setPackage(MarketBillingService.PACKAGE), MarketBillingService.class);
    }

    private static void register(Application app, Intent intent, Class<? extends Service> type) {
        Service service = Robolectric.buildService(type, intent).create().get();
        ComponentName name = intent.getComponent() != null ? intent.getComponent() : new ComponentName(intent.getPackage(), type.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
    }
}
