/*
 * Three-valued online state, where NotSure is neither Online nor Offline.
 */
package br.com.ixdato.devtrack.models.enums;

public enum OnlineStatus {
    Online, Offline, NotSure
}
