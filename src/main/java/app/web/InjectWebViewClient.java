/*
 * Fetches pages whose URL contains hookUrl itself and serves them to the WebView, inserting before
 * </body> a floating "X10" button, a speed dialog, two external scripts, styles and a drag script.
 * The request is repeated with the WebView's own headers and method; non-HTML bodies are passed
 * back untouched, and any failure falls back to normal loading. Links without an http or https
 * scheme go to other apps, the activity's waitImage is hidden when a page finishes, and SSL errors
 * cancel the load.
 */
package app.web;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvera.app.MainActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

// 拦截指定地址的页面，并在 </body> 前注入加速器按钮与脚本
public class InjectWebViewClient extends WebViewClient {
    public MainActivity activity;
    public String hookUrl;

    public InjectWebViewClient(MainActivity activity, String hookUrl) {
        super();
        this.activity = activity;
        this.hookUrl = hookUrl;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.i("onPageFinished", "new version , url : " + url);
        // Runs on every page finish, so the waiting image is hidden after the first page loads and
        // stays hidden.
        activity.waitImage.setVisibility(View.GONE);

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView handle the load itself.
        if (null == url){
            return false;
        }

        try {
            // Schemes such as tel: or mailto: go to whichever app handles ACTION_VIEW; returning
            // true keeps the WebView from trying to load them.
            if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
                return true;
            }
            return false;
        } catch (Exception e){}

