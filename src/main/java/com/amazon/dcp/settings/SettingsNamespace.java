/*
 * DeviceGlobal is the only namespace; the Setting classes accept it but read by key alone.
 */
package com.amazon.dcp.settings;

/**
 * The scope a setting belongs to. A setting's key alone names its value, so the namespace
 * does not change where it is read from.
 */
public enum SettingsNamespace {
    DeviceGlobal
}
