/*
 * Process-wide holder for the application context, the SDK executors and a factory for NFC
 * objects, which the rest of the package reaches through static accessors. init installs the
 * default executor and factory once; bootstrap validates and installs any given pair and, unlike
 * init, does not refuse a second call. Each accessor first runs checkState, so use before
 * initialization fails with IllegalStateException. The NFC adapter, IsoDep lookup and session
 * creation all come from the factory, so they can be replaced by passing another ComponentFactory
 * to bootstrap.
 */
package com.pelbera.digitalhealth.novopen.sdk.manager;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.pelbera.digitalhealth.novopen.sdk.nfc.NovoPenSession;

/**
 * Holds the application context, executors and component factory used by the SDK.
 * Must be initialized once before any of its accessors are used.
 */
class ComponentManager {
    static final ComponentManager INSTANCE = new ComponentManager();

    private Context applicationContext;
    private SdkExecutor sdkExecutor;
    private ComponentFactory componentFactory;

    static synchronized void init(Context applicationContext) {
        // A null context marks the uninitialized state; a second init throws instead of replacing
        // the components.
        if (INSTANCE.applicationContext == null) {
            bootstrap(applicationContext, SdkExecutorImpl.INSTANCE, new ComponentManager.ComponentFactoryImpl());
        } else {
            throw new IllegalStateException("component manager already initialized. ");
        }
    }

    static synchronized void bootstrap(Context applicationContext, SdkExecutor sdkExecutor, ComponentFactory componentFactory) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("Context can not be null");
        }
        if (sdkExecutor == null) {
            throw new IllegalArgumentException("sdkExecutor can not be null");
        }
        if (componentFactory == null) {
            throw new IllegalArgumentException("componentFactory can not be null");
        }

        // Keeps the application-wide context rather than the given one, so an Activity passed in
        // is not held by this singleton.
        INSTANCE.applicationContext = applicationContext.getApplicationContext();
        INSTANCE.sdkExecutor = sdkExecutor;
        INSTANCE.componentFactory = componentFactory;
    }

    private ComponentManager() {
    }

    static Context getApplicationContext() {
        checkState();
        return INSTANCE.applicationContext;
    }

    static NfcAdapter getNfcAdapter() {
        checkState();
        return INSTANCE.componentFactory.getNfcAdapter(INSTANCE.applicationContext);
    }

    static NovoPenSession createNovoPenSession(IsoDep isoDep) {
        checkState();
        return INSTANCE.componentFactory.createNovoPenSession(isoDep);
    }

    static IsoDep getIsoDepFromTag(Tag tag) {
        checkState();
        return INSTANCE.componentFactory.getIsoDepFromTag(tag);
    }

    static SdkExecutor getSdkExecutor() {
        checkState();
        return INSTANCE.sdkExecutor;
    }

    static void checkState() {
        // Only the context is checked; bootstrap sets all three fields together after validating
        // them, so a non-null context means the executor and factory are set too.
        if (INSTANCE.applicationContext == null) {
            throw new IllegalStateException("ComponentManager has not been properly initialized, please ensure to call init once during application lifecycle");
        }
    }

    private static class ComponentFactoryImpl implements ComponentFactory {

        @Override
        public NfcAdapter getNfcAdapter(Context context) {
            return NfcAdapter.getDefaultAdapter(context);
        }

        @Override
        public NovoPenSession createNovoPenSession(IsoDep isoDep) {
            return NovoPenSession.newSession(isoDep);
        }

        @Override
        public IsoDep getIsoDepFromTag(Tag tag) {
            return IsoDep.get(tag);
        }
    }

    /**
     * Source of the NFC adapter, IsoDep objects and pen sessions used by the accessors above.
     */
    interface ComponentFactory {
        NfcAdapter getNfcAdapter(Context context);

        NovoPenSession createNovoPenSession(IsoDep isoDep);

        IsoDep getIsoDepFromTag(Tag tag);
    }
}
