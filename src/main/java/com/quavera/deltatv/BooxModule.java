/*
 * Guice bindings added by MainApplication.addApplicationModules: a constant naming the
 * SharedPreferences file, a system-service provider for TelephonyManager, and static injection for
 * Program, Channel and BooxDatabaseManager, so their static @Inject members are filled when the
 * injector is built.
 */
package com.quavera.deltatv;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.quavera.deltatv.data.Channel;
import com.quavera.deltatv.data.Program;
import com.quavera.deltatv.db.BooxDatabaseManager;

import roboguice.config.AbstractAndroidModule;
import roboguice.inject.SharedPreferencesName;
import roboguice.inject.SystemServiceProvider;

public class BooxModule extends AbstractAndroidModule {
    @Override
    protected void configure() {
        bindConstant().annotatedWith(SharedPreferencesName.class).to("com.quavera.booxtv");

        bind(TelephonyManager.class).toProvider(new SystemServiceProvider<TelephonyManager>(Context.TELEPHONY_SERVICE));
        requestStaticInjection(Program.class);
        requestStaticInjection(Channel.class);
        requestStaticInjection(BooxDatabaseManager.class);
    }

}
