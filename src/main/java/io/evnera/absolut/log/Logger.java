/*
 * Sends each log message to as many as three sinks: Android logcat, a broadcast inside this app
 * that carries colored HTML text for on-screen display, and a per-day file under a directory.
 * write() is the single entry point. It gives console and file output different headers, and
 * display output its own timestamped line. Each header names the calling site by reading the
 * current thread's stack at a fixed depth that all instances share. The Level and Output values
 * are distinct powers of two, so enable and disable toggle single bits, while types() and
 * methods() replace a whole mask.
 */
package io.evnera.absolut.log;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Levels are filtered by the __types bit mask and outputs are chosen by the __methods bit mask.
 * The static d/e/i/v/w methods go to the instance set with instance(Logger) and do nothing while
 * it is null.
 */
public class Logger {

    /**
     * Intent action for the broadcasts sent by showLog. A receiver registers for this action to
     * show log lines on screen.
     */
    public static final String LOG_MESSAGE_INTENT = "io.evnera.absolut.LOG_MESSAGE";

    /**
     * Extra key under which showLog stores the styled text produced by Html.fromHtml.
     */
    public static final String EXTRA_LOG_MESSAGE = "LOG_MESSAGE_EXTRA";

    private static final String Tag = "Log";

    /**
     * Index into Thread.getStackTrace() that function() reports as the call site. If a frame is
     * added to or removed from the logging call path, this value must change by the same amount,
     * or headers will name the wrong method.
     */
    private static int __depth = 5;

    private static Logger instance = null;

    private String __path = "";

    private String __name = "";

    /**
     * A value of -1 has every bit set, so every level passes. For example, disable(Debug) clears
     * bit 64 and leaves -65, after which Debug messages are dropped.
     */
    private int __types = -1;

    /**
     * Defaults to 1 | 2 = 3, which is Console plus Display. File output is off until it is
     * enabled.
     */
    private int __methods = Logger.Output.Console.getValue() | Logger.Output.Display.getValue();

    /**
     * Only the (name, context) constructor sets this. While it is null, showLog builds its text
     * but never broadcasts it.
     */
    private Context __context;

    public Logger() {

    }

    public Logger( String name, Context context) {

        this.__name = name;

        this.__context = context;
    }

    /**
     * This constructor sets no Context, so display output stays silent unless one is added later,
     * and file output goes to path.
     */
    public Logger(String path, String name) {

        this.__path = path;

        this.__name = name;
    }

    public Logger(String path, String name, int types) {

        this.__path = path;

        this.__name = name;

        this.__types = types;
    }

    public Logger(String path, String name, int types, int methods) {

        this.__path = path;

        this.__name = name;

        this.__types = types;

        this.__methods = methods;
    }


    /**
     * Maps each level to a logcat priority. Warning and Caution fall through to warn, Debug,
     * Assert and Critical fall through to debug, and Flow, Verbose and Notice (through default) go
     * to verbose.
     */
    private void console( Level level, String head, String tag, String message) {

        switch ( level) {

            case Warning:

            case Caution:
                Log.w(tag, String.format("%s %s", head, message));
                break;

            case Error:
                Log.e(tag, String.format("%s %s", head, message));
                break;

            case Information:
                Log.i(tag, String.format("%s %s", head, message));
                break;

            case Debug:

            case Assert:

            case Critical:
                Log.d(tag, String.format("%s %s", head, message));
                break;

            case Flow:

            case Verbose:
                Log.v(tag, String.format("%s %s", head, message));
                break;

            default:
                Log.v(tag, String.format("%s %s", head, message));

        }
    }

    /**
     * Each static shortcut such as this one goes through write(), so the shared instance's level
     * and output masks still apply.
     */
    public static void d( String tag, String message) {

        if( Logger.instance != null) {
            Logger.instance.write(Logger.Level.Debug, tag, message);
        }

    }

    public static int depth() {
        return Logger.__depth;
    }

    /**
     * function()에서 사용할 스택 깊이 지정
     *
     * @param depth
     */
    public static void depth( int depth) {
        Logger.__depth = depth;
    }

    public static void e( String tag, String message) {

        if( Logger.instance != null) {
            Logger.instance.write(Logger.Level.Error, tag, message);
        }

    }

    /**
     * 실행시 파일,함수 추적을 위한 함수 시그니처 생성
     * @return
     */
    private static String function() {

        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

        // Returns an empty string when the depth reaches past the stack. The '$' in nested class
        // names is turned into '.', so Outer$Inner prints as Outer.Inner.
        return Logger.depth() < stackTraceElements.length ?
                String.format("%s:%s %s.%s",
                        stackTraceElements[(Logger.depth())].getFileName(),
                        stackTraceElements[(Logger.depth())].getLineNumber(),
                        stackTraceElements[(Logger.depth())].getClassName().replaceAll("[$]", "."),
                        stackTraceElements[(Logger.depth())].getMethodName())
                : "";
    }

