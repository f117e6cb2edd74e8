package ru.zenvaro.megashare;

import org.junit.BeforeClass;

/**
 * A test class of the app under AndroidHost: the service replacement listens before the first
 * test's application is created, so the app's start-up requests find it.
 */
public abstract class HostedApp {

    @BeforeClass
    public static void startTheServiceReplacement() {
        AndroidHost.backend();
    }
}
