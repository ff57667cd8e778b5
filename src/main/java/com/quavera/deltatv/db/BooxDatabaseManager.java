/*
 * Guice singleton that opens the shared BooxDatabase lazily on first use, passing the injected
 * application as its Context. It keeps its own channel map, loaded once from getChannels, and
 * forwards program lookups unchanged.
 */
package com.quavera.deltatv.db;

import com.quavera.deltatv.MainApplication;
import com.quavera.deltatv.data.Channel;
import com.quavera.deltatv.data.Program;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

import roboguice.util.Ln;

@Singleton
public class BooxDatabaseManager {

    private final Map<Integer, Channel> cacheChannels = new HashMap<Integer, Channel>();
    @Inject
    private MainApplication app;
    private BooxDatabase db;

    public Channel getChannel(final int id) {

        // Fills the map only while it is empty, so new channels added later are not seen; an empty
        // channel table reloads on every call.
        if (cacheChannels.size() == 0) {
            cacheChannels.putAll(getDB().getChannels());
        }

        Channel retVal = cacheChannels.get(id);
        if (retVal == null) {
            Ln.e("No channel! " + id);
        }
        return retVal;
    }

    public Program getProgram(final String id) {
        return getDB().getProgram(id);
    }

    public BooxDatabase getDB() {
        if (this.db == null) {
            // If another caller already ran init, this only logs a warning and getInstance returns
            // the existing helper.
            BooxDatabase.init(app);
            this.db = BooxDatabase.getInstance();
        }

        return db;
    }
}