    /**
     * Returns a hex color for the font tag that showLog builds. Error, Assert and Critical share
     * one color, Notice and Information share another, and Flow and Debug share a third.
     */
    private static String hexLogColor( Level level) {

        String color;

        switch ( level) {

            case Error:

                color = "#ff6b68";

                break;

            case Warning:

                color = "#bbb529";

                break;

            case Caution:

                color = "#bbb529";

                break;

            case Notice:

                color = "#9FC2E9";

                break;

            case Information:

                color = "#9FC2E9";

                break;

            case Flow:

                color = "#D1A6DF";

                break;

            case Debug:

                color = "#D1A6DF";

                break;

            case Assert:

                color = "#ff6b68";

                break;

            case Critical:

                color = "#ff6b68";

                break;

            case Verbose:

                color = "#ffffff";

                break;

            default:

                color = "#ffffff";

        }

        return color;
    }

    public static void i( String tag, String message) {

        if( Logger.instance != null) {
            Logger.instance.write(Logger.Level.Information, tag, message);
        }

    }

    public static Logger instance() {
        return Logger.instance;
    }

    /**
     * Passing null turns the static d/e/i/v/w calls back into no-ops.
     */
    public static void instance(Logger logger) {
        Logger.instance = logger;
    }

    /**
     * 현재 실행순서에 대한 스택 로그 호출
     */
    public static void printStackTrace() {

        // Prints every frame of the current thread to standard output, including the frame of
        // getStackTrace itself and of this method. This bypasses the level and output masks.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

        for( StackTraceElement stackTraceElement : stackTraceElements) {

            System.out.println(String.format("\t\t%s:%s %s.%s",
                    stackTraceElement.getFileName(),
                    stackTraceElement.getLineNumber(),
                    stackTraceElement.getClassName().replaceAll("[$]", "."),
                    stackTraceElement.getMethodName()));

        }

    }

    private void showLog( Level level, String message) {

        // message must not be null. It is HTML-escaped, then newlines become HTML breaks followed
        // by four non-breaking spaces, so continuation lines appear indented once rendered by
        // Html.fromHtml.
        String logMessage = String.format( "%s %s/%s %s",
                new SimpleDateFormat("HH:mm:ss.SSS", Locale.KOREA).format( new Date()),
                Logger.Level.label( level),
                Logger.function(),
                TextUtils.htmlEncode(message).replace("\n", "<br />&nbsp;&nbsp;&nbsp;&nbsp;"));

        // Wraps the line in a colored font tag and ends it with a break, so lines shown one after
        // another stack up.
        String text = "<font color=\"" + this.hexLogColor( level) + "\">" + logMessage + "</font><br />";

        Intent intent = new Intent( Logger.LOG_MESSAGE_INTENT);

        intent.putExtra(Logger.EXTRA_LOG_MESSAGE, Html.fromHtml( text));

        /* Context 없이 생성된 경우 화면 출력 불가 */
        if( this.__context == null) {
            return;
        }

        // Only this app receives it.
        this.__context.sendBroadcast( intent.setPackage( this.__context.getPackageName()));

    }

    public static void v( String tag, String message) {

        if( Logger.instance != null) {
            Logger.instance.write(Logger.Level.Verbose, tag, message);
        }

    }

    public static void w( String tag, String message) {

        if( Logger.instance != null) {
            Logger.instance.write(Logger.Level.Warning, tag, message);
        }

    }

    public void disable( Output output) {
        this.__methods &= ~output.getValue();
    }

    public void disable( Level level) {
        this.__types &= ~level.getValue();
    }

    public void enable( Output output) {
        this.__methods |= output.getValue();
    }

    public void enable( Level level) {
        this.__types |= level.getValue();
    }

