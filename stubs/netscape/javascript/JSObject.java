package netscape.javascript;

import java.applet.Applet;

/**
 * Stand-in for the JSObject of the browser's Java plug-in (the host), which the JDK no longer
 * supplies: the page window an applet calls script functions on. Only what the applet calls.
 */
public abstract class JSObject {

    /**
     * Answers the page the applet lives in: its AppletContext, which is also the page window.
     */
    public static JSObject getWindow(Applet applet)
    {
        return (JSObject) applet.getAppletContext();
    }

    /**
     * Calls the page script function methodName with args.
     */
    public abstract Object call(String methodName, Object[] args);
}