        // Reached only when startActivity throws, for example when no app handles the scheme; the
        // WebView still does not load the link.
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // A substring match, so every URL containing hookUrl is caught, scripts and images
        // included, not just the page. A null or empty hookUrl turns interception off.
        if (!TextUtils.isEmpty(this.hookUrl) && url.contains(this.hookUrl)) {
            String data = "";
            StringBuilder include = new StringBuilder();
            HttpURLConnection connection = null;
            try {
                //创建URL对象，并传入需要请求的网页地址
                URL urlBean = new URL(request.getUrl().toString());
                Map<String, String> headers = request.getRequestHeaders();
                //打开连接
                connection = (HttpURLConnection) urlBean.openConnection();
                // Copies the WebView's request headers onto the new connection so the server sees
                // a matching request; each pair is also printed to standard output.
                Iterator<Map.Entry<String, String>> headerIterator = headers.entrySet().iterator();
                while (headerIterator.hasNext()) {
                    Map.Entry<String, String> entry = headerIterator.next();
                    System.out.println("Key = " + entry.getKey() + ", Value = " + entry.getValue());
                    connection.setRequestProperty(entry.getKey(),entry.getValue());
                }

                connection.setRequestMethod(request.getMethod());
                connection.connect();
                //获取响应信息
                InputStream in =  connection.getInputStream();
                // When the server reports gzip, the stream is unwrapped here so the HTML can be
                // read as text.
                if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                    in = new GZIPInputStream(in);
                }
                //设置编码：取 Content-Type 中的 charset，默认 UTF-8
                String contentType = connection.getContentType();
                String encoding = null;
                if (contentType != null && contentType.toLowerCase().contains("charset=")) {
                    // Takes the text after "charset=" up to the next ";": "text/html; charset=GBK;
                    // x=1" gives "GBK". The match is case-insensitive, but the value keeps its
                    // original case.
                    encoding = contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8).split(";")[0].trim();
                }
                if (encoding == null) {
                    encoding = "UTF-8";
                }
                //图片、脚本、样式等非 HTML 资源原样返回
                if (contentType != null && !contentType.toLowerCase().startsWith("text/html")) {
                    return new WebResourceResponse(contentType.split(";")[0].trim(), encoding, in);
                }
                //HTML数据以一行一行的形式传过来，所以可以一行一行的读取
                BufferedReader reader = new BufferedReader(new InputStreamReader(in,encoding));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    include.append(line).append("\n");
                }
                //操作完毕关闭输入流
                in.close();
                //断开与网络的连接
                connection.disconnect();
            } catch (Exception e) {
                //捕获异常，断开连接并交给 WebView 自己加载
                e.printStackTrace();
                if (connection != null) {
                    connection.disconnect();
                }
                // The default implementation returns null, so the WebView then loads the URL
                // itself as if nothing had been intercepted.
                return super.shouldInterceptRequest(view, request);
            }
            data = include.toString();

            // 注入的加速器按钮、对话框、样式与脚本
            StringBuilder code = new StringBuilder();

            // Markup for the draggable round button, positioned by the .open-button style added
            // below; tapping it shows the dialog.
            code.append("<div id=\"jsqImg\"");
            code.append("onclick='openJsqDialog()'" + "class=\"open-button\">X10</div>");

            // Hidden dialog, using .js-view with display:none, holding eight speed buttons from
            // 0.2 to 30 and a close button; the span shows the current value.
            code.append("<div id='jsq_dialog'" + "class=\"js-view\">");
            code.append("<div class=\"js-title\">开启加速</div>");
            code.append("<div style='font-size: 12px;margin: 10px 10px 0;'>请点击加速按钮(当前:<span id='jsq_value_div'>1</span>)</div>");
            code.append("<div style='display: flex;align-items: center;justify-content: space-evenly;margin-top: 10px;'>");
            code.append("<div onclick='setJsValue(0.2)'class='js-button'><span>0.2</span></div>");
            code.append("<div onclick='setJsValue(0.5)'class='js-button'><span>0.5</span></div>");
            code.append("<div onclick='setJsValue(1)'class='js-button'><span>1</span></div>");
            code.append("<div onclick='setJsValue(2)'class='js-button'><span>2</span></div>");
            code.append("</div>");
            code.append("<div style='display: flex;align-items: center;justify-content: space-evenly;margin-top: 10px;'>");
            code.append("<div onclick='setJsValue(5)'class='js-button'><span>5</span></div>");
            code.append("<div onclick='setJsValue(10)'class='js-button'><span>10</span></div>");
            code.append("<div onclick='setJsValue(20)'class='js-button'><span>20</span></div>");
            code.append("<div onclick='setJsValue(30)'class='js-button'><span>30</span></div>");
            code.append("</div>");
            code.append("<div style='width: 100%;margin: 15px 0;'><div onclick='closeJsqDialog()'style='margin: 0 auto; width: 120px;height: 30px;color: #6c6969;border: 1px solid #dcdbdb; font-size: 12px;border-radius: 5px;display: flex;align-items: center;justify-content: center'><span>关闭</span></div></div>");
            code.append("</div>");
            // Plain script tags are loaded and run in order before the inline scripts that follow,
            // so jQuery's $ exists when the dialog functions use it.
            code.append("<script type=\"text/javascript\"src=\"https://cdn.example/static/js/jquery.js\"></script>");
            code.append("<script type=\"text/javascript\"src=\"https://cdn.example/static/js/p.dashi.js\"></script>");
            code.append("<style>.open-button{position:absolute;top:30%;left:0;z-index:1999;width:40px;height:40px;border-radius:50%;background-color:#278bf5;color:#FFFFFF;line-height:40px;text-align:center;font-size:18px;font-weight:bold;user-select:none}.js-view{display:none;position:absolute;top:40%;margin:0 auto;left:0;right:0;z-index:1999;width:200px;background:#ffffff;border-radius:4px;padding:0}.js-title{width:100%;height:30px;background-color:#278bf5;color:#ffffff;font-size:16px;font-weight:bold;line-height:30px;text-align:center;border-top-left-radius:4px;border-top-right-radius:4px}.js-button{width:30px;height:30px;border-radius:3px;background-color:#278bf5;color:#ffffff;font-weight:bold;font-size:16px;display:flex;align-items:center;justify-content:center}</style>");
            code.append("<script>");
            code.append("let jsq_value=1;");
            code.append("function openJsqDialog(){$('#jsq_dialog').show()}");
            // Shows the chosen value, passes it to the global $hookTimer, which nothing in this
            // markup defines, so it must come from the loaded scripts or the page, and then closes
            // the dialog.
            code.append("function setJsValue(v){$('#jsq_value_div').text(v);$hookTimer.setSpeed(v);closeJsqDialog()}");
            code.append("function closeJsqDialog(){$('#jsq_dialog').hide()}");
            code.append("</script>");

            code.append("<script>");
            // Makes the button draggable by touch. On touchstart it records the finger's offset
            // from the button's left and top. On each touchmove it places the button there,
            // clamped to the viewport: in a 360 px wide view the 40 px button's left stays between
            // 0 and 320. The extra non-passive touchmove listener calls preventDefault so the page
            // does not scroll while the button is dragged. It runs after the button's div, so
            // getElementById finds it.
            code.append("var box=document.getElementById('jsqImg');drag(box,{passive:false});function drag(obj,passive){var lastX=0;var lastY=0;obj.addEventListener('touchstart',touchStartEvent,passive);function touchStartEvent(ev){var Ev=ev||event;var touch=Ev.targetTouches[0];var disX=touch.clientX-parseInt(getStyle(obj,'left'));var disY=touch.clientY-parseInt(getStyle(obj,'top'));if(obj.setCapture){obj.addEventListener('touchmove',touchMoveEvent,passive);obj.addEventListener('touchend',touchEndEvent,passive);obj.setCapture()}else{obj.addEventListener('touchmove',touchMoveEvent,passive);obj.addEventListener('touchend',touchEndEvent,passive)}function touchMoveEvent(ev){var Ev=ev||event;var touch=Ev.targetTouches[0];var l=touch.clientX-disX;var t=touch.clientY-disY;if(l>=document.documentElement.clientWidth-parseInt(getStyle(obj,'width'))){l=document.documentElement.clientWidth-parseInt(getStyle(obj,'width'))}else if(l<=0){l=0}if(t>=document.documentElement.clientHeight-parseInt(getStyle(obj,'height'))){t=document.documentElement.clientHeight-parseInt(getStyle(obj,'height'))}else if(t<=0){t=0}lastX=l;lastY=t;obj.style.left=l+'px';obj.style.top=t+'px'}function touchEndEvent(){obj.removeEventListener('touchmove',touchMoveEvent,passive);obj.removeEventListener('touchend',touchEndEvent,passive);if(obj.releaseCapture){obj.releaseCapture()}}obj.addEventListener(\"touchmove\",function(){event.preventDefault()},false);return false}}function getStyle(obj,attr){if(obj.currentStyle){return obj.currentStyle[attr]}else{return getComputedStyle(obj,false)[attr]}}");
            code.append("</script>");
            int bodyEndIndex = data.indexOf("</body>");
            // The search is case-sensitive; if "</body>" is missing, or sits at index 0, the page
            // is served without the injected code.
            if (bodyEndIndex > 0) {
                data = data.substring(0, bodyEndIndex) + code.toString() + data.substring(bodyEndIndex, data.length());
            }

            // The page was decoded with its own charset and getBytes uses Android's default UTF-8,
            // so declaring "utf-8" matches the bytes sent.
            return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(data.getBytes()));
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling aborts the load of any page whose certificate is rejected, rather than
        // continuing.
        if (handler != null){
            handler.cancel();
        }
    }
}
