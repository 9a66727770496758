/*
 * Logging helpers: the print methods write to standard output only while FileApi.DEBUG is set, and
 * Log sends an Android verbose entry tagged with the caller's file and line, its text prefixed by
 * the method name at a fixed stack depth.
 */
package com.elvalio.api.fileApi.util;

import android.util.Log;

import com.elvalio.api.fileApi.FileApi;

public class SOUT {


    public static void setTag(String tag) {
        SOUT.tag = tag;
    }

    /**
     * Shared prefix for pntWithTag, which prints "null" as the prefix until setTag is called.
     */
    public static String tag;

    public static void log(Class<?> tClass,String msg) {
        if (FileApi.DEBUG)
            System.out.println(tClass.getName()+":"+msg);
    }

    public static void pnt(String msg) {
        if (FileApi.DEBUG)
            System.out.println(msg);
    }
    public static void pntWithTag(String msg) {
        if (FileApi.DEBUG)
            System.out.println(tag+":"+msg);
    }

    private static String getCallerName() {
        String callerName = "NONE";

        StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();

        for (int i = 0; i < stacktrace.length; i++) {
            Log.e("Method ", "[" + i + "]" + stacktrace[i].getMethodName());
        }
        if (stacktrace.length >= index) {
            callerName = stacktrace[index].getMethodName();
        }
        return "#" + callerName + "->";
    }

    /**
     * Fixed stack depth from which getCallerName reads the calling method's name.
     */
    private static final int index = 4;

    private static final String methodName = "Log";

    private static String getTag() {
        String tag = "NONE";
        StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();

        for (int i = 0; i < stacktrace.length; i++) {
            Log.e("Method ", "[" + i + "]" + stacktrace[i].getMethodName());
            // The frame after the one named Log is Log's caller, so its file and line become the
            // tag.
            if (stacktrace[i].getMethodName().equals(methodName)) {
                tag = "(" + stacktrace[i + 1].getFileName() + ":" + stacktrace[i + 1].getLineNumber() + ")";
                break;
            }
        }
        return tag;
    }

    public static void Log(String message) {
        android.util.Log.v(getTag(), getCallerName() + " " + message);
    }
}
