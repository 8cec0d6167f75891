/*
 * Hosts a Cordova web game in a full-screen activity that keeps the screen on, and serves its
 * bundled HTML, JS and CSS through a custom WebViewClient that can unscramble asset files.
 * onCreate sets the window flags, starts a background HTTP GET whose result is only logged, and
 * loads the start page. init() tunes the WebView settings and installs the client, and retries
 * from a posted Runnable and from the onPageStarted message until encryptionSetupDone is set. Each
 * intercepted request goes to EncryptHelper, which maps the URL to an asset path, reads the file,
 * strips a marker header and XORs the rest, or returns null so Cordova loads the request normally.
 * The lifecycle overrides pause, resume and tear down the WebView and call optional JavaScript
 * pause and resume hooks.
 */
package com.ralvanix.baiyang;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Relies on fields inherited from CordovaActivity: appView for the web view and its engine,
 * preferences for config values and launchUrl for the start page.
 */
public class MainActivity extends CordovaActivity {

    // 标记是否已经设置过 WebViewClient
    private boolean encryptionSetupDone = false;

    /**
     * Window setup follows super.onCreate directly, and the network probe runs alongside without
     * blocking or changing start-up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置全屏沉浸式模式
        Log.d("DisplaySettings", "设置沉浸式全屏...");
        View decorView = getWindow().getDecorView();
        // The flags combine into one bitmask. FULLSCREEN and HIDE_NAVIGATION hide the bars,
        // IMMERSIVE_STICKY lets a swipe show them briefly before they hide again, and the three
        // LAYOUT flags lay out content as if the bars were absent so the page does not jump when
        // they appear.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);

        // 保持屏幕常亮（游戏过程中不锁屏）
        Log.d("DisplaySettings", "设置屏幕常亮...");
        // FLAG_KEEP_SCREEN_ON holds only while this window is visible; no wake lock is taken.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // These lines only print fixed text; nothing in this class acts on the values they show.
        Log.e("UniAdTest", "=============================================");
        Log.e("UniAdTest", "=== MainActivity onCreate - 代码已加载 ===");
        Log.e("UniAdTest", "=============================================");
        Log.e("UniAdTest", "use_uni_ad: False");
        Log.e("UniAdTest", "AppID: YOUR_APP_ID");
        Log.e("UniAdTest", "AdID: YOUR_AD_ID");
        Log.e("UniAdTest", "RewardPID: YOUR_REWARD_PID");

        // ========== 原生层网络请求测试 ==========
        Log.e("NativeNetworkTest", "=============================================");
        Log.e("NativeNetworkTest", "=== 开始原生层网络请求测试 ===");
        Log.e("NativeNetworkTest", "=============================================");
        
        // The request runs off the main thread because Android refuses network calls on it. The
        // thread is not stored, so nothing waits for it or reads its result beyond the log.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                BufferedReader reader = null;
                try {
                    // RankingUrl is read from the Cordova preferences, and the built-in default is
                    // used when it is absent.
                    String testUrl = preferences.getString("RankingUrl", "http://203.0.113.10:10009/ranking.json");
                    Log.e("NativeNetworkTest", "请求 URL: " + testUrl);
                    
                    URL url = new URL(testUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // Both timeouts are in milliseconds, so connecting and each read wait at most
                    // 15 seconds before an exception lands in the catch below.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    
                    // getResponseCode sends the request and blocks until the status line arrives.
                    int responseCode = conn.getResponseCode();
                    Log.e("NativeNetworkTest", "响应码: " + responseCode);
                    
                    // 读取错误流或正常流
                    InputStream inputStream = (responseCode >= 200 && responseCode < 300) 
                        ? conn.getInputStream() 
                        : conn.getErrorStream();
                    
                    // Any 2xx status reads the normal body and any other status reads the error
                    // body, so for example a 404 page is still logged.
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine strips line breaks and nothing adds them back, so a multi-line body
                    // is logged as one joined line.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    
                    String result = response.toString();
                    // Math.min caps the logged text at 500 characters without going past a shorter
                    // body: a 120-character reply logs all 120.
                    Log.e("NativeNetworkTest", "响应内容: " + result.substring(0, Math.min(500, result.length())));
                    
                    if (responseCode >= 200 && responseCode < 300) {
                        Log.e("NativeNetworkTest", "✓✓✓ 原生层网络请求成功！✓✓✓");
                    } else {
                        Log.e("NativeNetworkTest", "✗✗✗ 原生层网络请求失败！响应码: " + responseCode);
                    }
                    
                } catch (Exception e) {
                    // Any failure, from a malformed URL to a timeout, is only logged, and the
                    // activity carries on.
                    Log.e("NativeNetworkTest", "✗✗✗ 原生层网络请求异常！", e);
                } finally {
                    // The finally block runs on success and on failure, and it closes each
                    // resource only if it was created before the failure point.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    // disconnect releases the connection once the body has been read or the
                    // attempt has failed.
                    if (conn != null) conn.disconnect();
                    Log.e("NativeNetworkTest", "=============================================");
                }
            }
        }).start();
        // ========== 测试结束 ==========
        

        // 按 intent 参数决定是否在后台启动
        Bundle extras = getIntent().getExtras();
        // extras is null when the launching intent carries none, so it is checked before use.
        if (extras != null) {
            // cdvStartInBackground defaults to false. When it is true, the whole task is sent
            // behind other apps while the page still loads.
            if (extras.getBoolean("cdvStartInBackground", false)) {
                moveTaskToBack(true);
            }
        }

        // 载入首页 URL（Cordova WebView）
        loadUrl(launchUrl);
    }

    /**
     * Cordova 初始化后设置解密用的 WebViewClient
     */
    @Override
    public void init() {
        // super.init() runs first, so Cordova's own setup of appView happens before appView is
        // read below.
        super.init();

        // 优化 WebView 配置
        Log.d("WebViewConfig", "正在配置 WebView...");
        try {
            // The instanceof test skips configuration instead of failing when appView is null or
            // its view is not an Android WebView.
            if (appView != null && appView.getView() instanceof WebView) {
                WebView webView = (WebView) appView.getView();
                WebSettings webSettings = webView.getSettings();

                // 启用 JavaScript
                webSettings.setJavaScriptEnabled(true);

                // 允许混合内容（https 和 http）
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

                // 开启 DOM 存储
                webSettings.setDomStorageEnabled(true);

                // 开启数据库存储
                webSettings.setDatabaseEnabled(true);

                // 允许访问文件
                webSettings.setAllowFileAccess(true);

                // 允许访问 content:// 内容
                webSettings.setAllowContentAccess(true);

                // 允许从 file URLs 访问其他域
                webSettings.setAllowFileAccessFromFileURLs(true);
                webSettings.setAllowUniversalAccessFromFileURLs(true);

                // 启用硬件加速
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

                // 设置渲染优先级
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

                // 禁用缩放
                webSettings.setSupportZoom(false);
                // Zoom support and the built-in zoom controls are both turned off, so neither
                // pinch gestures nor a zoom widget rescale the game.
                webSettings.setBuiltInZoomControls(false);

                // 禁用地理位置
                webSettings.setGeolocationEnabled(false);

                Log.d("WebViewConfig", "WebView 配置完成！");
            } else {
                Log.e("WebViewConfig", "无法获取 WebView");
            }
        } catch (Exception e) {
            // A configuration error is only logged, and init goes on to install the WebViewClient
            // regardless.
            Log.e("WebViewConfig", "配置 WebView 失败", e);
        }

        Log.d("MainActivity", "MainActivity init() 被调用");

        // 首次尝试设置
        trySetupWebViewClient();

        // 延迟再尝试一次，确保 WebView 已初始化
        appView.getView().post(new Runnable() {
            // The posted Runnable runs after the current main-thread work. By then the view may be
            // ready if the direct call above returned early, and once encryptionSetupDone is true
            // the second call returns at once.
            @Override
            public void run() {
                Log.d("MainActivity", "post Runnable 执行，再次尝试设置 WebViewClient");
                trySetupWebViewClient();
            }
        });
    }

