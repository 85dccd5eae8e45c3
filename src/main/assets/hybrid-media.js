// Added by HybridActivity at document start on https://hybrid.example. The app's web message
// listener puts the object AyatAndroid into the page; this gives the page
// window.ayatNative.post(message), which sends a message object to the app as JSON. Replies
// (to "prayerTimes") arrive as AyatAndroid "message" events whose data is a JSON string.
window.ayatNative = Object.freeze({
  post: function (message) {
    AyatAndroid.postMessage(JSON.stringify(message));
  }
});
