/*
 * Reads a text asset of the app into one string. getFileContents opens the asset and passes any
 * open failure on to the caller, then appends each line it reads. A read failure closes the reader
 * and is rethrown.
 */
package com.fentario.OBSDK.Utilities;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OBFileReader {
    public String getFileContents(String srcFileName, Context context) throws IOException {

        String line = "";

        InputStream inps = null;
        try {
            inps = context.getAssets().open(srcFileName);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        InputStreamReader isr = new InputStreamReader(inps);
        BufferedReader reader = new BufferedReader(isr);

        String data = "";
        try{
            // readLine strips the line terminator, so an asset holding "a\nb" comes back as "ab"
            // with no line breaks.
            while( (line = reader.readLine()) != null ) {
                data += line;
            }
            isr.close();
            inps.close();
        } catch (IOException  e) {
            e.printStackTrace();
            reader.close(); // and the stream under it
            throw e;
        }

        return data;
    }
}
