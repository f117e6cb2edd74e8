package ru.zenvaro.megashare.controllers.fragments;

/**
 * Uploads tab: coming soon (main swaps it for ComingSoonFragment on selection).
 */
public class UploadsFragment extends ComingSoonFragment {
}