    /**
     * File 로그 메소드
     *
     * @param level 출력 로그 레벨
     * @param time_stamp 로그 시각
     * @param head HEAD 문자열
     * @param tag TAG 문자열
     * @param message 메시지
     */
    public void file(Level level, LogTimestamp time_stamp, String head, String tag, String message) {

        // Builds one file name per day from __name and the zero-padded year, month and day. The
        // stream opens in append mode, so every write on the same day lands in the same file.
        String filename = String.format("%s.%04d.%02d.%02d.log", this.__name, time_stamp.year(), time_stamp.month(), time_stamp.day());

        File file = new File(this.__path);

        // canWrite() is false when the directory does not exist as well as when access is denied.
        // Either way, the else branch runs.
        if( file.canWrite()) {

            try {

                FileOutputStream output = new FileOutputStream(new File(this.__path, filename), true);

                try {

                    String line = String.format("%s %s %s", head, tag, message);

                    output.write(line.getBytes());

                    output.flush();

                    output.close();

                } catch (IOException e) {

                    e.printStackTrace();

                } finally {

                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

        } else {

            // When the file cannot be written and console output is not already on, the message
            // goes to logcat instead. This keeps it from being lost without logging it twice.
            if( ( this.__methods & Output.Console.getValue()) == 0) {
                this.console(level, head, tag, message);
            }

        }

    }

    /**
     * time_stamp, type, 에 의한 header format text 생성
     *
     * @param time_stamp 로그 시각
     * @param level 출력 로그 레벨
     *
     * @return header format text
     */
    public String header( LogTimestamp time_stamp, Level level) {

        // Header used for file output. It starts with the full timestamp, followed by the call
        // site and the level label.
        return  String.format("%04d/%02d/%02d %02d:%02d:%02d:%03d %s%s",
                time_stamp.year(), time_stamp.month(), time_stamp.day(), time_stamp.hour(), time_stamp.minute(), time_stamp.second(), time_stamp.millisecond(),
                Logger.function(), Level.label( level));

    }

    public String header( Level level) {
        // Header used for console output. It uses the level label, the logger name and the call
        // site, with no timestamp, since logcat adds its own.
        return String.format("%s/%s %s", Level.label( level), this.name(), Logger.function());
    }

    public void methods(int methods) {
        this.__methods = methods;
    }

    public String name() {
        return this.__name;
    }

    public void name(String name) {
        this.__name = name;
    }

    public String path() {
        return this.__path;
    }

    public void path(String path) {
        this.__path = path;
    }

    public void types(int types) {
        this.__types = types;
    }

    /**
     *
     * @param level
     * @param tag
     * @param message
     */
    public void write(Level level, String tag, String message) {

        // A level is written only if its bit is set in __types. A single bitwise AND against the
        // level's value performs this check.
        if( ( this.__types & level.getValue()) != 0) {

            // Created once per write, so the file header and the file name use the same instant.
            LogTimestamp time_stamp = new LogTimestamp();

            if( ( this.__methods & Output.Console.getValue()) != 0) {
                this.console(level, this.header(level), tag, message);

            }

            if( ( this.__methods & Output.File.getValue()) != 0) {
                this.file(level, time_stamp, this.header(time_stamp, level), tag, message);
            }

            if( ( this.__methods & Output.Display.getValue()) != 0) {
                this.showLog(level, message);
            }

        }

    }

    /**
     * Each level owns one distinct bit, from 1 up to 512, so any set of levels fits into a single
     * int mask.
     */
    public static enum Level {

        Error( 1),
        Warning( 2),
        Caution( 4),
        Notice( 8),
        Information( 16),
        Flow( 32),
        Debug( 64),
        Assert( 128),
        Critical( 256),
        Verbose( 512);

        /**
         * Log 타입값
         */
        private final int value;

        Level( int value) {
            this.value = value;

        }

        /**
         * Most labels are single letters, but Caution and Critical use their full words as written
         * here.
         */
        public static String label( Level level) {

            String label;

            switch ( level) {
                case Verbose:
                    label = "V";
                    break;

                case Debug:
                    label = "D";
                    break;

                case Information:
                    label = "I";
                    break;

                case Warning:
                    label = "W";
                    break;

                case Caution:
                    label = "Caution";
                    break;

                case Notice:
                    label = "N";
                    break;

                case Error:
                    label = "E";
                    break;

                case Flow:
                    label = "F";
                    break;

                case Assert:
                    label = "A";
                    break;

                case Critical:
                    label = "critical";
                    break;

                default:
                    label = "log";
                    break;

            }

            return label;
        }

        /**
         * @return Log 타입값
         */
        public int getValue() {
            return this.value;
        }

    }

    /**
     * Output bits are tested one by one in write(). Any combination can be enabled, including
     * none, in which case nothing is emitted.
     */
    public static enum Output {

        Console( 1),
        Display( 2),
        File( 4);

        /**
         * Log 출력 매개체 값
         */
        private final int value;

        Output( int value) {
            this.value = value;

        }

        /**
         * @return Log 출력 매개체 값
         */
        public int getValue() {
            return this.value;
        }

    }

}
