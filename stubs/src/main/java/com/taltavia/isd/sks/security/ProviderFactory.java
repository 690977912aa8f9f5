package com.taltavia.isd.sks.security;

import com.taltavia.isd.sks.security.consts.SKS_PROVIDER;
import com.taltavia.isd.sks.security.provider.SKSProvider;
import com.taltavia.isd.sks.security.provider.service.SKSProviderSpi;

import java.security.ProviderException;
import java.security.Security;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the crypto layer's provider factory: holds one provider per installed table entry
 * (registered in java.security.Security under its name) and makes the one asked for current.
 */
public final class ProviderFactory {
    private static final Map<SKS_PROVIDER, SKSProviderSpi> providers = new EnumMap<>(SKS_PROVIDER.class);

    private ProviderFactory() {
    }

    static synchronized void install() {
        uninstall();
        for (SKS_PROVIDER p : SKS_PROVIDER.values()) {
            if (!p.isInstalled()) continue;
            SKSProviderSpi provider = new SKSProviderSpi(p);
            providers.put(p, provider);
            Security.addProvider(provider);
        }
    }

    static synchronized void uninstall() {
        for (SKSProviderSpi p : providers.values()) Security.removeProvider(p.getName());
        providers.clear();
    }

    static synchronized void forgetKeys() {
        for (SKSProviderSpi p : providers.values()) p.forgetKeys();
    }

    public static synchronized SKSProvider getInstance(SKS_PROVIDER id) {
        SKSProviderSpi provider = providers.get(id);
        if (provider == null) throw new ProviderException("provider " + id.getName() + " is not installed");
        SKS.setCurrentProvider(provider);
        return provider;
    }

    /** installed providers in id order, without the key carrier variants of CPRO2 */
    public static synchronized List<SKS_PROVIDER> getInstallProvidersList() {
        List<SKS_PROVIDER> list = new ArrayList<>();
        for (SKS_PROVIDER p : providers.keySet()) {
            if (p.getKeyCarrier() == 0) list.add(p);
        }
        return list;
    }
}
