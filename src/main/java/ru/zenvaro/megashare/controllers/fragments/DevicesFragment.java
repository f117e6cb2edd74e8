package ru.zenvaro.megashare.controllers.fragments;

/**
 * Devices tab: coming soon (main swaps it for ComingSoonFragment on selection).
 */
public class DevicesFragment extends ComingSoonFragment {
}
