/*
 * Link states; MainActivity treats CONNECTING and CONNECTED as linked and all the others as
 * unlinked.
 */
package com.obrorix.empalink.status;

public enum ConnectionStatus {
    READY,
    DISCOVERING,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED
}
