// Stand-in for the browser's Java plug-in and the device's web page: it hands getlibrary
// its code base and <param> values, starts it, and polls GetStatus() as the page's script does.
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AppletPage {

	public static int run(String pageUrl, String... params) throws Exception {
		final URL codeBase = new URL(pageUrl);
		final Map<String, String> values = new HashMap<String, String>();
		for (String param : params) {
			int eq = param.indexOf('=');
			values.put(param.substring(0, eq), param.substring(eq + 1));
		}
		getlibrary applet = new getlibrary();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return codeBase; }
			public URL getCodeBase() { return codeBase; }
			public String getParameter(String name) { return values.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		// Only start() is called, whereas the Java plug-in calls init() first.
		applet.start();
		int status;
		while ((status = applet.GetStatus()) == 1)
			Thread.sleep(100);
		System.out.println(status);
		return status;
	}

	public static void main(String[] args) throws Exception {
		run(args[0], java.util.Arrays.copyOfRange(args, 1, args.length));
	}
}
