package stubs;

import android.os.Handler;
import android.os.Looper;
import android.util.AndroidRuntimeException;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the ad server's bidder page. Robolectric runs no JavaScript, so this shadow of
 * WebView plays the page loaded from {@link #LINK}: once loaded it reports ready, it answers
 * requestBid(adType) with a bid for that ad type (bidid, price, currency, expiry in seconds, ad
 * markup), and it ends the session on confirmWin or confirmLoss. Its calls reach the SDK through
 * the interface object the SDK registered, as the page's script would. Tests and examples enable
 * it with {@code @Config(shadows = BidderPageShadow.class)}.
 */
@Implements(WebView.class)
public class BidderPageShadow extends ShadowWebView {
    public static final String LINK = "http://localhost/rtb/bidder.html";
    private static final Pattern CALL = Pattern.compile("(\\w+)\\((.*)\\)");
    private static final Map<String, Double> FLOOR_PRICES = Map.of("BANNER", 0.25, "INTERSTITIAL", 1.5, "REWARDED", 2.5);
    private static long expirySeconds = 300;
    private static String rawAnswer;
    private static boolean noWebViewProvider;
    private static int bidCount;
    private boolean pageLoaded;

    /** For tests only: the page answers each requestBid with this text instead of a bid. */
    public static void answerBidsWith(String answer) {
        rawAnswer = answer;
    }

    /** For tests only: the bids the page gives expire after this many seconds. */
    public static void expireBidsAfter(long seconds) {
        expirySeconds = seconds;
    }

    /** For tests only: the device has no WebView provider, so no WebView can be made. */
    public static void removeWebViewProvider() {
        noWebViewProvider = true;
    }

    /** For tests only: back to bids that live five minutes, on a device with a WebView. */
    public static void restore() {
        expirySeconds = 300;
        rawAnswer = null;
        noWebViewProvider = false;
    }

    @Implementation
    @Override
    public void ensureProviderCreated() {
        if (noWebViewProvider) {
            throw new AndroidRuntimeException("No WebView installed");
        }
        super.ensureProviderCreated();
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        pageLoaded = LINK.equals(url);
        if (pageLoaded) {
            callSdk("onReady");
        }
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        Matcher call = CALL.matcher(script);
        // Scripts run only as these patterns; a real WebView would run any script on the loaded
        // page.
        if (!pageLoaded || !call.matches()) {
            return;
        }
        switch (call.group(1)) {
            case "requestBid":
                callSdk("onBidResponse", rawAnswer != null ? rawAnswer : bid(call.group(2).replace("\"", "")));
                break;
            case "confirmWin":
            case "confirmLoss":
                callSdk("onFinishSession");
                break;
            default:
                callSdk("onError", "Unknown call " + script);
        }
    }

    private static String bid(String adType) {
        try {
            return new JSONObject()
                    .put("bidid", "bid-" + (++bidCount))
                    .put("price", FLOOR_PRICES.get(adType))
                    .put("cur", "USD")
                    .put("exp", expirySeconds)
                    .put("adm", "<html><body><h1>" + adType + " ad</h1></body></html>")
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Like the page's script, calls the SDK's interface object after the current work is done. */
    private void callSdk(String method, String... args) {
        Object sdk = getJavascriptInterface("KPBridge");
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        // Posts to the main looper, whereas a real WebView calls interface methods on its own
        // background thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method target = sdk.getClass().getMethod(method, types);
                target.setAccessible(true);
                target.invoke(sdk, (Object[]) args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
