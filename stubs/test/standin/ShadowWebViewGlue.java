/*
 * Test stand-in: Robolectric's ShadowWebView, plus WebView.getWebViewClassLoader() answering with
 * the test class loader, so that androidx.webkit finds the glue stand-in
 * org.chromium.support_lib_glue.SupportLibReflectionUtil (Robolectric's own answer is null, and
 * then every WebViewFeature reads as unsupported). Registered for all tests in
 * src/test/resources/robolectric.properties, because androidx.webkit keeps the features it read
 * in statics shared by every test class of a sandbox.
 */
package standin;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewGlue extends ShadowWebView {
	@Implementation
	protected static ClassLoader getWebViewClassLoader() {
		return ShadowWebViewGlue.class.getClassLoader();
	}
}
