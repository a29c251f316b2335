package com.pellarel;

import com.pellarel.stubs.backend.BackendServer;

import java.io.IOException;
import java.net.URI;

/**
 * Starts the backend stand-in for a test class and points the three server settings at it. The
 * app reads the settings once per JVM, so a later class starts its backend on the port already set.
 */
public final class TestBackend {

    public static BackendServer start() throws IOException {
        String url = System.getProperty("popper.backend.url");
        // Port 0 lets the system pick a free port on the first start; later classes reuse the port
        // from the URL already set.
        BackendServer backend = new BackendServer(url == null ? 0 : URI.create(url).getPort());
        System.setProperty("popper.backend.url", backend.url());
        System.setProperty("popper.forecast.url", backend.url() + "/forecast/");
        System.setProperty("popper.geocoding.url", backend.url());
        return backend;
    }
}
