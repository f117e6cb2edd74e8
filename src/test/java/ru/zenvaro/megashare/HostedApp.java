/*
 * Base for Robolectric tests of the app: before the first test of each subclass, AndroidHost's
 * backend is started, and launchMain fills the controller and activity fields that subclasses then
 * use.
 */
package ru.zenvaro.megashare;

import org.junit.BeforeClass;
import org.robolectric.android.controller.ActivityController;

/**
 * A test class of the app under AndroidHost: the service replacement listens before the first
 * test's application is created, so the app's start-up requests find it.
 */
public abstract class HostedApp {
    protected ActivityController<main> mainController;
    protected main activity;

    @BeforeClass
    public static void startTheServiceReplacement() {
        AndroidHost.backend();
    }

    /** Launches the main activity as a new process would (AndroidHost.launch). */
    protected void launchMain() {
        mainController = AndroidHost.launch();
        activity = mainController.get();
    }
}
