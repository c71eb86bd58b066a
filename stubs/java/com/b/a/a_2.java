/*
 * Stand-in for the Logger's log-shipping sink (a log service, not rebuilt): no log server exists
 * here, so each shipped line is appended to a file in the app's files folder.
 */
package com.b.a;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class a_2 {
    public static final String FILE_NAME = "shipped-log.txt";

    private final File file;
    private final String token;
    private final boolean logHostName;

    private a_2(File file, String token, boolean logHostName) {
        this.file = file;
        this.token = token;
        this.logHostName = logHostName;
    }

    /**
     * Builds the sink. The transport flags and the data hub address have no meaning without a log
     * server; the token and the host-name flag shape each line.
     */
    public static a_2 a(Context context, boolean useHttpPost, boolean useSsl, boolean useDataHub,
                        String dataHubAddress, int dataHubPort, String token, boolean logHostName) {
        return new a_2(new File(context.getFilesDir(), FILE_NAME), token, logHostName);
    }

    /** Ships one line. */
    public synchronized void a(String line) {
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(token + " " + (logHostName ? "HostName=" + Build.MODEL + " " : "") + line + "\n");
        } catch (IOException e) {
            // A line that cannot be written is dropped, as a failed shipment would be.
        }
    }
}
