/*
 * Makes a span of text clickable: a tap opens url with a VIEW intent through the tapped view's
 * context, and the span is drawn in color.
 */
package app.web;

import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

// 协议文字中的链接，点击后打开对应网页
public class LinkSpan extends ClickableSpan {
    public String url;
    public int color;

    public LinkSpan(String url, int color) {
        this.url = url;
        this.color = color;
    }

    @Override
    public void onClick(View widget) {
        widget.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // This is set after super, which applies the default link color, so color wins.
        ds.setColor(color);
    }
}
