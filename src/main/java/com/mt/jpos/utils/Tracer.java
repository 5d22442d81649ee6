/*
 * Appends timestamped trace lines to a file named at construction; each write creates the file if
 * absent, opens it in append mode, writes one line and closes it, so no handle stays open between
 * calls.
 */
package com.mt.jpos.utils;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.util.Calendar;

 public class Tracer {
    String fileName = null;

    public Tracer(String fileName) {
        if (fileName == null || fileName.equals("")) {
            throw new IllegalArgumentException("invalid file name");
        }
        this.fileName = fileName;
    }

    /**
     * Synchronized so lines from concurrent calls do not interleave; a null msg or t alone prints
     * as null, and I/O errors are printed, not thrown.
     */
    public synchronized void write(String msg, String t) {
        if (msg == null && t == null)
            return;
        try {
            File trace = new File(fileName);
            FileWriter fw = null;
            String date = DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.LONG)
                    .format(Calendar.getInstance().getTime());
            date = "[" + date + "]";

            trace.createNewFile();

            if (!trace.canWrite())
                return;

            fw = new FileWriter(fileName, true);

            if (fw != null) {
                try {
                    fw.write(date + msg + ' ' + t + '\n');
                    fw.flush();
                } finally {
                    fw.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
 }
