/*
 * Upload states; MainActivity prints the name and adds a percentage only for
 * UPLOAD_PROGRESS_UPDATE.
 */
package com.obrorix.empalink.status;

public enum SessionStatus {
    IDLE,
    SESSION_STARTED,
    UPLOAD_PROGRESS_UPDATE,
    SESSION_FINISHED,
    UPLOAD_ERROR,
    UNAUTHORIZED_USER_ERROR
}
