/*
 * Test stand-in for the WebView provider's support-library glue, which androidx.webkit loads by
 * this name through WebView.getWebViewClassLoader() (given by standin.ShadowWebViewGlue) and talks
 * to through InvocationHandler proxies. It declares the two features the app uses
 * (WEB_MESSAGE_LISTENER, DOCUMENT_START_SCRIPT), records what addWebMessageListener and
 * addDocumentStartJavaScript register on each WebView, and lets a test post a message as the page
 * would; replies posted through the reply proxy are kept for the test to read.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

public final class SupportLibReflectionUtil {
	/** What the app registered on one WebView, and what it replied to the page. */
	public static final class Registrations {
		/** Document-start script → the origin rules it was added for. */
		public final Map<String, List<String>> scripts = new LinkedHashMap<>();
		/** JS object name → the origin rules of its message listener. */
		public final Map<String, List<String>> listenerOrigins = new LinkedHashMap<>();
		/** Messages posted back to the page through the reply proxy, in order. */
		public final List<String> replies = new ArrayList<>();
		final Map<String, InvocationHandler> listeners = new LinkedHashMap<>();
		Object replyPeer;
		final InvocationHandler replyProxy = (proxy, method, args) -> {
			switch (method.getName()) {
				case "getOrCreatePeer":
					if (replyPeer == null) replyPeer = ((Callable<?>) args[0]).call();
					return replyPeer;
				case "postMessage":
					replies.add((String) args[0]);
					return null;
				default:
					throw new UnsupportedOperationException(method.getName());
			}
		};
	}

	private static final Map<WebView, Registrations> webViews = new WeakHashMap<>();

	public static synchronized Registrations of(WebView webView) {
		return webViews.computeIfAbsent(webView, view -> new Registrations());
	}

	/** The factory method that androidx.webkit looks up. */
	public static InvocationHandler createWebViewProviderFactory() {
		return (proxy, method, args) -> {
			switch (method.getName()) {
				case "getSupportedFeatures":
					return new String[] {"WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1"};
				case "createWebView":
					return provider((WebView) args[0]);
				default:
					throw new UnsupportedOperationException(method.getName());
			}
		};
	}

	private static InvocationHandler provider(WebView webView) {
		Registrations registrations = of(webView);
		return (proxy, method, args) -> {
			switch (method.getName()) {
				case "addWebMessageListener":
					registrations.listenerOrigins.put((String) args[0], Arrays.asList((String[]) args[1]));
					registrations.listeners.put((String) args[0], (InvocationHandler) args[2]);
					return null;
				case "addDocumentStartJavaScript":
					registrations.scripts.put((String) args[0], Arrays.asList((String[]) args[1]));
					return null;
				default:
					throw new UnsupportedOperationException(method.getName());
			}
		};
	}

	/**
	 * Posts data as a main-frame page at origin would through window[jsObjectName].postMessage:
	 * delivered only when a listener is registered under that name with that exact origin among
	 * its rules (the app uses exact origins). Returns whether it was delivered.
	 */
	public static boolean postMessage(WebView webView, String jsObjectName, String origin, String data) {
		Registrations registrations = of(webView);
		InvocationHandler listener = registrations.listeners.get(jsObjectName);
		if (listener == null || !registrations.listenerOrigins.get(jsObjectName).contains(origin)) {
			return false;
		}
		InvocationHandler message = (proxy, method, args) -> {
			switch (method.getName()) {
				case "getData":
					return data;
				case "getPorts":
					return new InvocationHandler[0];
				default:
					throw new UnsupportedOperationException(method.getName());
			}
		};
		BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, listener)
				.onPostMessage(webView, message, Uri.parse(origin), true, registrations.replyProxy);
		return true;
	}

	private SupportLibReflectionUtil() {
	}
}
