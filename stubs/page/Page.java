package page;

import com.elnotra.applets.bridgeapplet.BridgeApplet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import netscape.javascript.JSObject;

/**
 * Stand-in for the browser page that holds the applet and for the browser's Java plug-in: gives
 * the applet its parameters (AppletStub), is its AppletContext and its page window (JSObject).
 * Each page function the applet calls is printed on one line, "page: name(arg, ...)", and
 * recorded. The page script's calls to the applet are read from standard input, one a line:
 * GetRtspURL [name], start_manual name url server_ip server_port auth_user auth_password use_get
 * movid, stop_stream name, SetStatusCallback name tag true|false, SetErrorCallback name tag
 * true|false, GetVersion, stop, start, destroy. What a call returns is printed on its own line.
 * Usage: java page.Page [name=value ...]
 */
public class Page extends JSObject implements AppletStub, AppletContext {

    public static void main(String[] args) throws Exception
    {
        Map<String, String> params = new HashMap<String, String>();
        for (String arg : args)
        {
            int pos = arg.indexOf('=');
            if (pos > 0)
                params.put(arg.substring(0, pos), arg.substring(pos + 1));
        }

        Page page = new Page(params);
        page.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null)
        {
            String ret = page.command(line);
            if (ret != null)
                System.out.println(ret);
        }
        System.exit(0);
    }

    public Page(Map<String, String> params)
    {
        m_params = params;
        m_applet = new BridgeApplet();
        m_applet.setStub(this);
    }

    /**
     * What the plug-in does when the page loads: init() then start().
     */
    public void start()
    {
        m_applet.init();
        m_applet.start();
    }

    /**
     * Runs one page script call, as read from standard input, and answers what it returns (null
     * for calls that return nothing).
     */
    public String command(String line)
    {
        String[] a = line.trim().split("\\s+");
        String[] p = new String[8];
        System.arraycopy(a, 1, p, 0, Math.min(a.length - 1, p.length));

        switch (a[0])
        {
        case "GetRtspURL":
            return p[0] == null ? m_applet.GetRtspURL() : m_applet.GetRtspURL(p[0]);
        case "start_manual":
            m_applet.start_manual(p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7]);
            return null;
        case "stop_stream":
            m_applet.stop_stream(p[0]);
            return null;
        case "SetStatusCallback":
            m_applet.SetStatusCallback(p[0], p[1], Boolean.parseBoolean(p[2]));
            return null;
        case "SetErrorCallback":
            m_applet.SetErrorCallback(p[0], p[1], Boolean.parseBoolean(p[2]));
            return null;
        case "GetVersion":
            return m_applet.GetVersion();
        case "stop":
            m_applet.stop();
            return null;
        case "start":
            m_applet.start();
            return null;
        case "destroy":
            m_applet.destroy();
            return null;
        default:
            return "page: unknown call " + line;
        }
    }

    /**
     * Waits up to ms for a page function call whose printed form starts with prefix, counting
     * calls already made, and answers it, or null on timeout.
     */
    public synchronized String awaitCall(String prefix, long ms) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        for (;;)
        {
            for (String call : m_calls)
                if (call.startsWith(prefix))
                    return call;
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                return null;
            wait(left);
        }
    }

    // JSObject: the page window
    @Override
    public Object call(String methodName, Object[] args)
    {
        StringBuilder builder = new StringBuilder(methodName).append("(");
        for (int i = 0; i < args.length; ++i)
            builder.append(i > 0 ? ", " : "").append(args[i]);
        String call = builder.append(")").toString();

        System.out.println("page: " + call);
        synchronized (this)
        {
            m_calls.add(call);
            notifyAll();
        }
        return null;
    }

    // AppletStub
    @Override
    public boolean isActive()
    {
        return true;
    }

    @Override
    public URL getDocumentBase()
    {
        try {
            return new File(".").toURI().toURL();
        }
        catch (MalformedURLException ex) {
            return null;
        }
    }

    @Override
    public URL getCodeBase()
    {
        return getDocumentBase();
    }

    @Override
    public String getParameter(String name)
    {
        return m_params.get(name);
    }

    @Override
    public AppletContext getAppletContext()
    {
        return this;
    }

    @Override
    public void appletResize(int width, int height) { }

    // AppletContext
    @Override
    public AudioClip getAudioClip(URL url)
    {
        return null;
    }

    @Override
    public Image getImage(URL url)
    {
        return null;
    }

    @Override
    public Applet getApplet(String name)
    {
        return null;
    }

    @Override
    public Enumeration<Applet> getApplets()
    {
        return Collections.emptyEnumeration();
    }

    @Override
    public void showDocument(URL url) { }

    @Override
    public void showDocument(URL url, String target) { }

    @Override
    public void showStatus(String status) { }

    @Override
    public void setStream(String key, InputStream stream) { }

    @Override
    public InputStream getStream(String key)
    {
        return null;
    }

    @Override
    public Iterator<String> getStreamKeys()
    {
        return Collections.emptyIterator();
    }

    private Map<String, String> m_params;
    private BridgeApplet m_applet;
    private List<String> m_calls = new ArrayList<String>();
}
