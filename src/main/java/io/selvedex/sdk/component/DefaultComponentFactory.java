/*
 * The fields hold the parts once built, so call order matters: context must be set before
 * createDataRegistry, and createDataRegistry must run before createUserLogManager, which otherwise
 * throws "No database".
 */
package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.k.DataRegistry;
import io.selvedex.sdk.k.SelvedexDatabase;
import io.selvedex.sdk.m.UserLogManager;

/**
 * Builds the controller's parts on the app's context. createDataRegistry makes the registry, the
 * local database and the user property manager; the other parts use them.
 */
public class DefaultComponentFactory implements ComponentFactory {
    public Context context;
    public UserPropertyManager userPropertyManager;
    public DataRegistry dataRegistry;
    public SelvedexDatabase database;

    @Override
    public Context getContext() {
        return context;
    }

    public ErrorLogger createErrorLogger() {
        return new ErrorLogger();
    }

    /**
     * Each call replaces all three fields with new objects.
     */
    public DataRegistry createDataRegistry() throws ComponentException {
        if (context == null) {
            throw new ComponentException("No context");
        }
        // The application context is preferred so the registry and database are built on a context
        // that outlives any one activity; the given context is used only when
        // getApplicationContext returns null.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        dataRegistry = new DataRegistry(appContext);
        database = new SelvedexDatabase(appContext);
        userPropertyManager = new UserPropertyManager(dataRegistry);
        return dataRegistry;
    }

    public UserLogManager createUserLogManager() throws ComponentException {
        if (database == null) {
            throw new ComponentException("No database");
        }
        return new UserLogManager(database);
    }
}
