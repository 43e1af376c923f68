/*
 * Reads a text asset through the application context and returns it as one string. Lines are
 * joined with no separator, so "a\nb" comes back as "ab". If an IOException occurs, its stack
 * trace is logged in upper case, and whatever was read before the error is returned.
 */
package com.brarenor.cbdreader.Helper;

import android.content.Context;
import android.util.Log;

import com.brarenor.cbdreader.CBDReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Utilities {
    public static String getContent(String path) {

        BufferedReader bufReader = null;

        StringBuilder sb = new StringBuilder();
        sb.append("");

        try {
            Context context = CBDReader.getAppContext();
            bufReader = new BufferedReader(new InputStreamReader(context.getAssets()
                    .open(path)));

            String line = null;
            while ((line = bufReader.readLine()) != null) {
                sb.append(line);
            }
        }catch (IOException e) {
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            String exception = "" + writer.toString().toUpperCase();
            Log.d("YO!", exception);
        } finally {
            // Runs on success and failure alike; a reader left null by a failed open is skipped.
            closeContentStream(bufReader);
        }

        return sb.toString();
    }

    /**
     * Null is accepted, and an error while closing is swallowed so callers never see it.
     */
    public static void closeContentStream(BufferedReader bufReader) {
        if (null != bufReader) {
            try {
                bufReader.close();
            } catch (IOException ex) {
                // ignored
            }
        }
    }
}
