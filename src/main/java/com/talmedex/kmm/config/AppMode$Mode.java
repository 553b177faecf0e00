/*
 * Names two modes, FILESYSTEM_COPY and MCPE_IMPORT, that carry no data or behaviour.
 */
package com.talmedex.kmm.config;

public enum AppMode$Mode {
    FILESYSTEM_COPY,
    MCPE_IMPORT
}
