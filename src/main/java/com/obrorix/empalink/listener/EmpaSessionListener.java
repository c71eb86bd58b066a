/*
 * A single-method callback; MainActivity shows progress as a percentage only with
 * UPLOAD_PROGRESS_UPDATE.
 */
package com.obrorix.empalink.listener;

import com.obrorix.empalink.status.SessionStatus;

/**
 * Receives the upload state of recorded sessions, with a progress from 0 to 1.
 */
public interface EmpaSessionListener {
    void didUpdateSessionStatus(SessionStatus status, float progress);
}
