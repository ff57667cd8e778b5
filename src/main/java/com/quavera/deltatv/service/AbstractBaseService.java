/*
 * Base for the services, holding one event bus shared by every subclass instance plus injected
 * application, database manager, settings and web service wrapper fields, which stay null until
 * injection runs after construction.
 */
package com.quavera.deltatv.service;

import com.quavera.deltatv.MainApplication;
import com.quavera.deltatv.Settings;
import com.quavera.deltatv.db.BooxDatabaseManager;
import com.quavera.deltatv.util.EventBus;
import com.google.inject.Inject;

abstract class AbstractBaseService {
    protected final static EventBus eb = EventBus.getInstance();

    @Inject
    protected MainApplication app;

    @Inject
    BooxDatabaseManager bdm;

    @Inject
    protected Settings settings;

    @Inject
    WebServiceWrapper wsw;
}