    /**
     * 覆盖 onMessage 来监听 onPageStarted 事件
     * 这样可以在页面开始加载时设置 WebViewClient
     */
    @Override
    public Object onMessage(String id, Object data) {
        // A retry is triggered only while setup has not yet succeeded. After the flag flips,
        // messages go straight to Cordova's handling.
        if (!encryptionSetupDone && "onPageStarted".equals(id)) {
            Log.d("MainActivity", "onPageStarted 触发，尝试再次设置 WebViewClient");
            trySetupWebViewClient();
        }
        // The message is forwarded on every path, so Cordova and its plugins still see every
        // event.
        return super.onMessage(id, data);
    }

    /**
     * 尝试设置 WebViewClient，如果已设置过则跳过
     */
    private void trySetupWebViewClient() {
        // The flag lets the three callers (init, the posted Runnable and onPageStarted) all try
        // without installing a second client.
        if (encryptionSetupDone) {
            Log.d("MainActivity", "WebViewClient 已经设置过，跳过");
            return;
        }

        try {
            Log.d("MainActivity", "正在设置加密解密 WebViewClient...");

            // 检查 appView 是否可用
            if (appView == null) {
                // Returning without setting the flag leaves a later caller free to retry.
                Log.e("MainActivity", "appView 还是 null，稍后再试");
                return;
            }

            if (appView.getView() == null) {
                Log.e("MainActivity", "appView.getView() 还是 null，稍后再试");
                return;
            }

            // 获取 WebView
            if (appView.getView() instanceof SystemWebView) {
                // Only the SystemWebView engine has a SystemWebViewClient that can be subclassed
                // here, which is why the type is checked first.
                SystemWebView systemWebView = (SystemWebView) appView.getView();
                // One EncryptHelper is made per successful setup and captured by the client below,
                // so all intercepted requests share it.
                final EncryptHelper encryptHelper = new EncryptHelper(this);
                // The engine is passed to the client constructor so the default Cordova handling
                // reached through the super calls still works.
                final SystemWebViewEngine engine = (SystemWebViewEngine) appView.getEngine();

                Log.d("MainActivity", "准备创建自定义 SystemWebViewClient");

                // 创建自定义 WebViewClient
                SystemWebViewClient customClient = new SystemWebViewClient(engine) {
                    // Both overloads are overridden with the same logic: Android calls the
                    // WebResourceRequest form on newer versions and the String form on older ones.
                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                        String url = request.getUrl().toString();
                        Log.d("MainActivity", "----------------------------------------");
                        Log.d("MainActivity", "拦截请求: " + url);

                        try {
                            // 尝试解密资源
                            WebResourceResponse response = encryptHelper.tryDecryptResource(url);
                            // A non-null response replaces the normal load entirely, and WebView
                            // reads the page from the returned stream.
                            if (response != null) {
                                Log.d("MainActivity", "解密成功，返回解密后的内容");
                                return response;
                            } else {
                                Log.d("MainActivity", "解密失败或不需要解密，使用默认处理");
                            }
                        } catch (Exception e) {
                            // A failure here must not break the page, so it falls through to the
                            // default handling.
                            Log.e("MainActivity", "处理请求时异常", e);
                        }
                        // The closing separator is logged only on the fallback path, because a
                        // successful return exits before it.
                        Log.d("MainActivity", "----------------------------------------");

                        // 不需要解密或解密失败，使用默认处理
                        return super.shouldInterceptRequest(view, request);
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                        Log.d("MainActivity", "----------------------------------------");
                        Log.d("MainActivity", "拦截请求(旧版API): " + url);

                        try {
                            // 尝试解密资源
                            WebResourceResponse response = encryptHelper.tryDecryptResource(url);
                            if (response != null) {
                                Log.d("MainActivity", "解密成功，返回解密后的内容");
                                return response;
                            } else {
                                Log.d("MainActivity", "解密失败或不需要解密，使用默认处理");
                            }
                        } catch (Exception e) {
                            Log.e("MainActivity", "处理请求时异常", e);
                        }
                        Log.d("MainActivity", "----------------------------------------");

                        // 不需要解密或解密失败，使用默认处理
                        return super.shouldInterceptRequest(view, url);
                    }
                };

                // 设置自定义 WebViewClient
                systemWebView.setWebViewClient(customClient);
                // The flag is set only after setWebViewClient returns, so if that call throws,
                // setup is retried later.
                encryptionSetupDone = true;

                Log.d("MainActivity", "加密解密 WebViewClient 设置成功");
            } else {
                // The flag stays false, so each later trigger tries again and logs this again.
                Log.e("MainActivity", "WebView 不是 SystemWebView 类型: " + appView.getView().getClass().getName());
            }

        } catch (Exception e) {
            Log.e("MainActivity", "设置加密解密 WebViewClient 失败", e);
        }
    }

    /**
     * 加密资源解密辅助类
     */
    private static class EncryptHelper {
        private static final String TAG = "EncryptHelper";
        private static final String ENCRYPTED_EXT = ".enc";

        // 拦截器必须和加密工具使用相同的密钥和IV
        private static final String SECRET_KEY = "YOUR_SECRET_KEY";
        private static final String IV = "YOUR_IV";

        /**
         * The context is used only to reach the app's AssetManager. Passing the activity keeps a
         * reference to it for as long as the helper lives.
         */
        private final Context context;

        public EncryptHelper(Context context) {
            this.context = context;
        }

        /**
         * 判断是否应该对该资源进行解密处理
         * 只对 HTML/JS/CSS 文件进行解密，排除 cordova.js、cordova_plugins.js 和 /plugins/ 下的文件
         */
        public boolean shouldDecrypt(String url) {
            // A null URL is never decrypted.
            if (url == null) {
                return false;
            }

            // Matching uses a lowercased copy, so APP.JS and app.js are treated alike.
            String lowerUrl = url.toLowerCase();

            // 排除 Cordova 相关文件
            if (lowerUrl.contains("cordova.js") || lowerUrl.contains("cordova_plugins.js") || lowerUrl.contains("/plugins/")) {
                // Cordova's own scripts and plugin files are excluded before the type check, so
                // they always load through the default path.
                Log.d(TAG, "跳过Cordova相关文件");
                return false;
            }

            // 只对 HTML/JS/CSS 文件进行解密
            boolean isHtml = lowerUrl.contains(".html");
            // contains is used rather than endsWith, so a query string after the extension still
            // matches. The .json check is needed because ".json" contains ".js": data.json gives
            // isJs false.
            boolean isJs = lowerUrl.contains(".js") && !lowerUrl.contains(".json");
            boolean isCss = lowerUrl.contains(".css");

            Log.d(TAG, "文件类型检查 - HTML: " + isHtml + ", JS: " + isJs + ", CSS: " + isCss);

            // Any other type, such as an image, returns false and is left to the default loader.
            return isHtml || isJs || isCss;
        }

        /**
         * 尝试解密资源，失败或不需要解密返回 null
         */
        public WebResourceResponse tryDecryptResource(String url) {
            // The outer catch turns any exception into null, so the caller only needs its null
            // fallback.
            try {
                Log.d(TAG, "tryDecryptResource - 开始处理: " + url);

                // 排除外部网络请求（http:// 或 https://），不应该被拦截处理
                String lowerUrl = url.toLowerCase();
                if ((lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://"))
                        && !lowerUrl.contains("://localhost")
                        && !lowerUrl.contains("://127.0.0.1")) {
                    Log.d(TAG, "外部网络请求，跳过加密处理: " + url);
                    return null;
                }

                // 只处理需要解密的 HTML/JS/CSS 文件，其他资源交给默认处理
                if (!shouldDecrypt(url)) {
                    // Returning before any asset lookup keeps every type that is not decrypted on
                    // the default path.
                    return null;
                }

                // 提取资源路径
                String assetPath = extractAssetPath(url);
                Log.d(TAG, "提取的资源路径: " + assetPath);

                // 如果无法提取资源路径，尝试直接使用 www/index.html
                if (assetPath == null) {
                    Log.d(TAG, "无法提取资源路径，尝试直接处理为 www/index.html");
                    // A URL that extractAssetPath cannot map is looked up as www/index.html.
                    assetPath = "www/index.html";
                }

                // 尝试不同的资源路径
                String[] pathsToTry = new String[] {
                        assetPath,
                        "www/" + assetPath,
                        assetPath.startsWith("www/") ? assetPath.substring(4) : assetPath
                };

                for (String path : pathsToTry) {
                    Log.d(TAG, "尝试路径: " + path);

                    try {
                        // 读取资源
                        InputStream inputStream = context.getAssets().open(path);
                        Log.d(TAG, "读取文件成功: " + path);

                        // The whole file is loaded into memory first, because the XOR works over
                        // the full array.
                        byte[] content = readAllBytes(inputStream);
                        inputStream.close();

                        Log.d(TAG, "文件大小: " + content.length + " 字节");

                        // 尝试解密
                        byte[] decrypted = decrypt(content);
                        // decrypt returns the input unchanged for files without the marker, so
                        // plain assets are served through here too. It returns null only when an
                        // exception occurs inside it.
                        if (decrypted != null) {
                            Log.d(TAG, "解密成功，解密后大小: " + decrypted.length + " 字节");

                            // 根据路径推断 MIME 类型
                            String mimeType = getMimeType(path);
                            // The type comes from the asset path that was actually read, not from
                            // the URL. The charset passed next is fixed at UTF-8, matching the
                            // text types that shouldDecrypt lets through.
                            Log.d(TAG, "MIME类型: " + mimeType);

                            // 返回解密后的内容
                            return new WebResourceResponse(mimeType, "UTF-8", new ByteArrayInputStream(decrypted));
                        } else {
                            Log.e(TAG, "解密失败，尝试下一个路径");
                        }

                    } catch (Exception e) {
                        // Opening a missing asset throws, and that is how a candidate path is
                        // rejected before the next one is tried.
                        Log.d(TAG, "文件不存在或读取失败: " + path + ", 错误: " + e.getMessage());
                    }
                }

                Log.e(TAG, "所有路径都尝试失败，返回 null");
                return null;

            } catch (Exception e) {
                Log.e(TAG, "解密资源异常", e);
                return null;
            }
        }

        /**
         * 从 URL 提取资源路径
         * 支持 file:///android_asset/www/... 和 http://localhost/...
         */
        private String extractAssetPath(String url) {
            try {
                Log.d(TAG, "extractAssetPath - 原始URL: " + url);

                // 方式1：file:///android_asset/ 格式
                int assetIndex = url.indexOf("android_asset/");
                if (assetIndex != -1) {
                    String path = url.substring(assetIndex + "android_asset/".length());
                    Log.d(TAG, "从android_asset提取路径: " + path);
                    return path;
                }

                // 方式2：http://localhost/ 格式
                if (url.contains("localhost")) {
                    String path;
                    if (url.contains("localhost/")) {
                        // http://localhost/xxx -> xxx
                        path = url.substring(url.indexOf("localhost/") + "localhost/".length());
                    } else if (url.endsWith("localhost") || url.endsWith("localhost/")) {
                        // http://localhost 或 http://localhost/ -> index.html
                        path = "index.html";
                    } else {
                        // 如 http://localhost:8080/path/file.html -> 只取最后的文件名
                        int lastSlash = url.lastIndexOf('/');
                        if (lastSlash != url.length() - 1) {
                            path = url.substring(lastSlash + 1);
                        } else {
                            path = "index.html";
                        }
                    }
                    // 添加 www/ 前缀
                    String assetPath = "www/" + path;
                    Log.d(TAG, "从localhost提取路径: " + assetPath);
                    return assetPath;
                }

                // 方式3：file:/// 格式
                if (url.startsWith("file:///")) {
                    String path = url.substring("file:///".length());
                    Log.d(TAG, "从file:///提取路径: " + path);
                    return path;
                }

                // 方式4：file:// 格式
                if (url.startsWith("file://")) {
                    String path = url.substring("file://".length());
                    Log.d(TAG, "从file://提取路径: " + path);
                    return path;
                }

                Log.d(TAG, "无法提取资源路径，返回null");
                return null;
            } catch (Exception e) {
                // Any exception during extraction is reported as an unmappable URL.
                Log.e(TAG, "提取资源路径异常", e);
                return null;
            }
        }

        /**
         * A file that starts with the marker bytes has the marker stripped, and each later byte is
         * XORed with the key and IV bytes at the same position modulo their lengths. A file
         * without the marker, or shorter than it, comes back unchanged as the same array.
         */
        private byte[] decrypt(byte[] encrypted) {
            // 检查魔数，有魔数则用 XOR 解密
            try {
                // getBytes with a named charset declares a checked exception, and the catch turns
                // it into a null result.
                byte[] magicBytes = "GAME_ENCRYPTED".getBytes("UTF-8");

                // 检查文件是否有魔数（至少要和魔数长度一样）
                if (encrypted.length < magicBytes.length) {
                    Log.d(TAG, "文件太小，没有魔数，直接返回原内容");
                    return encrypted;
                }

                // 检查魔数
                boolean hasMagic = true;
                // The header is compared byte by byte, stopping at the first mismatch.
                for (int i = 0; i < magicBytes.length; i++) {
                    if (encrypted[i] != magicBytes[i]) {
                        hasMagic = false;
                        break;
                    }
                }

                if (!hasMagic) {
                    Log.d(TAG, "没有魔数标识，这是未加密的文件，直接返回原内容");
                    return encrypted;
                }

                Log.d(TAG, "检测到魔数，开始XOR解密...");

                // 跳过魔数
                byte[] data = new byte[encrypted.length - magicBytes.length];
                // The output holds only the bytes after the marker, so its length is the file
                // length minus the marker length.
                System.arraycopy(encrypted, magicBytes.length, data, 0, data.length);

                // 使用 XOR 解密
                byte[] keyBytes = SECRET_KEY.getBytes("UTF-8");
                byte[] ivBytes = IV.getBytes("UTF-8");

                byte[] decrypted = new byte[data.length];
                for (int i = 0; i < data.length; i++) {
                    // Key and IV repeat independently: with a 4-byte key and a 3-byte IV, byte 5
                    // is XORed with key byte 1 and IV byte 2. XOR undoes itself, so the tool that
                    // wrote the file must apply the same two streams at the same positions,
                    // starting right after the marker.
                    decrypted[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length] ^ ivBytes[i % ivBytes.length]);
                }

                Log.d(TAG, "XOR解密完成");
                return decrypted;

            } catch (Exception e) {
                Log.e(TAG, "解密异常", e);
                return null;
            }
        }

        /**
         * 根据文件路径推断 MIME 类型
         */
        private String getMimeType(String path) {
            // Only the suffix is checked, case-insensitively, and the first matching branch wins;
            // .htm and .jpeg map to the same types as .html and .jpg.
            String lowerPath = path.toLowerCase();

            // HTML 文件 - 使用 text/html
            if (lowerPath.endsWith(".html") || lowerPath.endsWith(".htm")) {
                return "text/html";
            }
            // JavaScript 文件
            else if (lowerPath.endsWith(".js")) {
                return "application/javascript";
            }
            // CSS 文件
            else if (lowerPath.endsWith(".css")) {
                return "text/css";
            }
            // JSON 文件
            else if (lowerPath.endsWith(".json")) {
                return "application/json";
            }
            // 图片文件
            else if (lowerPath.endsWith(".png")) {
                return "image/png";
            } else if (lowerPath.endsWith(".jpg") || lowerPath.endsWith(".jpeg")) {
                return "image/jpeg";
            } else if (lowerPath.endsWith(".gif")) {
                return "image/gif";
            }
            // 默认
            else {
                // An unknown suffix falls back to text/plain rather than a binary type.
                return "text/plain";
            }
        }

        /**
         * Reads 16 KB chunks until read returns -1 and appends only the nRead bytes filled each
         * time. The stream is not closed here, so the caller must close it.
         */
        private byte[] readAllBytes(InputStream inputStream) throws Exception {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;
            byte[] data = new byte[16384];

            while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }

            return buffer.toByteArray();
        }
    }

    /**
     * App 进入后台 - 暂停 WebView 并通知游戏
     */
    @Override
    protected void onPause() {
        // Cordova's own pause handling runs first, and then the WebView itself is paused.
        super.onPause();
        Log.d("WebViewConfig", "App 进入后台，暂停 WebView");

        try {
            if (appView != null && appView.getView() instanceof WebView) {
                // The script checks that window.gamePause exists before calling it, so a page
                // without that hook raises no error.
                WebView webView = (WebView) appView.getView();

                // 暂停 WebView（动画等）
                webView.onPause();

                // 通知 JavaScript 应用暂停（如果游戏需要）
                webView.evaluateJavascript("if(window.gamePause) window.gamePause();", null);
            }
        } catch (Exception e) {
            Log.e("WebViewConfig", "onPause 失败", e);
        }
    }

    /**
     * App 恢复前台 - 恢复 WebView
     */
    @Override
    protected void onResume() {
        // This mirrors onPause: Cordova resumes first, then the WebView is resumed and the
        // optional gameResume hook runs.
        super.onResume();
        Log.d("WebViewConfig", "App 恢复前台，恢复 WebView");

        try {
            if (appView != null && appView.getView() instanceof WebView) {
                WebView webView = (WebView) appView.getView();

                // 恢复 WebView
                webView.onResume();

                // 通知 JavaScript 应用恢复（如果游戏需要）
                webView.evaluateJavascript("if(window.gameResume) window.gameResume();", null);
            }
        } catch (Exception e) {
            Log.e("WebViewConfig", "onResume 失败", e);
        }
    }

    /**
     * App 停止 - 暂停定时器
     */
    @Override
    protected void onStop() {
        // pauseTimers acts on every WebView in the process, not just this one, pausing layout,
        // parsing and JavaScript timers.
        super.onStop();
        Log.d("WebViewConfig", "App 停止，释放资源");

        try {
            if (appView != null && appView.getView() instanceof WebView) {
                WebView webView = (WebView) appView.getView();

                // 暂停所有定时器
                webView.pauseTimers();
            }
        } catch (Exception e) {
            Log.e("WebViewConfig", "onStop 失败", e);
        }
    }

    /**
     * 应用销毁 - 清理资源
     */
    @Override
    public void onDestroy() {
        // Cordova's destroy handling runs first, and the steps below then stop, clear and destroy
        // the WebView.
        super.onDestroy();
        Log.d("WebViewConfig", "App 销毁，清理 WebView");

        try {
            if (appView != null && appView.getView() instanceof WebView) {
                // destroy is called last because the WebView must not be used afterwards.
                // clearCache(true) also deletes cached files on disk, not only those in memory.
                WebView webView = (WebView) appView.getView();

                // 停止加载
                webView.stopLoading();

                // 清除历史记录
                webView.clearHistory();

                // 清除缓存
                webView.clearCache(true);

                // 移除所有 Child View
                webView.removeAllViews();

                // 销毁 WebView
                webView.destroy();
            }
        } catch (Exception e) {
            Log.e("WebViewConfig", "onDestroy 失败", e);
        }
    }
}
